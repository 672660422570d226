/*
 * UPC composite modes Never, Always and Autodiscriminate, coded 0x00 to 0x02. valueOf(byte)
 * compares unsigned values, so (byte) 0xFF gives null rather than a match.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum UpcCompositeMode {
	Never(0x00),
	Always(0x01),
	Autodiscriminate(0x02);

	private final int mCode;

	UpcCompositeMode(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static UpcCompositeMode valueOf(byte code) {
		for (UpcCompositeMode item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
