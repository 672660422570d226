package com.ellevio.lib.dev.barcode.except;

import com.ellevio.lib.system.device.type.BarcodeModuleType;

/**
 * The SDK has no scanner for this module type.
 */
public class InvalidScannerTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidScannerTypeException(BarcodeModuleType type) {
		super("not supported scanner type : " + type);
	}
}
