/*
 * Stand-in for a Motorola SSI scan engine at the far end of the barcode port: the SE955 laser engine
 * or the SE4710 imager, told apart by the engine code in its revision reply. It answers the host's
 * packets as ProtocolMotorola frames them and keeps the parameters it is sent (PARAM_DEFAULTS
 * forgets them; a request leaves out those never set). What it scans are the barcodes in the file
 * named by the system property scanner.barcodes.file, one a line, in order: each START_DECODE
 * decodes the next as Code 128. When none is left the session stays open until STOP_DECODE, which
 * then sends the no-read message if TransmitNoReadMessage is on. After SLEEP the first byte it gets
 * only wakes it, as on the real engine.
 */
package com.ellevio.emu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SsiScanner implements PtyPair.DeviceStandIn {

	public static final int SE955 = 0x98;
	public static final int SE4710 = 0x47;

	private static final int CMD_ACK = 0xD0;
	private static final int CMD_NAK = 0xD1;
	private static final int DECODE_DATA = 0xF3;
	private static final int REQUEST_REVISION = 0xA3;
	private static final int REPLY_REVISION = 0xA4;
	private static final int PARAM_SEND = 0xC6;
	private static final int PARAM_REQUEST = 0xC7;
	private static final int PARAM_DEFAULTS = 0xC8;
	private static final int START_DECODE = 0xE4;
	private static final int STOP_DECODE = 0xE5;
	private static final int SLEEP = 0xEB;

	private static final int PARAM_TRANSMIT_NO_READ = 0x5E;
	private static final int PARAM_CODE_ID = 0x2D;
	private static final int CODE_ID_SYMBOL = 1;
	private static final int TYPE_CODE39 = 0x01;
	private static final int TYPE_CODE128 = 0x03;

	/** Host bytes of an unfinished packet are dropped after this pause */
	private static final long CHARACTER_TIMEOUT = 100;

	private final int mEngineCode;
	private final LinkedList<String> mBarcodes = new LinkedList<String>();
	private final Map<Integer, Integer> mParams = new HashMap<Integer, Integer>();
	private OutputStream mOut;
	private boolean mAsleep;
	private boolean mSession;

	public SsiScanner(int engineCode) throws IOException {
		mEngineCode = engineCode;
		String path = System.getProperty("scanner.barcodes.file");
		if (path != null) {
			for (String line : Files.readAllLines(Paths.get(path))) {
				if (line.trim().length() > 0) {
					mBarcodes.add(line.trim());
				}
			}
		}
	}

	@Override
	public void serve(InputStream in, OutputStream out) throws IOException {
		mOut = out;
		byte[] buf = new byte[1024];
		int count = 0;
		long last = System.currentTimeMillis();
		while (true) {
			int waiting = in.available();
			if (waiting > 0) {
				int n = in.read(buf, count, Math.min(waiting, buf.length - count));
				if (n < 0) {
					return;
				}
				if (mAsleep && n > 0) {
					System.arraycopy(buf, count + 1, buf, count, --n);
					mAsleep = false;
				}
				count += n;
				last = System.currentTimeMillis();
			} else if (count > 0 && System.currentTimeMillis() - last > CHARACTER_TIMEOUT) {
				System.arraycopy(buf, 1, buf, 0, --count);
				last = System.currentTimeMillis();
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}

			int start = 0;
			while (start < count) {
				int length = buf[start] & 0xFF;
				if (length < 4) {
					start++;
					continue;
				}
				if (count - start < length + 2) {
					break;
				}
				int checksum = ((buf[start + length] & 0xFF) << 8) | (buf[start + length + 1] & 0xFF);
				if (checksum != checksum(buf, start, length)) {
					start++;
					continue;
				}
				onPacket(buf[start + 1] & 0xFF, Arrays.copyOfRange(buf, start + 4, start + length));
				start += length + 2;
			}
			System.arraycopy(buf, start, buf, 0, count - start);
			count -= start;
		}
	}

	private void onPacket(int opcode, byte[] data) throws IOException {
		switch (opcode) {
		case CMD_ACK:
		case CMD_NAK:
			break;
		case REQUEST_REVISION:
			// software revision, board, engine code, checksum, as the SSI revision reply has them
			ByteArrayOutputStream revision = new ByteArrayOutputStream();
			revision.write("SSIEMU N ".getBytes(StandardCharsets.US_ASCII));
			revision.write(mEngineCode);
			revision.write(" 1".getBytes(StandardCharsets.US_ASCII));
			send(REPLY_REVISION, 0, revision.toByteArray());
			break;
		case PARAM_SEND:
			// [beep code] then [number][value] pairs
			for (int i = 1; i < data.length;) {
				int length = numberLength(data[i]);
				if (i + length >= data.length) {
					break;
				}
				mParams.put(number(data, i, length), data[i + length] & 0xFF);
				i += length + 1;
			}
			send(CMD_ACK, 0, new byte[0]);
			break;
		case PARAM_REQUEST:
			ByteArrayOutputStream values = new ByteArrayOutputStream();
			values.write(0xFF);
			for (int i = 0; i < data.length;) {
				int length = numberLength(data[i]);
				Integer value = mParams.get(number(data, i, length));
				if (value != null) {
					values.write(data, i, Math.min(length, data.length - i));
					values.write(value);
				}
				i += length;
			}
			send(PARAM_SEND, 0, values.toByteArray());
			break;
		case PARAM_DEFAULTS:
			mParams.clear();
			send(CMD_ACK, 0, new byte[0]);
			break;
		case START_DECODE:
			send(CMD_ACK, 0, new byte[0]);
			String barcode = mBarcodes.poll();
			mSession = barcode == null;
			if (barcode != null) {
				decode(TYPE_CODE128, 'D', barcode);
			}
			break;
		case STOP_DECODE:
			send(CMD_ACK, 0, new byte[0]);
			if (mSession && Integer.valueOf(1).equals(mParams.get(PARAM_TRANSMIT_NO_READ))) {
				decode(TYPE_CODE39, 'B', "NR");
			}
			mSession = false;
			break;
		case SLEEP:
			send(CMD_ACK, 0, new byte[0]);
			mAsleep = true;
			break;
		default:
			// aim, LED, beep, scan enable/disable
			send(CMD_ACK, 0, new byte[0]);
			break;
		}
	}

	/** One packet of [code type][data part] a time, the code-ID character leading the data */
	private void decode(int type, char codeId, String barcode) throws IOException {
		String text = Integer.valueOf(CODE_ID_SYMBOL).equals(mParams.get(PARAM_CODE_ID)) ? codeId + barcode : barcode;
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		for (int off = 0; off == 0 || off < data.length; off += 200) {
			int part = Math.min(200, data.length - off);
			byte[] packet = new byte[part + 1];
			packet[0] = (byte) type;
			System.arraycopy(data, off, packet, 1, part);
			send(DECODE_DATA, off + part < data.length ? 0x02 : 0, packet);
		}
	}

	private void send(int opcode, int status, byte[] data) throws IOException {
		byte[] packet = new byte[data.length + 6];
		packet[0] = (byte) (data.length + 4);
		packet[1] = (byte) opcode;
		packet[2] = 0x00;
		packet[3] = (byte) status;
		System.arraycopy(data, 0, packet, 4, data.length);
		int checksum = checksum(packet, 0, data.length + 4);
		packet[data.length + 4] = (byte) (checksum >> 8);
		packet[data.length + 5] = (byte) checksum;
		mOut.write(packet);
		mOut.flush();
	}

	private static int checksum(byte[] buf, int off, int length) {
		int sum = 0;
		for (int i = off; i < off + length; i++) {
			sum += buf[i] & 0xFF;
		}
		return -sum & 0xFFFF;
	}

	/** Parameter numbers take one byte, two after 0xF0-0xF2, three after 0xF8 */
	private static int numberLength(byte first) {
		int b = first & 0xFF;
		return b == 0xF8 ? 3 : b >= 0xF0 ? 2 : 1;
	}

	private static int number(byte[] data, int off, int length) {
		int number = 0;
		for (int i = off; i < off + length && i < data.length; i++) {
			number = (number << 8) | (data[i] & 0xFF);
		}
		return number;
	}
}
