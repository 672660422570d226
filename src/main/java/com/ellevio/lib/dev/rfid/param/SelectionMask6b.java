package com.ellevio.lib.dev.rfid.param;

/**
 * Immutable holder for one 6B selection mask string, stored as given.
 */
public class SelectionMask6b {

	private final String mMask;

	public SelectionMask6b(String mask) {
		mMask = mask;
	}

	public String getMask() {
		return mMask;
	}
}
