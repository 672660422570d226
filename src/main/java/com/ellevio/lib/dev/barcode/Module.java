package com.ellevio.lib.dev.barcode;

/**
 * A barcode engine on the handheld's barcode port.
 */
public abstract class Module {

	public abstract void powerOn();

	public abstract void powerOff();

	public abstract boolean connect();

	public abstract void disconnect();

	public abstract boolean isConnected();

	public abstract boolean isAvailable();
}
