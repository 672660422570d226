package com.ellevio.lib.diagnostics;

import android.util.Log;

import java.util.Locale;

/**
 * SDK log front end over android.util.Log.
 */
public final class ATLog {

	private ATLog() {
	}

	public static void d(String tag, String fmt, Object... args) {
		Log.d(tag, format(fmt, args));
	}

	public static void i(String tag, String fmt, Object... args) {
		Log.i(tag, format(fmt, args));
	}

	public static void e(String tag, String fmt, Object... args) {
		Log.e(tag, format(fmt, args));
	}

	public static void e(String tag, Throwable t, String fmt, Object... args) {
		Log.e(tag, format(fmt, args), t);
	}

	/**
	 * Nothing is buffered, so there is nothing to flush.
	 */
	public static void shutdown() {
	}

	// Messages without arguments often carry raw device or user data, which may hold '%'.
	private static String format(String fmt, Object... args) {
		if (args == null || args.length == 0) {
			return fmt;
		}
		return String.format(Locale.US, fmt, args);
	}
}
