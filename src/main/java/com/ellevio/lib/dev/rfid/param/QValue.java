/*
 * Immutable start, minimum and maximum Q, stored without a range check; the no-argument
 * constructor gives 4, 0 and 15.
 */
package com.ellevio.lib.dev.rfid.param;

import java.util.Locale;

public class QValue {

	private final int mStartQ;
	private final int mMinQ;
	private final int mMaxQ;

	public QValue() {
		this(4, 0, 15);
	}

	public QValue(int startQ, int minQ, int maxQ) {
		mStartQ = startQ;
		mMinQ = minQ;
		mMaxQ = maxQ;
	}

	public int getStartQ() {
		return mStartQ;
	}

	public int getMinQ() {
		return mMinQ;
	}

	public int getMaxQ() {
		return mMaxQ;
	}

	@Override
	public String toString() {
		// Prints start, minimum, maximum, the same order HstInvAlg0Param uses.
		return String.format(Locale.US, "%d, %d, %d", mStartQ, mMinQ, mMaxQ);
	}
}
