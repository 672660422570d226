package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import com.ellevio.lib.util.BitConvert;

/**
 * Header of a module packet, 8 bytes: version (1), flags, type (LE short), body length in 32-bit
 * words (LE short), two reserved bytes.
 */
public class PacketChecker {

	private static final byte PACKET_VERSION = 0x01;

	/**
	 * The body length in 32-bit words; negative when the header is not a packet header.
	 */
	public short checkHeader(byte[] header) {
		if (header[0] != PACKET_VERSION) {
			return -1;
		}
		return BitConvert.toShort(header, 4);
	}

	/**
	 * Where the header starts within the 8 bytes read: the first version byte, 0 when there is
	 * none.
	 */
	public int checkFirstHeader(byte[] header) {
		for (int index = 0; index < header.length; index++) {
			if (header[index] == PACKET_VERSION) {
				return index;
			}
		}
		return 0;
	}
}
