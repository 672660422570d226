/*
 * Codes for the code-ID character setting: 0x00 for None, and 0x01 and 0x02 for the two character
 * kinds. valueOf(byte) maps a code back and returns null for other bytes.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum TransmitCodeIdCharacter {
	None(0x00),
	SymbolCodeIdCharacter(0x01),
	AimCodeIdCharacter(0x02);

	private final int mCode;

	TransmitCodeIdCharacter(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static TransmitCodeIdCharacter valueOf(byte code) {
		for (TransmitCodeIdCharacter item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
