package com.ellevio.lib.dev.rfid.type;

/**
 * Operation states the 900MA module reports in its Action notifications, by their wire character.
 */
public enum ReaderState {
	Unknown('?'),
	Stop('s'),
	Inventory6bSingle('g'),
	Inventory6bMulti('G'),
	Inventory6cSingle('f'),
	Inventory6cMulti('F'),
	Inventory6cSelect('h'),
	InventoryAnyMulti('A'),
	InventoryRailMulti('R'),
	ReadMemory6b('q'),
	ReadMemory6c('r'),
	WriteMemory('w'),
	Lock('l'),
	Kill('k'),
	BlockErase('e'),
	BlockWrite('W');

	private final char mCode;

	ReaderState(char code) {
		mCode = code;
	}

	public char getCode() {
		return mCode;
	}

	/**
	 * Unknown for a character that names no state.
	 */
	public static ReaderState valueOf(char code) {
		for (ReaderState item : values()) {
			if (item.mCode == code) {
				return item;
			}
		}
		return Unknown;
	}
}
