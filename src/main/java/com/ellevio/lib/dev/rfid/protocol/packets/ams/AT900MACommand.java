package com.ellevio.lib.dev.rfid.protocol.packets.ams;

/**
 * The last command the host gave the 900MA module; kept by the host only.
 */
public enum AT900MACommand {
	None,
	Stop,
	GetProperty,
	SetProperty,
	Inventory6bMulti,
	Inventory6bSingle,
	Inventory6cMulti,
	Inventory6cSingle,
	InventoryRailMulti,
	InventoryAnyMulti,
	InventoryAnyExSingle,
	ReadMemory6c,
	ReadMemory6b,
	WriteMemory,
	WriteMemory6b,
	Lock
}
