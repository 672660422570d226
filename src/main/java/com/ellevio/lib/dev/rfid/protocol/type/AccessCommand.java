package com.ellevio.lib.dev.rfid.protocol.type;

/**
 * Tag access reported in a TAG_ACCESS packet, by its EPC Gen2 command code.
 */
public enum AccessCommand {
	UNKNOWN(0x00),
	READ(0xC2),
	WRITE(0xC3),
	KILL(0xC4),
	LOCK(0xC5),
	BLOCKWRITE(0xC7),
	BLOCKERASE(0xC8);

	private final int mValue;

	AccessCommand(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * The access with this code; UNKNOWN for any other code.
	 */
	public static AccessCommand valueOf(int value) {
		for (AccessCommand item : values()) {
			if (item.mValue == value) {
				return item;
			}
		}
		return UNKNOWN;
	}
}
