/*
 * Maps each Code 11 check-digit setting to its one-byte code, 0x00 to 0x02. valueOf(byte) masks
 * the byte with 0xFF and scans values() for a matching code.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum Code11CheckDigitVerification {
	Disable(0x00),
	OneCheckDigit(0x01),
	TwoCheckDigits(0x02);

	private final int mCode;

	Code11CheckDigitVerification(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static Code11CheckDigitVerification valueOf(byte code) {
		for (Code11CheckDigitVerification item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
