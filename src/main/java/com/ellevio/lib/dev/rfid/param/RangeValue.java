package com.ellevio.lib.dev.rfid.param;

/**
 * Immutable pair of minimum and maximum integers, stored as given.
 */
public class RangeValue {

	private final int mMin;
	private final int mMax;

	public RangeValue(int min, int max) {
		mMin = min;
		mMax = max;
	}

	public int getMin() {
		return mMin;
	}

	public int getMax() {
		return mMax;
	}
}
