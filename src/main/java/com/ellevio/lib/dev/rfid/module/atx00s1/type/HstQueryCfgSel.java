/*
 * Maps the two-bit select field to named constants; valueOf searches by number and throws
 * IllegalArgumentException for any number outside 0-3.
 */
package com.ellevio.lib.dev.rfid.module.atx00s1.type;

/**
 * Select flag field of HST_QUERY_CFG (Gen2 Query Sel).
 */
public enum HstQueryCfgSel {
	All1(0),
	All2(1),
	NotSL(2),
	SL(3);

	private final int mValue;

	HstQueryCfgSel(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	public static HstQueryCfgSel valueOf(int value) {
		for (HstQueryCfgSel item : values()) {
			if (item.mValue == value) {
				return item;
			}
		}
		throw new IllegalArgumentException("unknown HstQueryCfgSel : " + value);
	}
}
