package com.ellevio.lib.dev.rfid;

/**
 * Process-wide settings of the RFID layer.
 */
public class GlobalData {

	/** Log level (0: none, 1: info, 2: module, 3: protocol, 4: raw data) */
	private static final int LOG_LEVEL = 1;

	/** Whether protocols use the JSerialPort itself rather than the device's streams */
	private static volatile boolean smUseJSerial = true;

	public static boolean isLog(int level) {
		return LOG_LEVEL >= level;
	}

	public static boolean getUseJSerial() {
		return smUseJSerial;
	}

	public static void setUseJSerial(boolean use) {
		smUseJSerial = use;
	}
}
