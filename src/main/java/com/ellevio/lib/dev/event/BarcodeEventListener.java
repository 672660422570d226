/*
 * Receives decodes and state changes from scanner parameter classes such as ATScanSE955Parameter.
 */
package com.ellevio.lib.dev.event;

import com.ellevio.lib.dev.barcode.type.BarcodeType;
import com.ellevio.lib.dev.barcode.type.EventType;

public interface BarcodeEventListener {

	void onDecodeEvent(BarcodeType type, String data);

	void onStateChanged(EventType type);
}
