/*
 * UPC/EAN security levels coded 0x00 to 0x03, like SecurityLevel but as a separate type.
 * valueOf(byte) returns null for any code outside that range.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum UpcEanSecurityLevel {
	Level0(0x00),
	Level1(0x01),
	Level2(0x02),
	Level3(0x03);

	private final int mCode;

	UpcEanSecurityLevel(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static UpcEanSecurityLevel valueOf(byte code) {
		for (UpcEanSecurityLevel item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
