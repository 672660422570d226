/*
 * Two MSI check-digit algorithms, coded 0x00 and 0x01. valueOf(byte) returns the first constant
 * whose code equals the unsigned byte, and null otherwise.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum MsiCheckDigitAlgorithm {
	Mod10Mod11(0x00),
	Mod10Mod10(0x01);

	private final int mCode;

	MsiCheckDigitAlgorithm(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static MsiCheckDigitAlgorithm valueOf(byte code) {
		for (MsiCheckDigitAlgorithm item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
