package com.ellevio.lib.util;

import java.util.Locale;

public final class HexUtil {

	private HexUtil() {
	}

	/**
	 * Hex dump for logs, e.g. "0A 1B FF".
	 */
	public static String dump(byte[] b) {
		return dump(b, 0, b.length);
	}

	public static String dump(byte[] b, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			if (i > offset) {
				sb.append(' ');
			}
			sb.append(String.format(Locale.US, "%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Parses hex text ("" gives an empty array); throws IllegalArgumentException on bad hex.
	 */
	public static byte[] toBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length : " + hex);
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) ((digit(hex.charAt(i * 2)) << 4) | digit(hex.charAt(i * 2 + 1)));
		}
		return result;
	}

	/**
	 * Hex text of the first length bytes.
	 */
	public static String toHexString(byte[] b, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(String.format(Locale.US, "%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Parses up to 8 hex digits as the bits of an int, so "FFFFFFFF" gives -1.
	 */
	public static int toInteger(String hex) {
		return (int) Long.parseLong(hex, 16);
	}

	/**
	 * Reads the big-endian 16-bit word at byteOffset (2 hex characters a byte), as 0..65535.
	 */
	public static int toShort(String hex, int byteOffset) {
		return Integer.parseInt(hex.substring(byteOffset * 2, byteOffset * 2 + 4), 16);
	}

	private static int digit(char c) {
		int value = Character.digit(c, 16);
		if (value < 0) {
			throw new IllegalArgumentException("invalid hex digit : " + c);
		}
		return value;
	}
}
