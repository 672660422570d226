package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import com.ellevio.lib.util.BitConvert;

import java.util.Locale;

/**
 * COMMAND_END body: module time in ms (LE int), status (LE int, 0 when the command succeeded).
 */
public class RfidPacketCommandEnd {

	private final int mTime;
	private final int mStatus;

	public RfidPacketCommandEnd(byte[] body) {
		mTime = BitConvert.toInteger(body, 0);
		mStatus = BitConvert.toInteger(body, 4);
	}

	public int getTime() {
		return mTime;
	}

	public int getStatus() {
		return mStatus;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%d, 0x%08X", mTime, mStatus);
	}
}
