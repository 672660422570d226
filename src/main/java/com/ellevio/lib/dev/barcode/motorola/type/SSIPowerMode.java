/*
 * Power mode codes: Continuous is 0x00 and LowPower is 0x01. valueOf(byte) masks the byte to 0 to
 * 255 and returns null for any other code.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum SSIPowerMode {
	Continuous(0x00),
	LowPower(0x01);

	private final int mCode;

	SSIPowerMode(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static SSIPowerMode valueOf(byte code) {
		for (SSIPowerMode item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
