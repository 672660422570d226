/*
 * Byte codes for the preamble setting, None through SystemCharacterAndCountryCode as 0x00 to 0x02.
 * valueOf(byte) scans the constants and returns null when none matches.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum Preamble {
	None(0x00),
	SystemCharacter(0x01),
	SystemCharacterAndCountryCode(0x02);

	private final int mCode;

	Preamble(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static Preamble valueOf(byte code) {
		for (Preamble item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
