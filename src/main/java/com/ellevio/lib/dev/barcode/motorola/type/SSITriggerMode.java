/*
 * The trigger mode codes 0x00, 0x02, 0x04 and 0x08 are not contiguous, so valueOf((byte) 0x01) or
 * valueOf((byte) 0x03) returns null rather than a neighbour.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum SSITriggerMode {
	Level(0x00),
	Pulse(0x02),
	Continuous(0x04),
	Host(0x08);

	private final int mCode;

	SSITriggerMode(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static SSITriggerMode valueOf(byte code) {
		for (SSITriggerMode item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
