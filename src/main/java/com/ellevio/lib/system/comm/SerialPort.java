package com.ellevio.lib.system.comm;

import com.ellevio.lib.system.jcomm.JSerialPort;

/**
 * IDevice over a JSerialPort.
 */
public class SerialPort implements IDevice {

	private final JSerialPort mPort;

	public SerialPort(String portName, int baudrate) {
		mPort = new JSerialPort(portName, baudrate);
	}

	@Override
	public boolean connect() {
		return mPort.connect();
	}

	@Override
	public void disconnect() {
		mPort.disconnect();
	}

	@Override
	public boolean isConnected() {
		return mPort.isConnected();
	}

	@Override
	public boolean isAvailable() {
		return mPort.isAvailable();
	}
}
