package com.ellevio.lib.dev.rfid.module.i900ma.type;

/**
 * Result codes of the module's Result frames; tag errors are the Gen2 error code plus 0x10.
 */
public enum I900MAResultCode {
	Success(0x00),
	Timeout(0x01),
	OtherError(0x10),
	MemoryOverrun(0x13),
	MemoryLocked(0x14),
	InsufficientPower(0x1B),
	NonSpecificError(0x1F),
	Undefined(0xFF);

	private final int mValue;

	I900MAResultCode(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * Undefined for a value that names no result.
	 */
	public static I900MAResultCode valueOf(int value) {
		for (I900MAResultCode item : values()) {
			if (item.mValue == value) {
				return item;
			}
		}
		return Undefined;
	}
}
