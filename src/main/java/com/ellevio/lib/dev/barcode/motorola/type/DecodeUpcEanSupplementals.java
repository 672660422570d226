/*
 * Byte codes for the UPC/EAN supplemental setting. valueOf(byte) is a linear search over values();
 * it only overloads Enum.valueOf(String), which still resolves constants by name.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum DecodeUpcEanSupplementals {
	Ignore(0x00),
	Decode(0x01),
	Autodiscriminate(0x02);

	private final int mCode;

	DecodeUpcEanSupplementals(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static DecodeUpcEanSupplementals valueOf(byte code) {
		for (DecodeUpcEanSupplementals item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
