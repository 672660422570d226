package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import com.ellevio.lib.util.BitConvert;
import com.ellevio.lib.util.HexUtil;

import java.util.Arrays;
import java.util.Locale;

/**
 * 18K6C_INVENTORY body: module time in ms (LE int), RSSI (LE short), phase (LE short), then the
 * tag's PC word and EPC as sent on air, zero-padded to whole 32-bit words.
 */
public class RfidPacketInventory {

	private static final int TAG_OFFSET = 8;

	private final byte mFlags;
	private final int mRssi;
	private final int mPhase;
	private final String mData;

	public RfidPacketInventory(byte flags, byte[] body) {
		mFlags = flags;
		mRssi = BitConvert.toShort(body, 4);
		mPhase = BitConvert.toShort(body, 6);
		// the PC's top five bits give the EPC length in words
		int words = (body[TAG_OFFSET] & 0xFF) >> 3;
		byte[] tag = Arrays.copyOfRange(body, TAG_OFFSET, TAG_OFFSET + 2 + words * 2);
		mData = HexUtil.toHexString(tag, tag.length);
	}

	/**
	 * PC and EPC in hex.
	 */
	public String getData() {
		return mData;
	}

	public int getRssi() {
		return mRssi;
	}

	public int getPhase() {
		return mPhase;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "[%s], %d, %d, 0x%02X", mData, mRssi, mPhase, mFlags);
	}
}
