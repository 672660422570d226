/*
 * Maps the one-bit target field to A (0) or B (1); valueOf throws IllegalArgumentException for any
 * other number, such as 2.
 */
package com.ellevio.lib.dev.rfid.module.atx00s1.type;

/**
 * Target field of HST_QUERY_CFG.
 */
public enum HstQueryCfgTarget {
	A(0),
	B(1);

	private final int mValue;

	HstQueryCfgTarget(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	public static HstQueryCfgTarget valueOf(int value) {
		for (HstQueryCfgTarget item : values()) {
			if (item.mValue == value) {
				return item;
			}
		}
		throw new IllegalArgumentException("unknown HstQueryCfgTarget : " + value);
	}
}
