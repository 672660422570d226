package com.ellevio.lib.dev.barcode.motorola.type;

/**
 * Beep code leading a PARAM_SEND: 0xFF leaves the beeper silent.
 */
public enum SSIBeepCodeType {
	NoChange(0xFF);

	private final int mCode;

	SSIBeepCodeType(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static SSIBeepCodeType valueOf(byte code) {
		for (SSIBeepCodeType item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
