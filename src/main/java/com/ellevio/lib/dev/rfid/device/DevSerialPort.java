/*
 * Wraps one JSerialPort as a Device: connect and disconnect drive the port and report Connecting,
 * Connected or Disconnected to a listener when one is set. Two anonymous streams pass reads and
 * writes straight to that same port, so a protocol can take either the streams or the port itself
 * through getSerialPort.
 */
package com.ellevio.lib.dev.rfid.device;

import com.ellevio.lib.dev.rfid.device.event.IConnectionStateListener;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.system.jcomm.JSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Serial device of an RFID module. The streams read and write the open port and leave closing it
 * to disconnect().
 */
public class DevSerialPort extends Device {

	private final JSerialPort mPort;
	private IConnectionStateListener mListener;

	private final InputStream mReader = new InputStream() {

		@Override
		public int available() throws IOException {
			return mPort.available();
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			// Returns the byte as 0-255 by masking off the sign, since a raw byte 0xFF would
			// otherwise read as -1 and look like end of stream; any count other than 1 yields -1.
			return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return mPort.read(ByteBuffer.wrap(b), off, len);
		}
	};

	private final OutputStream mWriter = new OutputStream() {

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			mPort.write(ByteBuffer.wrap(b), off, len);
		}
	};

	public DevSerialPort(String portName, int baudrate) {
		mPort = new JSerialPort(portName, baudrate);
	}

	public void setListener(IConnectionStateListener l) {
		mListener = l;
	}

	public boolean isAvailable() {
		return mPort.isAvailable();
	}

	public boolean connect() {
		sendStateChanged(ConnectionState.Connecting);
		if (!mPort.connect()) {
			// A failed open reports Disconnected right after Connecting, so a listener is not left
			// in the connecting state.
			sendStateChanged(ConnectionState.Disconnected);
			return false;
		}
		sendStateChanged(ConnectionState.Connected);
		return true;
	}

	public void disconnect() {
		mPort.disconnect();
		sendStateChanged(ConnectionState.Disconnected);
	}

	@Override
	public InputStream getReader() {
		return mReader;
	}

	@Override
	public OutputStream getWriter() {
		return mWriter;
	}

	@Override
	public JSerialPort getSerialPort() {
		return mPort;
	}

	private void sendStateChanged(ConnectionState state) {
		// Reads the field once, so the null check and the call use the same listener.
		IConnectionStateListener l = mListener;
		if (l != null) {
			l.onStateChanged(state);
		}
	}
}
