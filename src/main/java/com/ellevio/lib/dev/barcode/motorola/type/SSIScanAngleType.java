package com.ellevio.lib.dev.barcode.motorola.type;

/**
 * Scan angle as toBytes() and toInt() send it; SSIParamValueList codes it per engine in toBytes(int).
 */
public enum SSIScanAngleType {
	Narrow(0x00),
	Medium(0x01),
	Wide(0x02);

	private final int mCode;

	SSIScanAngleType(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static SSIScanAngleType valueOf(byte code) {
		for (SSIScanAngleType item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
