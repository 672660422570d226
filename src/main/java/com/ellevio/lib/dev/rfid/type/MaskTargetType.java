package com.ellevio.lib.dev.rfid.type;

/**
 * Gen2 Select targets; the codes 5 to 7 are reserved and give null.
 */
public enum MaskTargetType {
	S0(0),
	S1(1),
	S2(2),
	S3(3),
	SL(4);

	private final int mValue;

	MaskTargetType(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	public static MaskTargetType valueOf(int value) {
		for (MaskTargetType item : values()) {
			if (item.mValue == value) {
				return item;
			}
		}
		return null;
	}
}
