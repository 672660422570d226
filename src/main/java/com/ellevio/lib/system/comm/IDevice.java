package com.ellevio.lib.system.comm;

import java.io.IOException;

/**
 * Serial device of a barcode module.
 */
public interface IDevice {

	boolean connect();

	void disconnect();

	boolean isConnected();

	boolean isAvailable();

	/** Reads what is waiting, up to length bytes; 0 when nothing is */
	int read(byte[] buffer, int offset, int length) throws IOException;

	void write(byte[] data) throws IOException;
}
