/*
 * Drives a line-based text protocol to an RFID reader module, over either the device's
 * input/output streams or a serial port, depending on GlobalData.getUseJSerial(). start() sets up
 * the channels and launches two threads. DataRecvThread polls for bytes, splits them into
 * CRLF-terminated packets and hands each one to the listener or to the shared Packet. Watcher
 * checks every 500 ms whether a pending request has run past the timeout. sendPacket() writes
 * through the receive thread, starts the watch clock and blocks on the Packet until a matching
 * reply, a timeout or stop() releases it, so start() must come before any send.
 */
package com.ellevio.lib.dev.rfid.protocol;

import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.device.Device;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MACommand;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MAPacketType;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MAPropertyCode;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MAResultCode;
import com.ellevio.lib.dev.rfid.type.ReaderState;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.jcomm.JSerialPort;
import com.ellevio.lib.util.SysUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class Protocol900MA {
	// Member data for Logger
	private static final int LEVEL = 3;
	private static final String TAG = Protocol900MA.class.getSimpleName();

	public static final int EVENT_STATE_CHANGED = 1000;
	public static final int EVENT_DETECT_TAG = 1001;
	public static final int EVENT_RESULT = 1002;
	public static final int EVENT_RSSI_CHANGED = 1003;

	/**
	 * Every callback runs on the receive thread from Analyze, so a slow handler delays the parsing
	 * of later packets.
	 */
	public interface IProtocolEventListener {
		void onReaderStateChanged(ReaderState status);

		void onReaderResult(I900MAResultCode result);

		void onReaderRssiChanged(int rssi);

		void onRead(String data);

		void onReaderResult(I900MAResultCode result, String data);
	}

	private JSerialPort mSerialPort;
	private InputStream mReader;
	private OutputStream mWriter;
	private IProtocolEventListener mListener;
	private Thread mParseThread;

	private Device mDevice;

	private boolean mIsAliveParseThread;

	private static final String BOOTUP_STRING = "start";
	private static final int SUFFIX_LENGTH = 2;
	/**
	 * Set when a Normal reply reads "start" after its type character, and cleared by stop(), so
	 * isReadyToUse() stays false after each start until that reply arrives.
	 */
	private boolean mIsBootUpCompleted;

	private DataRecvThread recvThread; // received data analyzing thread
	private boolean isInventory;
	/**
	 * Single slot for the one outstanding request; sendPacket is synchronized, so only one caller
	 * at a time can be blocked on it.
	 */
	private Packet response;
	/**
	 * Milliseconds a request may wait before Watcher releases it; with zero or a negative value
	 * the watch is dropped on the first check without waking the waiter, which then waits for a
	 * reply or stop().
	 */
	private int timeout = DEFAULT_TIMEOUT;

	private Watcher watcher;
	/**
	 * elapsedRealtime when the current request was sent, or 0 when nothing is watched; written by
	 * the sending thread, the receive thread and Watcher without a lock.
	 */
	private long watchingTime = 0;

	private static final int DEFAULT_TIMEOUT = 3000; // default 3 sec

	// Constructor
	public Protocol900MA(Device device) {
		mDevice = device;
		mParseThread = null;
		mIsAliveParseThread = false;
		mIsBootUpCompleted = false;
	}

	public void init() {
	}

	// Worker
	public void start(IProtocolEventListener listener) {
		ATLog.i(TAG, "INFO. Start IAMS Protocol");
		mListener = listener;
		// The inventory flag is cleared on every start and is otherwise read and written only
		// under this object's lock.
		isInventory = false;

		// Stream mode leaves mSerialPort unset and serial mode leaves the streams unset;
		// DataRecvThread tests the same flag on each use to pick the matching pair.
		if (GlobalData.getUseJSerial() == false) {
			mReader = mDevice.getReader();
			mWriter = mDevice.getWriter();
		} else {
			mSerialPort = mDevice.getSerialPort();
		}
		// The Packet must exist before the receive thread starts, because Analyze hands replies to
		// it as soon as the thread runs.
		response = new Packet();
		// Start Watcher
		watcher = new Watcher();
		watcher.start();

		// ParseThread(Receiver) Start
		recvThread = new DataRecvThread();
		recvThread.start();
	}

	public void stop() {
		ATLog.i(TAG, "INFO. Stop IAMS Protocol");

		mListener = null;
		if (watcher != null) {
			watcher.cancel();
			watcher = null;
			// a sendPacket still waiting has no watcher left to time it out
			response.cancel();
		}

		if (recvThread != null) {
			recvThread.cancel();
			recvThread = null;
			mIsBootUpCompleted = false;
		}
	}

	// **********************************************************************
	// Methods
	// *************************************************************

	public boolean isReadyToUse() {
		return mIsBootUpCompleted;
	}

	public boolean getIsInventory() {
		synchronized (this) {
			return isInventory;
		}
	}

	public void setInventory(boolean value) {
		synchronized (this) {
			isInventory = value;
		}
	}

	/**
	 * Returns the reply text after the type and property characters, or null when the write fails
	 * or the wait ends by timeout or stop().
	 */
	public synchronized String sendPacket(I900MAPacketType type,
			I900MACommand command, I900MAPropertyCode code) {
		// The expected reply is recorded before writing, so a reply that comes back at once can
		// still be matched.
		response.setReqCommand(type, command, code);

		if (postPacket(type,
				String.format("%c %c", command.getCode(), code.getCode())) == false) {
			ATLog.e(TAG, "ERROR. Failed to send pakcet (" + type + ", "
					+ command + ", " + code + ")");
			return null;
		}

		// The clock starts only after a successful write, so the timeout counts from the sent
		// request.
		watchStart();
		response.waitResponse();
		return response.getData();
	}

	// Send a command prefixed with the packet type and terminated by CR LN
	public synchronized boolean postPacket(I900MAPacketType type, String command) {

		// For a type code t and command text s, the bytes written are t, then s, then CR and LF;
		// sendPacket's s is the command code, a space and the property code.
		String cmdString = String.format("%c%s\r\n", type.getCode(), command);

		try {
			recvThread.write(cmdString.getBytes());
			return true;
		} catch (IOException e) {
			ATLog.e(TAG,
					"ERROR. Failed to post packet ("
							+ cmdString.replaceAll("\\r\\n", "<CR><LN>") + ")");
		}
		return false;
	}

	/**
	 * Sends the text unchanged, so the caller must supply the type character and the CRLF.
	 */
	public synchronized boolean postPacket(String command) {

		try {
			recvThread.write(command.getBytes());
			return true;
		} catch (IOException e) {
			ATLog.e(TAG,
					"ERROR. Failed to post packet ("
							+ command.replaceAll("\\r\\n", "<CR><LN>") + ")");
		}
		return false;
	}

	public synchronized int getTimeout() {
		return timeout;
	}

	/**
	 * Watcher reads this on every tick, so a change also applies to a request already in flight.
	 */
	public synchronized void setTimeout(int value) {
		timeout = value;
	}

	private void watchStart() {
		ATLog.d(TAG, "DEBUG. Watching Start!!!");
		watchingTime = SystemClock.elapsedRealtime();
	}

	private void watchReset() {
		ATLog.d(TAG, "DEBUG. Watching Reset!!!");
		watchingTime = 0;
	}

	private boolean isWatching() {
		return watchingTime > 0;
	}

	/**
	 * Meaningful only while isWatching(); with watchingTime at 0 it would return the whole uptime.
	 */
	private long watchElapsed() {
		return SystemClock.elapsedRealtime() - watchingTime;
	}

	// **********************************************************************
	// Sub Class
	// *************************************************************

	// recv data analyze thread
	private class DataRecvThread extends Thread {
		private boolean isAliveThread = false;
		private static final int MAX_BUFFER_SIZE = 4096;

		public DataRecvThread() {
		}

		/**
		 * In either mode the write is skipped without error when the chosen channel is null, and
		 * postPacket then still reports success.
		 */
		public synchronized void write(byte[] buffer) throws IOException {
			try {
				if (GlobalData.getUseJSerial() == false) {
					if (mWriter != null) {
						ATLog.d(TAG, "SEND. ["
								+ new String(buffer).replaceAll("\\r\\n",
										"<CR><LN>") + "]");
						mWriter.write(buffer);
						mWriter.flush();
					}
				} else {
					if (mSerialPort != null) {
						ATLog.d(TAG, "SEND. ["
								+ new String(buffer).replaceAll("\\r\\n",
										"<CR><LN>") + "]");
						ByteBuffer b = ByteBuffer.wrap(buffer);
						mSerialPort.write(b, 0, buffer.length);
						mSerialPort.flush();
					}
				}
			} catch (IOException e) {
				ATLog.e(TAG, "ERROR. Failed to write send data", e);
				throw e;
			}
		}

		/**
		 * Closing the channels and clearing the flag first lets run() leave its loop after the
		 * current poll or read, so join can return; join is skipped when no channel was assigned.
		 */
		public synchronized void cancel() {
			stopThread();
			if (GlobalData.getUseJSerial() == false) {
				if (isAlive() && (mReader != null || mWriter != null)) {
					try {
						join();
					} catch (Exception e) {
						ATLog.e(TAG, "ERROR. Failed to join data receive thread.", e);
					}
				}
			} else{
				if (isAlive() && mSerialPort != null) {
					try {
						join();
					} catch (Exception e) {
						ATLog.e(TAG, "ERROR. Failed to join data receive thread.", e);
					}
				}
			}

			ATLog.i(TAG, "INFO. Cancel data receive thread");
		}

		/**
		 * Also called from run() after a receive error; this ends the loop for good, and no
		 * further data is read until start() creates a new thread.
		 */
		private void stopThread() {
			isAliveThread = false;
			if (GlobalData.getUseJSerial() == false) {
				try {
					if (mReader != null) {
						mReader.close();
					}
				} catch (Exception e) {
					ATLog.e(TAG, "ERROR. Failed to close input stream.", e);
				}

				try {
					if (mWriter != null) {
						mWriter.close();
					}
				} catch (Exception e) {
					ATLog.e(TAG, "ERROR. Failed to close output stream.", e);
				}
			}else{
				if(mSerialPort != null){
					if(mSerialPort.isConnected()){
						mSerialPort.disconnect();
					}
				}
			}
		}

		@Override
		public void run() {

			ATLog.i(TAG, "INFO. Start data receive thread");
			// Each read takes at most 4096 bytes; a longer packet is put together across reads in
			// pending.
			byte[] buffer = new byte[MAX_BUFFER_SIZE];
			// Holds received text not yet consumed as a complete packet; each read is decoded on
			// its own with the platform default charset.
			String pending = "";
			int length = 0;
			ParseInfo parseInfo = new ParseInfo();
			ByteBuffer b = ByteBuffer.wrap(buffer);

			isAliveThread = true;

			while (isAliveThread) {
				try {
					if (GlobalData.getUseJSerial() == false) {
						// Polling available() with a 10 ms sleep keeps read() from blocking, so
						// isAliveThread is rechecked about every 10 ms while idle.
						if (mReader.available() == 0) {
							SysUtil.sleep(10);
							continue;
						}

						length = mReader.read(buffer);
					} else {
						if (mSerialPort.available() == 0) {
							SysUtil.sleep(10);
							continue;
						}

						// b wraps buffer, so serial reads land in the same array; clear() resets
						// the position before each read.
						b.clear();
						length = mSerialPort.read(b);
					}

					pending += new String(buffer, 0, length);
					ATLog.d(TAG, "RECV. ["
							+ pending.replaceAll("\\r\\n", "<CR><LN>") + "]");

					if (length > 0) {
						while (isAnalyzable(pending, parseInfo)) {
							try {
								Analyze(pending, parseInfo);
							} catch (RuntimeException e) {
								// a short or garbled packet is dropped; the port stays open
								ATLog.e(TAG, "ERROR. Failed to analyze packet", e);
							}

							// Drops the packet, its CRLF and any bytes before it. Example: with a
							// length of 12 and the CRLF at index 5, the 5 characters from index 7
							// are kept; with the CRLF at 10, end+2 is 12 and pending becomes
							// empty.
							if (parseInfo.end + SUFFIX_LENGTH < pending.length()) {
								pending = pending.substring(parseInfo.end + SUFFIX_LENGTH);
							} else {
								pending = "";
							}
						}
					}// if (length > 0)
				} catch (Exception e) {
					ATLog.e(TAG, "ERROR. Failed to receive data...", e);
					stopThread();
				}// try
			}

			ATLog.i(TAG, "INFO. Stop data receive thread");
		}

		/**
		 * A packet starts at the earliest Normal or Extended type character and ends at the first
		 * CRLF after it; without a CRLF, false leaves pending as it is until more bytes arrive.
		 */
		private boolean isAnalyzable(String pending, ParseInfo parseInfo) {
			int start = -1;
			int end = -1;

			int normal = pending.indexOf(I900MAPacketType.Normal.getCode());
			int ext = pending.indexOf(I900MAPacketType.Extended.getCode());

			if (normal < 0 && ext < 0) {
				parseInfo.start = -1;
				parseInfo.end = -1;
				return false;
			}

			// get the min index of normal and ext
			if (normal >= 0 && ext < 0) {
				start = normal;
			} else if (normal < 0 && ext >= 0) {
				start = ext;
			} else if (normal < ext) {
				start = normal;
			} else {
				start = ext;
			}

			// analyze the end index of packet
			end = pending.indexOf("\r\n", start + 1);
			if (end >= 0) {
				parseInfo.start = start;
				parseInfo.end = end;
				return true;
			}

			parseInfo.start = -1;
			parseInfo.end = -1;
			return false;
		}

		// packet analyze function
		private void Analyze(String pending, ParseInfo parseInfo) {
			// The packet excludes the CRLF: index 0 holds the type, index 1 the property code, and
			// the data follows.
			String packet = pending.substring(parseInfo.start, parseInfo.end);
			String stringVal;

			// Extended packets are framed and consumed but reach the outer default branch, so
			// nothing is done with them.
			I900MAPacketType type = I900MAPacketType.valueOf(packet.charAt(0));

			switch (type) {
			case Normal: {
				I900MAPropertyCode code = I900MAPropertyCode.valueOf(packet
						.charAt(1));

				switch (code) {
				case Action:
					ReaderState status = ReaderState.valueOf(packet.charAt(2));
					mListener.onReaderStateChanged(status);
					break;

				case Tag:
					stringVal = packet.substring(2);
					mListener.onRead(stringVal);
					break;

				case Result:
					I900MAResultCode result;

					try {
						// The result is exactly the two hex digits at indexes 2 and 3, for example
						// "1F" gives 31; a short or non-hex field is reported as OtherError.
						int val = Integer.parseInt(packet.substring(2, 4), 16);
						result = I900MAResultCode.valueOf(val);
					} catch (Exception e) {
						ATLog.e(TAG, "ERROR. Failed to parse result code ", e);
						result = I900MAResultCode.OtherError;
					}
					mListener.onReaderResult(result);
					break;

				case Rssi:
					int val = 0;

					try {
						// Everything from index 4 on is parsed as hex, so indexes 2 and 3 are
						// skipped; for example, a tail of "3A" gives 58, and a parse failure
						// reports 0.
						val = Integer.parseInt(packet.substring(4), 16);
					} catch (Exception e) {
						ATLog.e(TAG, "ERROR. Failed to parse rssi ", e);
					}

					mListener.onReaderRssiChanged(val);
					break;

				case Unknown:
					// TODO: parse error
					return;

				// Every other property code is taken as a command reply: the watch is stopped so
				// Watcher won't release it, and the data goes to the Packet, which ignores it
				// unless its type and code match the request.
				default:
					SysUtil.sleep(10);
					watchReset();
					stringVal = packet.substring(2);
					response.setResponse(type, code, stringVal);
					// The boot reply is recognised by comparing everything after the type
					// character, the property character included, with "start".
					if(packet.substring(1).equals(BOOTUP_STRING)){
						mIsBootUpCompleted = true;
					}
					break;
				}
				break;
			}
			default:
				break;
			}
		}
	}// class DataRecvThread

	/**
	 * Meeting point between the sending thread and the receive thread; its monitor carries the
	 * wait and notify, and data stays null until a matching reply, so null after waking means a
	 * timeout or a cancel.
	 */
	private class Packet {

		// packet data
		private I900MAPacketType type;
		private I900MACommand cmd;
		private I900MAPropertyCode code;
		private String data;

		// flag
		private boolean isWaitResponse;

		public Packet() {
			type = I900MAPacketType.Normal;
			cmd = I900MACommand.Stop;
			code = I900MAPropertyCode.Unknown;
			data = null;
			isWaitResponse = false;
		}

		public void setReqCommand(I900MACommand command) {
			type = I900MAPacketType.Normal;
			cmd = command;
			code = I900MAPropertyCode.Unknown;
			data = null;
			isWaitResponse = true;
		}

		public void setReqCommand(I900MAPacketType ptype,
				I900MACommand command) {
			type = ptype;
			cmd = command;
			code = I900MAPropertyCode.Unknown;
			data = null;
			isWaitResponse = true;
		}

		public void setReqCommand(I900MAPacketType ptype,
				I900MACommand command, I900MAPropertyCode pcode) {
			type = ptype;
			cmd = command;
			code = pcode;
			data = null;
			isWaitResponse = true;
		}

		/**
		 * The wait ends on notifyAll from setResponse or cancel.
		 */
		public void waitResponse() {
			try {
				ATLog.i(TAG, "INFO. waitResponse()");
				isWaitResponse = true;
				synchronized (this) {
					// A reply handled before this point has already notified, so it is not waited for,
					// nor is one after stop()
					if (data == null && watcher != null) {
						wait();
					}
				}
			} catch (InterruptedException e) {
				ATLog.e(TAG, "ERROR. Fialed to wait " + cmd + " command response", e);
			}
		}

		public void setResponse(I900MAPacketType ptype, I900MAPropertyCode pcode,
				String pdata) {
			// A reply is accepted only while a request is pending and only with the same packet
			// type and property code; the command itself is not compared.
			if (isWaitResponse && type == ptype && code == pcode) {
				if (pdata != null) {
					data = pdata;
				} else
					data = null;

				synchronized (this) {
					notifyAll();
				}

				// Clearing the flag means that later replies with the same key are ignored until
				// the next setReqCommand.
				isWaitResponse = false;
			}
		}

		/**
		 * Wakes the waiter with data still null, and does nothing when no request is pending.
		 */
		public void cancel() {
			if (isWaitResponse) {
				synchronized (this) {
					notifyAll();
				}

				isWaitResponse = false;
			}
		}

		public synchronized boolean isWait() {
			return isWaitResponse;
		}

		public synchronized I900MACommand getCommand() {
			return cmd;
		}

		public synchronized String getData() {
			return data;
		}

		public synchronized boolean isData() {
			return (data != null);
		}
	}

	// class ParseInfo
	private class ParseInfo {
		public int start;
		public int end;

		public ParseInfo() {
			start = -1;
			end = -1;
		}
	}

	private class Watcher extends Thread {

		private static final long WATCHER_SLEEP_TIME = 500;

		@Override
		public void run() {
			ATLog.d(TAG, "DEBUG. Start Watching Thread");

			while (true) {
				// interval time;
				try {
					Thread.sleep(WATCHER_SLEEP_TIME);
				} catch (InterruptedException e) {
					// interrupted by cancel()
					return;
				}

				// Checked every 500 ms, so a request is released between timeout and timeout plus
				// 500 ms after sending; with the default of 3000, that is between 3.0 and 3.5 s.
				if (isWatching()) {

					long elapsed = watchElapsed();

					ATLog.d(TAG, "DEBUG. Watching [" + elapsed + ", "
							+ timeout + "]");

					if (elapsed > timeout) {

						if (timeout > 0) {
							response.cancel();
						}

						watchReset();
					}
				}
			}
		}

		/**
		 * The interrupt ends the sleep and run() returns; there is no join, so the thread may
		 * still be finishing a tick when this returns.
		 */
		public void cancel() {
			interrupt();
			ATLog.d(TAG, "DEBUG. Stop Watching Thread");
		}
	}
}
