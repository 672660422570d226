package com.ellevio.lib.dev.rfid.param;

import java.util.Locale;

/**
 * Gen2 Lock payload: a 10-bit mask and a 10-bit action.
 */
public class LockParam {

	private final int mMask;
	private final int mAction;

	public LockParam(int mask, int action) {
		mMask = mask & 0x3FF;
		mAction = action & 0x3FF;
	}

	public int getMask() {
		return mMask;
	}

	public int getAction() {
		return mAction;
	}

	/**
	 * The 20-bit payload: mask in bits 10-19, action in bits 0-9.
	 */
	public int getValue() {
		return (mMask << 10) | mAction;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "0x%03X, 0x%03X", mMask, mAction);
	}
}
