package com.ellevio.lib.dev.barcode.protocol;

import com.ellevio.lib.dev.barcode.motorola.MotorolaCommand;
import com.ellevio.lib.dev.barcode.motorola.type.SSIBarcodeType;
import com.ellevio.lib.dev.barcode.motorola.type.SSIEventType;
import com.ellevio.lib.dev.event.ScanSSIEventListener;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.comm.IDevice;
import com.ellevio.lib.util.SysUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Motorola SSI on a serial device. A packet is [length][opcode][source][status][data...] and a
 * 16-bit checksum (two's complement of the byte sum, high byte first); length counts the bytes
 * before the checksum. A reader thread takes the decoder's packets: it acknowledges them (software
 * handshaking), hands decodes and events to the listener and answers the sender waiting in
 * sendPacket.
 */
public class ProtocolMotorola {

	private static final String TAG = ProtocolMotorola.class.getSimpleName();

	private static final int CMD_ACK = 0xD0;
	private static final int CMD_NAK = 0xD1;
	private static final int DECODE_DATA = 0xF3;
	private static final int EVENT = 0xF6;
	private static final int REPLY_REVISION = 0xA4;
	private static final int PARAM_SEND = 0xC6;

	private static final int SOURCE_HOST = 0x04;
	private static final int STATUS_CONTINUATION = 0x02;

	private static final int RESPONSE_TIMEOUT = 1500;

	private final IDevice mDevice;
	private final ScanSSIEventListener mListener;
	private final Object mReplyLock = new Object();

	private Thread mThread;
	private volatile boolean mRunning;
	private volatile boolean mIsDecoding;
	private volatile String mCharSetName = Charset.defaultCharset().name();

	/** Opcode sendPacket waits for, 0 when none */
	private int mWaitOpcode;
	private int mReplyOpcode;
	private byte[] mReplyData;

	/** Decode data of the packets received so far, the first byte being the code type */
	private final ByteArrayOutputStream mDecodeData = new ByteArrayOutputStream();

	public ProtocolMotorola(IDevice device, ScanSSIEventListener listener) {
		mDevice = device;
		mListener = listener;
	}

