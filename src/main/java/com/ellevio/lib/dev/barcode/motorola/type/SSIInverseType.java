/*
 * Codes for the Regular, Inverse and Autodetect settings, 0x00 to 0x02. valueOf(byte) looks the
 * code up linearly and yields null when nothing matches.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum SSIInverseType {
	Regular(0x00),
	Inverse(0x01),
	Autodetect(0x02);

	private final int mCode;

	SSIInverseType(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static SSIInverseType valueOf(byte code) {
		for (SSIInverseType item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
