package com.ellevio.lib.dev.barcode.motorola.type;

/**
 * Event code of an SSI EVENT packet.
 */
public enum SSIEventType {
	Unknown(0xFF),
	SystemPowerUp(0x03);

	private final int mCode;

	SSIEventType(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** Unknown for a code that names no constant */
	public static SSIEventType valueOf(byte code) {
		for (SSIEventType item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return Unknown;
	}
}
