/*
 * Maps the Gen2 memory banks to their codes 0 to 3.
 */
package com.ellevio.lib.dev.rfid.type;

/**
 * Gen2 memory banks.
 */
public enum BankType {
	Reserved(0),
	EPC(1),
	TID(2),
	User(3);

	private final int mValue;

	BankType(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	public static BankType valueOf(int value) {
		for (BankType item : values()) {
			if (item.mValue == value) {
				return item;
			}
		}
		// Any other code throws IllegalArgumentException rather than returning null.
		throw new IllegalArgumentException("unknown BankType : " + value);
	}
}
