package com.ellevio.lib.dev.rfid.module.i900ma.type;

/**
 * Frequency regions of the module, by the number of its GlobalBand property.
 */
public enum I900MARegionType {
	Korea(0),
	USA(1),
	Euro(2),
	Japan(3),
	China(4),
	Tiwan(5),
	Brazil(6),
	Malaysiz(7),
	Asia(8),
	India(9),
	Indonesia(10);

	private final int mValue;

	I900MARegionType(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	public static I900MARegionType valueOf(int value) {
		for (I900MARegionType item : values()) {
			if (item.mValue == value) {
				return item;
			}
		}
		throw new IllegalArgumentException("unknown I900MARegionType : " + value);
	}
}
