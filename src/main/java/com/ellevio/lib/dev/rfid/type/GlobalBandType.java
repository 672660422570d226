/*
 * Maps each band to its stored code, numbered 0 to 27 without gaps.
 */
package com.ellevio.lib.dev.rfid.type;

/**
 * Frequency bands; the value is the code kept in the module's band setting.
 */
public enum GlobalBandType {
	Unknown(0),
	Korea(1),
	Europe(2),
	NorthAmerica(3),
	China(4),
	Taiwan(5),
	Brazil(6),
	Malaysia(7),
	Hongkong(8),
	Japan1W(9),
	Japan250mW(10),
	India(11),
	Indonesia(12),
	Japan125mW(13),
	Israel(14),
	Australia(15),
	Newzealand(16),
	Philippines(17),
	Singapore(18),
	Thailand(19),
	Uruguay(20),
	Vietnam(21),
	SouthAfrica(22),
	Morocco(23),
	Europe_B1(24),
	Europe_B2(25),
	Europe_B3(26),
	Peru(27);

	private final int mValue;

	GlobalBandType(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * Does a linear search over all bands.
	 */
	public static GlobalBandType valueOf(int value) {
		for (GlobalBandType item : values()) {
			if (item.mValue == value) {
				return item;
			}
		}
		// A code outside 0 to 27 throws IllegalArgumentException instead of giving Unknown, so a
		// stored value that is out of range has to be caught by the caller.
		throw new IllegalArgumentException("unknown GlobalBandType : " + value);
	}
}
