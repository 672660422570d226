package com.ellevio.lib.dev.rfid.module.atx00s1.param;

import java.util.Locale;

/**
 * HST_INV_ALG_PARM_2: bit 0 toggles the target between A and B after each round; other bits kept
 * as read.
 */
public class HstInvAlg2Param {

	private int mValue = 0;

	public int getFlipAB() {
		return mValue & 0x01;
	}

	public void setFlipAb(int flip) {
		mValue = (mValue & ~0x01) | (flip & 0x01);
	}

	public int getValue() {
		return mValue;
	}

	public void setValue(int value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%d", getFlipAB());
	}
}
