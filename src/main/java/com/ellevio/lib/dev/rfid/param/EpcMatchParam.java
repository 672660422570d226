package com.ellevio.lib.dev.rfid.param;

import java.util.Locale;

/**
 * Restricts a tag access to the tag whose EPC holds data (hex) at offset (bits, from the start of
 * the EPC).
 */
public class EpcMatchParam {

	private final int mOffset;
	private final String mData;

	public EpcMatchParam(int offset, String data) {
		mOffset = offset;
		mData = data;
	}

	public int getOffset() {
		return mOffset;
	}

	public String getData() {
		return mData;
	}

	/**
	 * The EPC match register word: bit 0 enable, bit 1 match, bits 2-10 length in bits, bits
	 * 11-19 offset in bits.
	 */
	public int getValue() {
		int length = mData.length() * 4;
		return 0x01 | 0x02 | ((length & 0x1FF) << 2) | ((mOffset & 0x1FF) << 11);
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%d, [%s]", mOffset, mData);
	}
}
