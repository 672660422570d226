/*
 * Stand-in for the ATX00S1 UHF module at the far end of the RFID serial port (served on a PtyPair).
 * It speaks the 8-byte frames ProtocolATX00S1 writes and the packets it parses: register reads and
 * writes on a plain register file (with the module's banked groups), commands through HST_CMD,
 * OEM data, cancel and pause/resume. The tags in its field are those of rfid.tags.file
 * (standin.TagField): EPC and user memory; the reserved bank starts at zero. Reads, writes, locks
 * and kills act on them for the rest of the run. Setting: atx00s1.serial, the serial number it
 * reports (default IDRO900MI-EMU01, an AT900MI).
 */
package com.ellevio.emu;

import com.ellevio.lib.dev.rfid.protocol.type.AccessCommand;
import com.ellevio.lib.dev.rfid.protocol.type.HostPacketType;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.util.BitConvert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.TagField;
import standin.TagField.FieldTag;

public class ATX00S1Emulator implements PtyPair.DeviceStandIn {

	private static final int ROUND_MS = 50;
	private static final int STALE_MS = 100;

	private final Map<Integer, Integer> mRegs = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> mOem = new HashMap<Integer, Integer>();
	private final Map<FieldTag, TagState> mTags = new HashMap<FieldTag, TagState>();
	private OutputStream mOut;
	private Thread mWorker;
	private volatile boolean mCanceled;
	private volatile boolean mPaused;

	/** A tag's banks beside its user memory, which TagField keeps */
	private static class TagState {
		final FieldTag tag;
		/** StoredCRC, PC, EPC */
		final byte[] epc;
		/** kill password, access password */
		final byte[] reserved = new byte[8];
		/** Gen2 lock action bits: kill pwd, access pwd, EPC, TID, User, two bits each */
		int lock;
		boolean killed;

		TagState(FieldTag tag) {
			this.tag = tag;
			epc = new byte[4 + tag.id.length];
			int pc = (tag.id.length / 2) << 11;
			epc[2] = (byte) (pc >> 8);
			epc[3] = (byte) pc;
			System.arraycopy(tag.id, 0, epc, 4, tag.id.length);
		}

		byte[] bank(int bank) {
			switch (bank) {
			case 0:
				return reserved;
			case 1:
				int crc = crc16(epc, 2, epc.length - 2);
				epc[0] = (byte) (crc >> 8);
				epc[1] = (byte) crc;
				return epc;
			case 3:
				return tag.memory;
			default:
				// no TID is given
				return new byte[0];
			}
		}

		/** PC and EPC as sent on air: the PC gives the length */
		byte[] pcEpc() {
			return Arrays.copyOfRange(epc, 2, Math.min(epc.length, 4 + ((epc[2] & 0xFF) >> 3) * 2));
		}

		boolean writeLocked(int bank, int pointer) {
			int bit = bank == 0 ? (pointer < 2 ? 9 : 7) : 7 - 2 * bank;
			return ((lock >> bit) & 1) != 0;
		}

		static int crc16(byte[] data, int off, int len) {
			int crc = 0xFFFF;
			for (int i = off; i < off + len; i++) {
				crc ^= (data[i] & 0xFF) << 8;
				for (int b = 0; b < 8; b++) {
					crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
				}
			}
			return ~crc & 0xFFFF;
		}
	}

	public ATX00S1Emulator() {
		set(MacRegister.MAC_VER, 0x01020300);
		// build 2: the AT900MI, with 4 link profiles
		set(MacRegister.MAC_INFO, 2);
		set(MacRegister.MAC_ACTIVE_FW, 1);
		set(MacRegister.HST_ANT_DESC_DWELL, 2000);
		set(MacRegister.HST_ANT_DESC_RFPOWER, 300);
		set(MacRegister.HST_ANT_DESC_INV_CNT, 0x2000);
		// session S2, target A with A/B flipping, dynamic Q from 4 within 0..15
		set(MacRegister.HST_QUERY_CFG, 2 << 5);
		set(MacRegister.HST_INV_CFG, 1);
		set(MacRegister.HST_INV_ALG_PARM_0, 4 | (15 << 4));
		set(MacRegister.HST_INV_ALG_PARM_2, 1);
		set(MacRegister.HST_PROTSCH_TXTIME_ON, 400);
		set(MacRegister.HST_PROTSCH_TXTIME_OFF, 100);
		// North America: 50 channels from 902.75 MHz, 24 MHz / (4 * div) * mult
		mOem.put(0xAC, GlobalBandType.NorthAmerica.getValue());
		for (int slot = 0; slot < 50; slot++) {
			set(MacRegister.HST_RFTC_FRQCH_SEL, slot);
			set(MacRegister.HST_RFTC_FRQCH_CFG, 1);
			set(MacRegister.HST_RFTC_FRQCH_DESC_PLLDIVMULT, (24 << 16) | (3611 + 2 * slot));
		}
		set(MacRegister.HST_RFTC_FRQCH_SEL, 0);
	}

