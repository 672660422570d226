package com.ellevio.lib.dev.event;

import com.ellevio.lib.dev.barcode.motorola.type.SSIBarcodeType;
import com.ellevio.lib.dev.barcode.motorola.type.SSIEventType;

/**
 * Packets of an SSI scan engine, as ProtocolMotorola receives them.
 */
public interface ScanSSIEventListener {

	void onScannerEvent(SSIEventType event);

	/** mode is the code-ID character sent before the data */
	void onDecodeEvent(SSIBarcodeType type, char mode, String data);
}
