/*
 * The states that scanner parameter classes report through BarcodeEventListener.onStateChanged;
 * ATScanSE955Parameter sends all four.
 */
package com.ellevio.lib.dev.barcode.type;

public enum EventType {
	SystemPowerUp,
	SystemPowerDown,
	DeviceConnect,
	DeviceDisconnect
}
