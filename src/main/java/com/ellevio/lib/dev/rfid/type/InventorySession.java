/*
 * Gen2 inventory sessions S0 to S3 with their numeric codes.
 */
package com.ellevio.lib.dev.rfid.type;

public enum InventorySession {
	S0(0),
	S1(1),
	S2(2),
	S3(3);

	private final int mValue;

	InventorySession(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	public static InventorySession valueOf(int value) {
		for (InventorySession item : values()) {
			if (item.mValue == value) {
				return item;
			}
		}
		// Any code outside 0 to 3 throws IllegalArgumentException.
		throw new IllegalArgumentException("unknown InventorySession : " + value);
	}
}