	@Override
	public void serve(InputStream in, OutputStream out) throws IOException {
		mOut = out;
		byte[] frame = new byte[8];
		while (true) {
			long last = 0;
			for (int n = 0; n < frame.length;) {
				int read = in.read(frame, n, frame.length - n);
				if (read < 0) {
					return;
				}
				// the host writes whole frames: bytes left waiting are not part of this one
				if (System.currentTimeMillis() - last > STALE_MS) {
					System.arraycopy(frame, n, frame, 0, read);
					n = 0;
				}
				n += read;
				last = System.currentTimeMillis();
			}
			handle(frame);
		}
	}

	private void handle(byte[] frame) throws IOException {
		if (frame[0] == 0x40) {
			control(frame[1]);
		} else if (frame[0] == (byte) 0xC0 && frame[1] == 0x06) {
			byte[] text = System.getProperty("atx00s1.serial", "IDRO900MI-EMU01").getBytes(StandardCharsets.UTF_16LE);
			byte[] descriptor = new byte[2 + text.length];
			descriptor[0] = (byte) descriptor.length;
			descriptor[1] = 0x03;
			System.arraycopy(text, 0, descriptor, 2, text.length);
			write(descriptor);
		} else {
			int access = BitConvert.toShort(frame, 0);
			int address = BitConvert.toShort(frame, 2) & 0xFFFF;
			if (access == 1) {
				set(address, BitConvert.toInteger(frame, 4));
				if (address == MacRegister.HST_CMD.getValue()) {
					command(MacCommand.valueOf(BitConvert.toInteger(frame, 4)));
				}
			} else if (access == 0) {
				// register read: the address echoed with the value, writes get no answer
				byte[] reply = new byte[8];
				BitConvert.fromShort((short) address, reply, 2);
				BitConvert.fromInteger(reg(address), reply, 4);
				write(reply);
			}
		}
	}

	private void control(byte request) {
		switch (request) {
		case 0x01:
			// a cancel when idle is ignored
			if (mWorker != null && mWorker.isAlive()) {
				mCanceled = true;
			}
			break;
		case 0x04:
			mPaused = true;
			break;
		case 0x05:
			mPaused = false;
			break;
		default:
			break;
		}
	}

