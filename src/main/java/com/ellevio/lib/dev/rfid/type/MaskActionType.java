/*
 * Maps the eight Select actions to codes 0 to 7.
 */
package com.ellevio.lib.dev.rfid.type;

/**
 * Gen2 Select actions (matching_non-matching tags).
 */
public enum MaskActionType {
	Assert_Deassert(0),
	Assert_Nothing(1),
	Nothing_Deassert(2),
	Negate_Nothing(3),
	Deassert_Assert(4),
	Deassert_Nothing(5),
	Nothing_Assert(6),
	Nothing_Negate(7);

	private final int mValue;

	MaskActionType(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	public static MaskActionType valueOf(int value) {
		for (MaskActionType item : values()) {
			if (item.mValue == value) {
				return item;
			}
		}
		// Codes outside 0 to 7 throw IllegalArgumentException, unlike MaskTargetType, which
		// returns null for its unused codes.
		throw new IllegalArgumentException("unknown MaskActionType : " + value);
	}
}
