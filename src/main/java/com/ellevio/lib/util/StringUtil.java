/*
 * Small string helpers for log output, null handling and padding.
 */
package com.ellevio.lib.util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Printable list for logs, e.g. "1, 2, 3".
	 */
	public static String getIntArray(int[] a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(a[i]);
		}
		return sb.toString();
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Appends pad until the length reaches totalLength. For example, ("AB", 4, '0') gives "AB00".
	 * A longer input comes back unchanged and is never cut.
	 */
	public static String padRight(String s, int totalLength, char pad) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < totalLength) {
			sb.append(pad);
		}
		return sb.toString();
	}

	/**
	 * Substitutes ifNull only for null, not for an empty string.
	 */
	public static String toString(String s, String ifNull) {
		return s == null ? ifNull : s;
	}
}
