/*
 * Codes four linear security levels as 0x01 to 0x04, each equal to its level number. A byte of
 * 0x00, or of any value above 0x04, maps to null.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum LinearCodeTypeSecurityLevel {
	Level1(0x01),
	Level2(0x02),
	Level3(0x03),
	Level4(0x04);

	private final int mCode;

	LinearCodeTypeSecurityLevel(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static LinearCodeTypeSecurityLevel valueOf(byte code) {
		for (LinearCodeTypeSecurityLevel item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
