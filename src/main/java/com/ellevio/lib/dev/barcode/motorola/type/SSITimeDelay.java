package com.ellevio.lib.dev.barcode.motorola.type;

/**
 * Time delay to low power mode.
 */
public enum SSITimeDelay {
	Sec1(0x11),
	Sec5(0x15),
	Min1(0x21),
	Min5(0x25);

	private final int mCode;

	SSITimeDelay(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static SSITimeDelay valueOf(byte code) {
		for (SSITimeDelay item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
