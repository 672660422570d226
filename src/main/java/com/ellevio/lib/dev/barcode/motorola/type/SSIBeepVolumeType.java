/*
 * Beep volume codes put High at 0x00 here but at 0x01 in SSIBeepToneType, so the codes of the two
 * enums are not interchangeable.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum SSIBeepVolumeType {
	High(0x00),
	Medium(0x01),
	Low(0x02);

	private final int mCode;

	SSIBeepVolumeType(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static SSIBeepVolumeType valueOf(byte code) {
		for (SSIBeepVolumeType item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
