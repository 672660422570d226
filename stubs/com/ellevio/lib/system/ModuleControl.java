/*
 * Stand-in for the handheld's module power switches (GPIO pins). There are no such pins here:
 * each switch is only logged.
 */
package com.ellevio.lib.system;

import com.ellevio.lib.diagnostics.ATLog;

public class ModuleControl {

	private static final String TAG = ModuleControl.class.getSimpleName();

	public static void powerRfidModule(boolean on) {
		ATLog.i(TAG, "INFO. powerRfidModule(%s)", on);
	}

	public static void powerRfidDevice(boolean on) {
		ATLog.i(TAG, "INFO. powerRfidDevice(%s)", on);
	}

	public static void power1dBarcodeDevice(boolean on) {
		ATLog.i(TAG, "INFO. power1dBarcodeDevice(%s)", on);
	}
}
