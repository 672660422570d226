package com.ellevio.lib.system.device;

import android.os.Build;

import com.ellevio.lib.system.device.type.ATDeviceType;

import java.util.Locale;

public class ATDeviceManager {

	/**
	 * Maps the device model (e.g. "AT911N" or "AT911N-HILTI-EU") to its type, Unknown for any
	 * other hardware.
	 */
	public static ATDeviceType getDeviceType() {
		String model = String.valueOf(Build.MODEL).toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "_");
		for (ATDeviceType type : ATDeviceType.values()) {
			if (type.name().equals(model)) {
				return type;
			}
		}
		return ATDeviceType.Unknown;
	}
}
