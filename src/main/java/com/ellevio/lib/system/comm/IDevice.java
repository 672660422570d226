package com.ellevio.lib.system.comm;

/**
 * Serial device of a barcode module.
 */
public interface IDevice {

	boolean connect();

	void disconnect();

	boolean isConnected();

	boolean isAvailable();
}
