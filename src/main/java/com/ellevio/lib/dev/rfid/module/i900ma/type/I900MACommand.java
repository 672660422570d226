package com.ellevio.lib.dev.rfid.module.i900ma.type;

/**
 * Command character of a host frame; the tag commands share their letter with the ReaderState
 * the module reports for them. Stop is sent alone, without frame.
 */
public enum I900MACommand {
	Inventory6cMulti('F'),
	Inventory6cSingle('f'),
	Inventory6bMulti('G'),
	Inventory6bSingle('g'),
	InventoryRailMulti('R'),
	InventoryAnyMulti('A'),
	ReadMemory6c('r'),
	ReadMemory6b('q'),
	WriteMemory('w'),
	WriteMemory6b('v'),
	Lock('l'),
	Stop('s'),
	SetProperty('S'),
	GetProperty('Q');

	private final char mCode;

	I900MACommand(char code) {
		mCode = code;
	}

	public char getCode() {
		return mCode;
	}
}
