/*
 * Byte codes for the I2of5 check-digit choice. valueOf(byte) masks the byte with 0xFF, turning a
 * signed byte into 0 to 255 before it compares.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum I2of5CheckDigitVerification {
	Disable(0x00),
	USS(0x01),
	OPCC(0x02);

	private final int mCode;

	I2of5CheckDigitVerification(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static I2of5CheckDigitVerification valueOf(byte code) {
		for (I2of5CheckDigitVerification item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
