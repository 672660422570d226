package com.ellevio.lib.dev.rfid.type;

/**
 * Inventory algorithms as numbered by the module; other numbers give null.
 */
public enum SingulationAlgorithm {
	FIXEDQ(0),
	DYNAMICQ(1);

	private final int mValue;

	SingulationAlgorithm(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	public static SingulationAlgorithm valueOf(int value) {
		for (SingulationAlgorithm item : values()) {
			if (item.mValue == value) {
				return item;
			}
		}
		return null;
	}
}
