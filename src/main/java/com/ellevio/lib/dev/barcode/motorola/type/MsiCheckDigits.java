/*
 * One is coded 0x00 and Two is coded 0x01, so getCode() is not the digit count. valueOf(byte)
 * reverses the mapping or returns null.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum MsiCheckDigits {
	One(0x00),
	Two(0x01);

	private final int mCode;

	MsiCheckDigits(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static MsiCheckDigits valueOf(byte code) {
		for (MsiCheckDigits item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
