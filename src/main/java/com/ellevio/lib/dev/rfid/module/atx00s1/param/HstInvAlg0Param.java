/*
 * Holds one register word and reads or writes its three 4-bit Q fields in place, masking each
 * input to 4 bits so a setter leaves neighbouring fields as they were.
 */
package com.ellevio.lib.dev.rfid.module.atx00s1.param;

import java.util.Locale;

/**
 * HST_INV_ALG_PARM_0: bits 0-3 start Q, bits 4-7 maximum Q, bits 8-11 minimum Q; other bits kept
 * as read.
 */
public class HstInvAlg0Param {

	private int mValue = 0;

	public int getStartQ() {
		return mValue & 0x0F;
	}

	public void setStartQ(int q) {
		mValue = (mValue & ~0x0F) | (q & 0x0F);
	}

	public int getMaxQ() {
		return (mValue >> 4) & 0x0F;
	}

	public void setMaxQ(int q) {
		// For example, setMaxQ(17) keeps only 17 & 0x0F = 1 and stores it in bits 4-7.
		mValue = (mValue & ~(0x0F << 4)) | ((q & 0x0F) << 4);
	}

	public int getMinQ() {
		return (mValue >> 8) & 0x0F;
	}

	public void setMinQ(int q) {
		mValue = (mValue & ~(0x0F << 8)) | ((q & 0x0F) << 8);
	}

	public int getValue() {
		return mValue;
	}

	public void setValue(int value) {
		mValue = value;
	}

	@Override
	public String toString() {
		// Prints start, minimum, maximum, which is not the order of the bits.
		return String.format(Locale.US, "%d, %d, %d", getStartQ(), getMinQ(), getMaxQ());
	}
}
