/*
 * Maps the two-bit session field to S0-S3 by number; valueOf does a linear search and rejects any
 * other number with IllegalArgumentException.
 */
package com.ellevio.lib.dev.rfid.module.atx00s1.type;

/**
 * Session field of HST_QUERY_CFG.
 */
public enum HstQueryCfgSession {
	S0(0),
	S1(1),
	S2(2),
	S3(3);

	private final int mValue;

	HstQueryCfgSession(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	public static HstQueryCfgSession valueOf(int value) {
		for (HstQueryCfgSession item : values()) {
			if (item.mValue == value) {
				return item;
			}
		}
		throw new IllegalArgumentException("unknown HstQueryCfgSession : " + value);
	}
}
