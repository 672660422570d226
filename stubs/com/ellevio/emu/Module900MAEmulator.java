/*
 * Stand-in for the 900MA UHF module at the far end of the RFID serial line (ATRfid900MAReader). It
 * speaks the module's text protocol as Protocol900MA writes and parses it, with the codes of the
 * i900ma.type enums. Its Gen2 tags come from the file named by rfid.tags.file (standin.TagField):
 * each has a reserved bank (passwords, zero at first), an EPC bank (CRC, PC, EPC), an empty TID
 * bank and the file's user memory. No 18000-6B tag is in the field. Addresses and lengths count
 * 16-bit words. The firmware version comes from ellevio.900ma.version.
 */
package com.ellevio.emu;

import cn.pda.serialport.Tools;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MACommand;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MAPacketType;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MAPropertyCode;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MAResultCode;
import com.ellevio.lib.dev.rfid.type.ReaderState;
import standin.TagField;
import standin.TagField.FieldTag;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Module900MAEmulator implements PtyPair.DeviceStandIn {

	public static final String VERSION_PROPERTY = "ellevio.900ma.version";

	/** The line cannot tell when the host opens it: a module the host has not spoken to for this
	 *  long repeats its boot line, which the host reads on its next open. */
	private static final long QUIET_MS = 1000;

	private static final char NORMAL = I900MAPacketType.Normal.getCode();

	/** Gen2 state of the field's tags, kept while the program runs, like their user memory */
	private static final Map<FieldTag, Gen2Tag> TAGS = new WeakHashMap<FieldTag, Gen2Tag>();

	private final Map<I900MAPropertyCode, String> mFactory = new HashMap<I900MAPropertyCode, String>();
	private final Map<I900MAPropertyCode, String> mProps = new HashMap<I900MAPropertyCode, String>();
	private OutputStream mOut;
	private I900MACommand mOp;
	private String mOpMask;
	private long mNextRound;

	private static class Gen2Tag {
		final byte[][] banks = new byte[4][];
		int locks;
	}

	public Module900MAEmulator() {
		mFactory.put(I900MAPropertyCode.Version, System.getProperty(VERSION_PROPERTY, "1.0.0"));
		mFactory.put(I900MAPropertyCode.PowerGain, "0");
		mFactory.put(I900MAPropertyCode.AccessPassword, "0");
		mFactory.put(I900MAPropertyCode.GlobalBand, "0");
		mFactory.put(I900MAPropertyCode.LbtChannel, "0");
		mFactory.put(I900MAPropertyCode.ContinuousMode, "0");
		mFactory.put(I900MAPropertyCode.AntennaSwitchingCount, "1");
		mFactory.put(I900MAPropertyCode.AntennaSwitchingTime, "100");
		mFactory.put(I900MAPropertyCode.PowerIdleTime, "1000");
		mFactory.put(I900MAPropertyCode.PacketOption, "1");
		mFactory.put(I900MAPropertyCode.MaskBank, "1");
		mFactory.put(I900MAPropertyCode.MaskOffset, "32");
		mFactory.put(I900MAPropertyCode.MaskAction, "0");
		mFactory.put(I900MAPropertyCode.MaskTarget, "1");
		mProps.putAll(mFactory);
	}

	@Override
	public void serve(InputStream in, OutputStream out) throws IOException {
		mOut = out;
		StringBuilder frame = null;
		long lastHost = 0;
		long lastBoot = 0;
		byte[] buf = new byte[256];
		while (true) {
			long now = System.currentTimeMillis();
			if (in.available() > 0) {
				int n = in.read(buf);
				if (n < 0) {
					return;
				}
				lastHost = now;
				for (int i = 0; i < n; i++) {
					char c = (char) (buf[i] & 0xFF);
					if (frame != null) {
						frame.append(c);
						int end = frame.length() - 2;
						if (end >= 0 && frame.charAt(end) == '\r' && frame.charAt(end + 1) == '\n') {
							command(frame.substring(0, end));
							frame = null;
						}
					} else if (c == NORMAL) {
						frame = new StringBuilder();
					} else if (c == I900MACommand.Stop.getCode() && mOp != null) {
						finish(null);
					}
				}
				continue;
			}
			if (mOp != null && now >= mNextRound) {
				round();
			} else if (mOp == null && now - lastHost >= QUIET_MS && now - lastBoot >= QUIET_MS) {
				send("start");
				lastBoot = now;
			}
			pause(5);
		}
	}

	private void command(String text) throws IOException {
		I900MACommand cmd = null;
		for (I900MACommand item : I900MACommand.values()) {
			if (text.length() > 0 && item.getCode() == text.charAt(0)) {
				cmd = item;
			}
		}
		if (cmd == null) {
			return;
		}
		String[] args = text.length() > 2 ? text.substring(2).split(" ") : new String[0];
		switch (cmd) {
		case GetProperty: {
			I900MAPropertyCode code = I900MAPropertyCode.valueOf(args[0].charAt(0));
			if (mProps.containsKey(code)) {
				send("" + code.getCode() + mProps.get(code));
			}
			break;
		}
		case SetProperty: {
			I900MAPropertyCode code = I900MAPropertyCode.valueOf(args[0].charAt(0));
			if (code == I900MAPropertyCode.Default) {
				mProps.putAll(mFactory);
			} else if (mProps.containsKey(code) && args.length > 1) {
				mProps.put(code, args[1]);
			}
			// Save: the settings live as long as the module
			break;
		}
		case ReadMemory6c:
		case ReadMemory6b:
		case WriteMemory:
		case WriteMemory6b:
		case Lock:
			access(cmd, args);
			break;
		case Stop:
			break;
		default:
			mOp = cmd;
			mOpMask = args.length > 0 ? args[0] : null;
			action(ReaderState.valueOf(cmd.getCode()));
			mNextRound = 0;
		}
	}

	/** One inventory round: single commands and non-continuous ones end after it */
	private void round() throws IOException {
		boolean single = mOp == I900MACommand.Inventory6cSingle || mOp == I900MACommand.Inventory6bSingle;
		int found = 0;
		if (mOp != I900MACommand.Inventory6bMulti && mOp != I900MACommand.Inventory6bSingle) {
			List<Gen2Tag> tags = selected(mOpMask);
			int gain = number(I900MAPropertyCode.PowerGain);
			for (int i = 0; i < tags.size() && !(single && found > 0); i++) {
				found++;
				byte[] epc = tags.get(i).banks[1];
				send("" + I900MAPropertyCode.Tag.getCode() + Tools.Bytes2HexString(epc, epc.length).substring(4));
				if ((number(I900MAPropertyCode.PacketOption) & 0x02) != 0) {
					// two characters the host skips (antenna 01), then |dBm| in hex
					send(String.format("%c01%X", I900MAPropertyCode.Rssi.getCode(), 45 + gain + 2 * i));
				}
			}
		}
		if (single || !"1".equals(mProps.get(I900MAPropertyCode.ContinuousMode))) {
			finish(found > 0 ? null : I900MAResultCode.Timeout);
		} else {
			mNextRound = System.currentTimeMillis() + Math.max(10, number(I900MAPropertyCode.AntennaSwitchingTime));
		}
	}

	private void access(I900MACommand cmd, String[] args) throws IOException {
		boolean lock = cmd == I900MACommand.Lock;
		action(cmd == I900MACommand.WriteMemory6b ? ReaderState.WriteMemory : ReaderState.valueOf(cmd.getCode()));
		I900MAResultCode result = I900MAResultCode.Timeout;
		String data = null;
		try {
			List<Gen2Tag> tags = cmd == I900MACommand.ReadMemory6b || cmd == I900MACommand.WriteMemory6b
					? new ArrayList<Gen2Tag>() : selected(args.length > (lock ? 2 : 3) ? args[lock ? 2 : 3] : null);
			if (!tags.isEmpty()) {
				Gen2Tag tag = tags.get(0);
				// Gen2: a zero access password or the right one secures the tag
				long pwd = Long.parseLong(Tools.Bytes2HexString(tag.banks[0], 8).substring(8), 16);
				boolean secured = pwd == 0 || parseHex(mProps.get(I900MAPropertyCode.AccessPassword)) == pwd;
				if (lock) {
					int mask = Integer.parseInt(args[1]);
					if (secured) {
						tag.locks = (tag.locks & ~mask) | (Integer.parseInt(args[0]) & mask);
						result = I900MAResultCode.Success;
					}
				} else {
					int bank = Integer.parseInt(args[0]);
					int offset = Integer.parseInt(args[1]) * 2;
					byte[] mem = tag.banks[bank];
					// lock bits: kill and access password, EPC, TID, User; each a lock and a permalock bit
					int bit = bank == 0 ? (offset < 4 ? 9 : 7) : 7 - 2 * bank;
					boolean locked = (tag.locks >> bit & 1) != 0 && (!secured || (tag.locks >> (bit - 1) & 1) != 0);
					boolean write = cmd == I900MACommand.WriteMemory;
					if (write && args[2].length() % 4 != 0) {
						throw new IllegalArgumentException(args[2]);
					}
					int length = write ? args[2].length() / 2 : Integer.parseInt(args[2]) * 2;
					if (length == 0) {
						length = mem.length - offset;
					}
					if (offset + length > mem.length) {
						result = I900MAResultCode.MemoryOverrun;
					} else if (locked && (write || bank == 0)) {
						result = I900MAResultCode.MemoryLocked;
					} else if (write) {
						System.arraycopy(Tools.HexString2Bytes(args[2]), 0, mem, offset, length);
						result = I900MAResultCode.Success;
					} else {
						data = Tools.Bytes2HexString(Arrays.copyOfRange(mem, offset, offset + length), length);
					}
				}
			}
		} catch (RuntimeException e) {
			result = I900MAResultCode.OtherError;
		}
		if (data != null) {
			send(I900MAPropertyCode.Tag.getCode() + data);
		}
		finish(data != null ? null : result);
	}

	/** Ends the operation: its result, if any, then the Stop state */
	private void finish(I900MAResultCode result) throws IOException {
		if (result != null) {
			send(String.format("%c%02X", I900MAPropertyCode.Result.getCode(), result.getValue()));
		}
		action(ReaderState.Stop);
		mOp = null;
	}

	/** The field's tags, those the mask (MaskBank, MaskOffset in bits, MaskAction) selects */
	private List<Gen2Tag> selected(String mask) {
		List<Gen2Tag> result = new ArrayList<Gen2Tag>();
		List<FieldTag> field = TagField.tags();
		if (field == null) {
			return result;
		}
		for (FieldTag item : field) {
			Gen2Tag tag = gen2(item);
			if (mask != null) {
				byte[] mem = tag.banks[number(I900MAPropertyCode.MaskBank)];
				boolean match = bits(Tools.Bytes2HexString(mem, mem.length)).startsWith(bits(mask),
						number(I900MAPropertyCode.MaskOffset));
				if (match != (mProps.get(I900MAPropertyCode.MaskAction).charAt(0) == '0')) {
					continue;
				}
			}
			result.add(tag);
		}
		return result;
	}

	private static Gen2Tag gen2(FieldTag item) {
		synchronized (TAGS) {
			Gen2Tag tag = TAGS.get(item);
			if (tag == null) {
				tag = new Gen2Tag();
				tag.banks[0] = new byte[8];
				byte[] epc = new byte[4 + item.id.length];
				int pc = (item.id.length + 1) / 2 << 11;
				epc[2] = (byte) (pc >> 8);
				epc[3] = (byte) pc;
				System.arraycopy(item.id, 0, epc, 4, item.id.length);
				int crc = 0xFFFF;
				for (int i = 2; i < epc.length; i++) {
					crc ^= (epc[i] & 0xFF) << 8;
					for (int k = 0; k < 8; k++) {
						crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
					}
				}
				epc[0] = (byte) (~crc >> 8);
				epc[1] = (byte) ~crc;
				tag.banks[1] = epc;
				tag.banks[2] = new byte[0];
				tag.banks[3] = item.memory;
				TAGS.put(item, tag);
			}
			return tag;
		}
	}

	private static String bits(String hex) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < hex.length(); i++) {
			s.append(Integer.toBinaryString(0x10 | Character.digit(hex.charAt(i), 16)).substring(1));
		}
		return s.toString();
	}

	private static long parseHex(String text) {
		try {
			return Long.parseLong(text, 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private int number(I900MAPropertyCode code) {
		try {
			return Integer.parseInt(mProps.get(code));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void action(ReaderState state) throws IOException {
		send("" + I900MAPropertyCode.Action.getCode() + state.getCode());
	}

	private void send(String text) throws IOException {
		mOut.write((NORMAL + text + "\r\n").getBytes("US-ASCII"));
		mOut.flush();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
