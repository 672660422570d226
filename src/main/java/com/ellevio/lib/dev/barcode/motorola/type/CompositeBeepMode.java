/*
 * Ties each composite beep mode to its byte code. valueOf(byte) compares the unsigned byte, so
 * 0x02 gives Label and 0x03 gives null.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum CompositeBeepMode {
	Single(0x00),
	Type(0x01),
	Label(0x02);

	private final int mCode;

	CompositeBeepMode(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static CompositeBeepMode valueOf(byte code) {
		for (CompositeBeepMode item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
