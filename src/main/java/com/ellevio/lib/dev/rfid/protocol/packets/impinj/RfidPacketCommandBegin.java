/*
 * Decodes a COMMAND_BEGIN body into the command it opens, the module time and the header flags.
 * The body must hold at least 8 bytes.
 */
package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.util.BitConvert;

import java.util.Locale;

/**
 * COMMAND_BEGIN body: command code (LE int), module time in ms (LE int).
 */
public class RfidPacketCommandBegin {

	private final byte mFlags;
	private final MacCommand mCommand;
	private final int mTime;

	public RfidPacketCommandBegin(byte flags, byte[] body) {
		mFlags = flags;
		// An unrecognized code becomes CMD_NONE through MacCommand.valueOf instead of throwing.
		mCommand = MacCommand.valueOf(BitConvert.toInteger(body, 0));
		mTime = BitConvert.toInteger(body, 4);
	}

	public MacCommand getCommand() {
		return mCommand;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%s, %d, 0x%02X", mCommand, mTime, mFlags);
	}
}