	private void command(final MacCommand command) throws IOException {
		switch (command) {
		case CMD_18K6CINV:
		case CMD_18K6CREAD:
		case CMD_18K6CWRITE:
		case CMD_18K6CLOCK:
		case CMD_18K6CKILL:
			mCanceled = false;
			mWorker = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						begin(command);
						if (command == MacCommand.CMD_18K6CINV) {
							inventory();
						} else {
							access(command);
						}
						end();
					} catch (IOException e) {
						// the line was closed
					}
				}
			}, "atx00s1-command");
			mWorker.start();
			return;

		case CMD_WROEM:
			mOem.put(reg(MacRegister.HST_OEM_ADDR), reg(MacRegister.HST_OEM_DATA));
			break;

		case CMD_UPDATELINKPROFILE:
			set(MacRegister.HST_RFTC_ACTIVE_PROFILE, reg(MacRegister.HST_RFTC_CURRENT_PROFILE));
			break;

		default:
			break;
		}

		begin(command);
		if (command == MacCommand.CMD_RDOEM) {
			int address = reg(MacRegister.HST_OEM_ADDR);
			Integer value = mOem.get(address);
			byte[] body = new byte[8];
			BitConvert.fromInteger(address, body, 0);
			BitConvert.fromInteger(value == null ? 0 : value, body, 4);
			packet(HostPacketType.RFID_PACKET_TYPE_OEMCFG_READ, body);
		}
		end();
	}

	/** Rounds over the field until the antenna cycles are done (0: one round) or a cancel */
	private void inventory() throws IOException {
		int cycles = Math.max(1, reg(MacRegister.HST_ANT_CYCLES));
		for (int round = 0; round < cycles && !mCanceled; round++) {
			int index = 0;
			for (FieldTag tag : TagField.inventory(ROUND_MS)) {
				TagState state = state(tag);
				if (!state.killed && !mCanceled) {
					tagPacket(state, index);
				}
				index++;
			}
		}
	}

	/** One access to the first tag that matches the EPC match; none when no tag does */
	private void access(MacCommand command) throws IOException {
		TagState target = null;
		int index = 0;
		for (FieldTag tag : TagField.inventory(0)) {
			TagState state = state(tag);
			if (!state.killed && epcMatches(state)) {
				target = state;
				break;
			}
			index++;
		}
		if (target == null) {
			return;
		}
		tagPacket(target, index);

		int bank = reg(MacRegister.HST_TAGACC_BANK);
		int pointer = reg(MacRegister.HST_TAGACC_PTR);
		int count = reg(MacRegister.HST_TAGACC_CNT);
		int password = reg(MacRegister.HST_TAGACC_ACCPWD);
		boolean secured = password == word(target.reserved, 4);
		AccessCommand opcode = command == MacCommand.CMD_18K6CREAD ? AccessCommand.READ
				: command == MacCommand.CMD_18K6CWRITE ? AccessCommand.WRITE
				: command == MacCommand.CMD_18K6CLOCK ? AccessCommand.LOCK : AccessCommand.KILL;
		byte[] memory = target.bank(bank);
		int tagError = 0;
		int macError = 0;
		int written = 0;
		byte[] data = new byte[0];

		if (opcode != AccessCommand.KILL && password != 0 && !secured) {
			macError = 4;
		} else if (opcode == AccessCommand.READ) {
			if ((pointer + count) * 2 > memory.length) {
				tagError = 3;
			} else {
				data = Arrays.copyOfRange(memory, pointer * 2, (pointer + count) * 2);
			}
		} else if (opcode == AccessCommand.WRITE) {
			if ((pointer + count) * 2 > memory.length) {
				tagError = 3;
			} else if (target.writeLocked(bank, pointer) && !secured) {
				tagError = 4;
			} else {
				// each HST_TAGWRDAT word: word index << 16 | word, 16 per HST_TAGWRDAT_SEL
				for (int select = 0; select < 8; select++) {
					for (int i = 0; i < 16; i++) {
						Integer value = regAt(select, MacRegister.HST_TAGWRDAT_0.getValue() + i);
						if (value != null && value >>> 16 < count) {
							memory[(pointer + (value >>> 16)) * 2] = (byte) (value >> 8);
							memory[(pointer + (value >>> 16)) * 2 + 1] = value.byteValue();
						}
					}
				}
				written = count;
			}
		} else if (opcode == AccessCommand.LOCK) {
			if (!secured) {
				// a tag left in the open state ignores Lock
				macError = 3;
			} else {
				int payload = reg(MacRegister.HST_TAGACC_LOCKCFG);
				int mask = (payload >> 10) & 0x3FF;
				target.lock = (target.lock & ~mask) | (payload & mask);
			}
		} else {
			int killPassword = word(target.reserved, 0);
			if (killPassword == 0) {
				macError = 5;
			} else if (killPassword != reg(MacRegister.HST_TAGACC_KILLPWD)) {
				macError = 4;
			} else {
				target.killed = true;
			}
		}

		byte[] body = new byte[12 + (data.length + 3) / 4 * 4];
		BitConvert.fromInteger((int) System.currentTimeMillis(), body, 0);
		body[4] = (byte) opcode.getValue();
		body[5] = (byte) tagError;
		BitConvert.fromShort((short) macError, body, 6);
		BitConvert.fromShort((short) written, body, 8);
		BitConvert.fromShort((short) (data.length / 2), body, 10);
		System.arraycopy(data, 0, body, 12, data.length);
		packet(HostPacketType.RFID_PACKET_TYPE_18K6C_TAG_ACCESS, body);
	}

	/** HST_INV_EPC_MATCH_CFG: bit 0 on, bit 1 match (else non-match), bits 2-10 length, 11-19 offset */
	private boolean epcMatches(TagState state) {
		int config = reg(MacRegister.HST_INV_EPC_MATCH_CFG);
		if ((config & 1) == 0) {
			return true;
		}
		int length = (config >> 2) & 0x1FF;
		int offset = (config >> 11) & 0x1FF;
		byte[] pcEpc = state.pcEpc();
		byte[] epc = Arrays.copyOfRange(pcEpc, 2, pcEpc.length);
		boolean equal = offset + length <= epc.length * 8;
		for (int bit = 0; equal && bit < length; bit++) {
			int k = bit / 8;
			int word = reg(MacRegister.HST_INV_EPCDAT_0_3.getValue() + k / 4) >> (8 * (k % 4));
			int wanted = (word >> (7 - bit % 8)) & 1;
			int have = (epc[(offset + bit) / 8] >> (7 - (offset + bit) % 8)) & 1;
			equal = wanted == have;
		}
		return equal == ((config & 2) != 0);
	}

	private TagState state(FieldTag tag) {
		TagState state = mTags.get(tag);
		if (state == null) {
			state = new TagState(tag);
			mTags.put(tag, state);
		}
		return state;
	}

	private void tagPacket(TagState state, int index) throws IOException {
		byte[] tag = state.pcEpc();
		byte[] body = new byte[8 + (tag.length + 3) / 4 * 4];
		BitConvert.fromInteger((int) System.currentTimeMillis(), body, 0);
		// RSSI in tenths of dBm, weaker down the field's list
		BitConvert.fromShort((short) (-500 - 30 * index), body, 4);
		System.arraycopy(tag, 0, body, 8, tag.length);
		packet(HostPacketType.RFID_PACKET_TYPE_18K6C_INVENTORY, body);
	}

	private void begin(MacCommand command) throws IOException {
		byte[] body = new byte[8];
		BitConvert.fromInteger(command.getValue(), body, 0);
		BitConvert.fromInteger((int) System.currentTimeMillis(), body, 4);
		packet(HostPacketType.RFID_PACKET_TYPE_COMMAND_BEGIN, body);
	}

	private void end() throws IOException {
		byte[] body = new byte[8];
		BitConvert.fromInteger((int) System.currentTimeMillis(), body, 0);
		packet(HostPacketType.RFID_PACKET_TYPE_COMMAND_END, body);
	}

	/** Header: version 1, flags, type, body length in 32-bit words, 0; each packet in one write */
	private void packet(HostPacketType type, byte[] body) throws IOException {
		while (mPaused) {
			sleep(5);
		}
		byte[] frame = new byte[8 + body.length];
		frame[0] = 0x01;
		BitConvert.fromShort(type.getValue(), frame, 2);
		BitConvert.fromShort((short) (body.length / 4), frame, 4);
		System.arraycopy(body, 0, frame, 8, body.length);
		write(frame);
	}

	private void write(byte[] data) throws IOException {
		synchronized (this) {
			mOut.write(data);
			mOut.flush();
		}
	}

	/** The selector register of a banked group, or null */
	private static MacRegister selector(int address) {
		if (in(address, MacRegister.HST_ANT_DESC_DWELL, MacRegister.HST_ANT_DESC_INV_CNT)) {
			return MacRegister.HST_ANT_DESC_SEL;
		} else if (in(address, MacRegister.HST_TAGMSK_DESC_CFG, MacRegister.HST_TAGMSK_28_31)) {
			return MacRegister.HST_TAGMSK_DESC_SEL;
		} else if (in(address, MacRegister.HST_RFTC_FRQCH_CFG, MacRegister.HST_RFTC_FRQCH_DESC_PLLDIVMULT)) {
			return MacRegister.HST_RFTC_FRQCH_SEL;
		} else if (in(address, MacRegister.MAC_RFTC_PROF_ID_HIGH, MacRegister.MAC_RFTC_PROF_RSSIAVECFG)) {
			return MacRegister.HST_RFTC_PROF_SEL;
		} else if (in(address, MacRegister.HST_TAGWRDAT_0, MacRegister.HST_TAGWRDAT_15)) {
			return MacRegister.HST_TAGWRDAT_SEL;
		}
		return null;
	}

	private static boolean in(int address, MacRegister first, MacRegister last) {
		return address >= first.getValue() && address <= last.getValue();
	}

	private synchronized int key(int address) {
		MacRegister selector = selector(address);
		return selector == null ? address : (reg(selector) << 16) | address;
	}

	private synchronized Integer regAt(int bank, int address) {
		return mRegs.get((bank << 16) | address);
	}

	private synchronized int reg(int address) {
		Integer value = mRegs.get(key(address));
		return value == null ? 0 : value;
	}

	private int reg(MacRegister register) {
		return reg(register.getValue());
	}

	private synchronized void set(int address, int value) {
		mRegs.put(key(address), value);
	}

	private void set(MacRegister register, int value) {
		set(register.getValue(), value);
	}

	/** The big-endian 32-bit word at off: a password as the register holds it */
	private static int word(byte[] data, int off) {
		return ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16) | ((data[off + 2] & 0xFF) << 8)
				| (data[off + 3] & 0xFF);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
