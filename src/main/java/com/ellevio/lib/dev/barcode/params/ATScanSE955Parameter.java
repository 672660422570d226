/*
 * Adapts the SE955 module to ATScanParameter. It creates a ModuleSE955 with itself as the module's
 * SSI listener, forwards the decode and power commands to the module, and turns module events and
 * decodes into BarcodeEventListener calls. connect() checks availability, powers the module on and
 * connects, undoing both on failure. DeviceConnect is reported only after a successful connect.
 */
package com.ellevio.lib.dev.barcode.params;

import com.ellevio.lib.dev.ATScanParameter;
import com.ellevio.lib.dev.barcode.ModuleSE955;
import com.ellevio.lib.dev.barcode.motorola.type.SSIBarcodeType;
import com.ellevio.lib.dev.barcode.motorola.type.SSIEventType;
import com.ellevio.lib.dev.barcode.type.BarcodeType;
import com.ellevio.lib.dev.barcode.type.EventType;
import com.ellevio.lib.dev.event.BarcodeEventListener;
import com.ellevio.lib.dev.event.ScanSSIEventListener;
import com.ellevio.lib.diagnostics.ATLog;

/**
 * SE955 laser engine, as ATScanner drives it.
 */
public class ATScanSE955Parameter extends ATScanParameter implements ScanSSIEventListener {

	private static final String NO_READ = "NR";

	private final ModuleSE955 device;

	public ATScanSE955Parameter(BarcodeEventListener listener) {
		super(listener);

		TAG = ATScanSE955Parameter.class.getSimpleName();

		device = new ModuleSE955(this);
	}

	@Override
	protected boolean connect() {
		// An already connected device returns true without reporting DeviceConnect again.
		if (device.isConnected()) {
			return true;
		}
		if (!device.isAvailable()) {
			ATLog.e(TAG, "ERROR. another barcode app is running.");
			return false;
		}
		device.powerOn();
		if (!device.connect()) {
			ATLog.e(TAG, "ERROR. Failed to connect device");
			// On failure the module is powered off and DeviceDisconnect is still reported, even
			// though DeviceConnect was never sent.
			disconnect();
			return false;
		}
		this.listener.onStateChanged(EventType.DeviceConnect);
		return true;
	}

	protected void disconnect() {
		device.disconnect();
		device.powerOff();
		this.listener.onStateChanged(EventType.DeviceDisconnect);
	}

	@Override
	protected void destroy() {
		// Disconnects only when connected, but reports SystemPowerDown in every case.
		if (device.isConnected()) {
			disconnect();
		}
		this.listener.onStateChanged(EventType.SystemPowerDown);
	}

	@Override
	protected boolean startDecode() {
		return device.startDecode();
	}

	@Override
	protected void stopDecode() {
		device.stopDecode();
	}

	@Override
	protected boolean isDecoding() {
		return device.isDecode();
	}

	@Override
	public boolean wakeUp() {
		return device.wakeUp();
	}

	@Override
	public boolean sleep() {
		return device.sleep();
	}

	@Override
	public void onScannerEvent(SSIEventType event) {
		ATLog.i(TAG, "EVENT. onScannerEvent(%s)", event);
		// Other events, Unknown included, are only logged.
		if (event == SSIEventType.SystemPowerUp) {
			this.listener.onStateChanged(EventType.SystemPowerUp);
		}
	}

	/** The engine's no-read message is a Code 39 "NR" with the code-ID 'B' */
	@Override
	public void onDecodeEvent(SSIBarcodeType type, char mode, String data) {
		// Any other decode passes the engine's data through, with the BarcodeType mapped from the
		// code type.
		if (type == SSIBarcodeType.Code39 && mode == 'B' && data.equals(NO_READ)) {
			this.listener.onDecodeEvent(BarcodeType.NoRead, "");
		} else {
			this.listener.onDecodeEvent(type.getBarcodeType(), data);
		}
	}
}