	public void start() {
		mRunning = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				receive();
			}
		}, TAG);
		mThread.start();
	}

	public void stop() {
		mRunning = false;
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mThread = null;
		}
	}

	public boolean sendPacket(MotorolaCommand command) {
		return sendPacket(command, null, null);
	}

	public boolean sendPacket(MotorolaCommand command, byte[] data) {
		return sendPacket(command, data, null);
	}

	public boolean sendPacket(MotorolaCommand command, ByteArrayOutputStream answer) {
		return sendPacket(command, null, answer);
	}

	/**
	 * Sends the command and waits for its ACK, or for the decoder's reply to REQUEST_REVISION and
	 * PARAM_REQUEST, whose data then goes into answer. False on a NAK or when nothing comes.
	 */
	public boolean sendPacket(MotorolaCommand command, byte[] data, ByteArrayOutputStream answer) {
		int expected = CMD_ACK;
		if (command == MotorolaCommand.REQUEST_REVISION) {
			expected = REPLY_REVISION;
		} else if (command == MotorolaCommand.PARAM_REQUEST) {
			expected = PARAM_SEND;
		}

		synchronized (mReplyLock) {
			mWaitOpcode = expected;
			mReplyData = null;
			try {
				writePacket(command.getCode(), data);
				long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT;
				long left;
				while (mReplyData == null && (left = deadline - System.currentTimeMillis()) > 0) {
					mReplyLock.wait(left);
				}
			} catch (IOException e) {
				ATLog.e(TAG, e, "ERROR. sendPacket(%s) - Failed to write", command);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mWaitOpcode = 0;

			if (mReplyData == null) {
				ATLog.e(TAG, "ERROR. sendPacket(%s) - No response", command);
				return false;
			}
			if (mReplyOpcode != expected) {
				ATLog.e(TAG, "ERROR. sendPacket(%s) - NAK", command);
				return false;
			}
			if (answer != null) {
				answer.write(mReplyData, 0, mReplyData.length);
			}
			return true;
		}
	}

	/** Sends the command without waiting; its ACK is taken by the reader thread */
	public void postPacket(MotorolaCommand command) throws IOException {
		writePacket(command.getCode(), null);
	}

	public boolean getIsDecodeing() {
		return mIsDecoding;
	}

	public void setDecoding(boolean decoding) {
		mIsDecoding = decoding;
	}

	/** Writes raw bytes, without framing */
	public boolean write(byte[] data) {
		try {
			synchronized (mDevice) {
				mDevice.write(data);
			}
			return true;
		} catch (IOException e) {
			ATLog.e(TAG, e, "ERROR. write() - Failed to write");
			return false;
		}
	}

	public String getCharSetName() {
		return mCharSetName;
	}

	public boolean setCharSetName(String charSetName) {
		if (!Charset.isSupported(charSetName)) {
			ATLog.e(TAG, "setCharSetName(%s) - Failed to not supported", charSetName);
			return false;
		}
		mCharSetName = charSetName;
		return true;
	}

	private void writePacket(int opcode, byte[] data) throws IOException {
		int size = data == null ? 0 : data.length;
		byte[] packet = new byte[size + 6];
		packet[0] = (byte) (size + 4);
		packet[1] = (byte) opcode;
		packet[2] = SOURCE_HOST;
		if (size > 0) {
			System.arraycopy(data, 0, packet, 4, size);
		}
		int checksum = checksum(packet, 0, size + 4);
		packet[size + 4] = (byte) (checksum >> 8);
		packet[size + 5] = (byte) checksum;
		synchronized (mDevice) {
			mDevice.write(packet);
		}
	}

	private static int checksum(byte[] buffer, int offset, int length) {
		int sum = 0;
		for (int i = offset; i < offset + length; i++) {
			sum += buffer[i] & 0xFF;
		}
		return -sum & 0xFFFF;
	}

	private void receive() {
		byte[] buffer = new byte[1024];
		int count = 0;

		while (mRunning) {
			int read;
			try {
				read = mDevice.read(buffer, count, buffer.length - count);
			} catch (IOException e) {
				ATLog.e(TAG, e, "ERROR. receive() - Failed to read");
				break;
			}
			if (read <= 0) {
				SysUtil.sleep(10);
				continue;
			}
			count += read;

			// Bytes that start no packet with a valid checksum (the wake-up byte, noise) are
			// skipped one at a time.
			int start = 0;
			while (start < count) {
				int length = buffer[start] & 0xFF;
				if (length < 4) {
					start++;
					continue;
				}
				if (count - start < length + 2) {
					break;
				}
				int checksum = ((buffer[start + length] & 0xFF) << 8) | (buffer[start + length + 1] & 0xFF);
				if (checksum != checksum(buffer, start, length)) {
					start++;
					continue;
				}
				onPacket(Arrays.copyOfRange(buffer, start, start + length));
				start += length + 2;
			}
			System.arraycopy(buffer, start, buffer, 0, count - start);
			count -= start;
		}
	}

	private void onPacket(byte[] packet) {
		int opcode = packet[1] & 0xFF;
		byte[] data = Arrays.copyOfRange(packet, 4, packet.length);

		if (opcode == CMD_ACK || opcode == CMD_NAK) {
			onReply(opcode, data);
			return;
		}
		try {
			writePacket(CMD_ACK, null);
		} catch (IOException e) {
			ATLog.e(TAG, e, "ERROR. onPacket() - Failed to acknowledge");
		}

		switch (opcode) {
		case DECODE_DATA:
			// Each packet holds the code type and the next part of the data, which starts with
			// the code-ID character.
			if (mDecodeData.size() == 0) {
				mDecodeData.write(data[0]);
			}
			mDecodeData.write(data, 1, data.length - 1);
			if ((packet[3] & STATUS_CONTINUATION) == 0) {
				byte[] decode = mDecodeData.toByteArray();
				mDecodeData.reset();
				mIsDecoding = false;
				mListener.onDecodeEvent(SSIBarcodeType.valueOf(decode[0]), (char) (decode[1] & 0xFF),
						new String(decode, 2, decode.length - 2, Charset.forName(mCharSetName)));
			}
			break;

		case EVENT:
			mListener.onScannerEvent(SSIEventType.valueOf(data[0]));
			break;

		default:
			onReply(opcode, data);
			break;
		}
	}

	private void onReply(int opcode, byte[] data) {
		synchronized (mReplyLock) {
			if (mWaitOpcode != 0 && (opcode == mWaitOpcode || opcode == CMD_NAK)) {
				mReplyOpcode = opcode;
				mReplyData = data;
				mReplyLock.notifyAll();
			}
		}
	}
}
