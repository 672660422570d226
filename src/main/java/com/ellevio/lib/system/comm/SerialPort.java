/*
 * Adapts a JSerialPort to IDevice by forwarding each call and wrapping byte arrays in ByteBuffers.
 */
package com.ellevio.lib.system.comm;

import com.ellevio.lib.system.jcomm.JSerialPort;

import java.io.IOException;
import java.nio.ByteBuffer;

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

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// ByteBuffer.wrap shares the caller's array, so no copy is made here and offset and length
		// apply to that same array.
		return mPort.read(ByteBuffer.wrap(buffer), offset, length);
	}

	@Override
	public void write(byte[] data) throws IOException {
		// Always hands over the whole array, from index 0 to data.length.
		mPort.write(ByteBuffer.wrap(data), 0, data.length);
	}
}
