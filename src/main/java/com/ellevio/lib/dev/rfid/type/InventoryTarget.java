/*
 * Choice of inventoried flag to read: A, B, or AB for both.
 */
package com.ellevio.lib.dev.rfid.type;

public enum InventoryTarget {
	A,
	B,
	AB
}
