package com.ellevio.lib.dev.rfid.type;

/**
 * Mask matching of the 900MA module, by its wire character.
 */
public enum MaskMatchingType {
	Match('0');

	private final char mCode;

	MaskMatchingType(char code) {
		mCode = code;
	}

	public char getCode() {
		return mCode;
	}

	public static MaskMatchingType valueOf(char code) {
		for (MaskMatchingType item : values()) {
			if (item.mCode == code) {
				return item;
			}
		}
		throw new IllegalArgumentException("unknown MaskMatchingType : " + code);
	}
}
