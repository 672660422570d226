/*
 * Offers an uninterruptible-style sleep, one process-wide partial wake lock, and the app's display
 * label.
 */
package com.ellevio.lib.util;

import android.content.Context;
import android.os.PowerManager;

public final class SysUtil {

	/** One wake lock for the whole process */
	private static PowerManager.WakeLock smWakeLock = null;

	private SysUtil() {
	}

	/**
	 * Sleeps; an interrupt only ends the pause early.
	 */
	public static void sleep(long ms) {
		try {
			// The interrupt flag is swallowed and not restored, so callers cannot see that an
			// interrupt happened.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static synchronized void wakeLock(Context ctx, String tag) {
		if (smWakeLock == null) {
			PowerManager pm = (PowerManager) ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			smWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
			// Not reference counted, so any number of wakeLock calls needs only one wakeUnlock to
			// release the lock.
			smWakeLock.setReferenceCounted(false);
		}
		smWakeLock.acquire();
	}

	public static synchronized void wakeUnlock() {
		// The isHeld check makes an unlock with no lock, or a second unlock, do nothing.
		if (smWakeLock != null && smWakeLock.isHeld()) {
			smWakeLock.release();
		}
	}

	public static String getAppName(Context ctx) {
		return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
	}
}
