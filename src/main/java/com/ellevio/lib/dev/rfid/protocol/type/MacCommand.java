package com.ellevio.lib.dev.rfid.protocol.type;

/**
 * Commands written to HST_CMD. CMD_NONE marks "no command" on the host and is never sent.
 */
public enum MacCommand {
	CMD_NONE(0x00),
	CMD_CLRERR(0x01),
	CMD_UPDATELINKPROFILE(0x02),
	CMD_WROEM(0x03),
	CMD_RDOEM(0x04),
	CMD_18K6CINV(0x10),
	CMD_18K6CREAD(0x11),
	CMD_18K6CWRITE(0x12),
	CMD_18K6CLOCK(0x13),
	CMD_18K6CKILL(0x14),
	CMD_18K6CBLOCKWRITE(0x15),
	CMD_18K6CBLOCKERASE(0x16);

	private final int mValue;

	MacCommand(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * The command with this code; CMD_NONE for any other code.
	 */
	public static MacCommand valueOf(int value) {
		for (MacCommand item : values()) {
			if (item.mValue == value) {
				return item;
			}
		}
		return CMD_NONE;
	}
}
