/*
 * Names the operation the reader is carrying out, from idle Stop through inventory, memory access,
 * lock, kill and block commands.
 */
package com.ellevio.lib.dev.rfid.type;

public enum ActionState {
	Stop,
	Unknown,
	Inventory6bSingle,
	Inventory6bMulti,
	Inventory6cSingle,
	Inventory6cMulti,
	Inventory6cSelect,
	InventoryAnyMulti,
	InventoryAnyExSingle,
	InventoryRailMulti,
	ReadMemory6b,
	ReadMemory6c,
	ReadMemoryRail,
	WriteMemory6b,
	WriteMemory6c,
	Lock,
	Kill,
	BlockErase,
	BlockWrite
}
