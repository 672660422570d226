/*
 * Names the two frame start characters; valueOf looks up a received character and throws
 * IllegalArgumentException for any other, whereas I900MAPropertyCode returns Unknown.
 */
package com.ellevio.lib.dev.rfid.module.i900ma.type;

/**
 * First character of a 900MA frame.
 */
public enum I900MAPacketType {
	Normal('>'),
	Extended('<');

	private final char mCode;

	I900MAPacketType(char code) {
		mCode = code;
	}

	public char getCode() {
		return mCode;
	}

	public static I900MAPacketType valueOf(char code) {
		for (I900MAPacketType item : values()) {
			if (item.mCode == code) {
				return item;
			}
		}
		throw new IllegalArgumentException("unknown I900MAPacketType : " + code);
	}
}
