/*
 * Packs and unpacks 16- and 32-bit values one byte at a time, lowest byte first. The only bounds
 * checks are Java's own array index checks.
 */
package com.ellevio.lib.util;

/**
 * Fixed-width integers to and from bytes, little-endian (the byte order of the module's register
 * frames).
 */
public final class BitConvert {

	private BitConvert() {
	}

	public static void fromShort(short v, byte[] buf, int off) {
		buf[off] = (byte) v;
		buf[off + 1] = (byte) (v >> 8);
	}

	public static void fromInteger(int v, byte[] buf, int off) {
		buf[off] = (byte) v;
		buf[off + 1] = (byte) (v >> 8);
		buf[off + 2] = (byte) (v >> 16);
		buf[off + 3] = (byte) (v >> 24);
	}

	public static short toShort(byte[] buf, int off) {
		// Masking each byte with 0xFF stops sign extension. Bytes FF 7F give 0x7FFF = 32767, and
		// bytes 00 80 give the short -32768.
		return (short) ((buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8));
	}

	public static int toInteger(byte[] buf, int off) {
		return (buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8) | ((buf[off + 2] & 0xFF) << 16)
				| ((buf[off + 3] & 0xFF) << 24);
	}
}
