/*
 * Beep tone codes: Medium is 0x00, High is 0x01 and Low is 0x02. valueOf(byte) reverses getCode()
 * and returns null for any other byte.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum SSIBeepToneType {
	Medium(0x00),
	High(0x01),
	Low(0x02);

	private final int mCode;

	SSIBeepToneType(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static SSIBeepToneType valueOf(byte code) {
		for (SSIBeepToneType item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
