/*
 * Decodes an OEMCFG_READ body into an address and its value, both read little-endian through
 * BitConvert.
 */
package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import com.ellevio.lib.util.BitConvert;

import java.util.Locale;

/**
 * OEMCFG_READ body: OEM address (LE int), value (LE int).
 */
public class RfidPacketOemCfgRead {

	private final int mAddress;
	private final int mValue;

	public RfidPacketOemCfgRead(byte[] body) {
		mAddress = BitConvert.toInteger(body, 0);
		mValue = BitConvert.toInteger(body, 4);
	}

	public int getAddress() {
		return mAddress;
	}

	public int getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		// Prints the address with at least four hex digits and the value with eight, e.g. 0x0005,
		// 0x0000001F.
		return String.format(Locale.US, "0x%04X, 0x%08X", mAddress, mValue);
	}
}
