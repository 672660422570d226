/*
 * Enumerates the barcode module kinds by constant name; None is declared first, so its ordinal is
 * 0.
 */
package com.ellevio.lib.system.device.type;

public enum BarcodeModuleType {
	None,
	AT2D4710M_1,
	AT2D5X80I_1,
	AT1D955M_1,
	AT2DMDI3x00
}
