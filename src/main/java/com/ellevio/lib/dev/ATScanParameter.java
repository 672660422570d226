package com.ellevio.lib.dev;

import android.content.Context;

import com.ellevio.lib.dev.event.BarcodeEventListener;

/**
 * A barcode engine as ATScanner drives it. Events go to the listener given at construction.
 */
public abstract class ATScanParameter {

	protected String TAG = ATScanParameter.class.getSimpleName();

	protected BarcodeEventListener listener;

	protected ATScanParameter(BarcodeEventListener listener) {
		this.listener = listener;
	}

	protected ATScanParameter(BarcodeEventListener listener, Context context) {
		this(listener);
	}

	/** True when the scanner is to decode in software (the camera) rather than in its engine */
	protected boolean isSupportSWDecoder() {
		return ATScanManager.mSWDecoder;
	}

	protected abstract boolean connect();

	protected abstract void destroy();

	protected abstract boolean startDecode();

	protected abstract void stopDecode();

	protected abstract boolean isDecoding();

	public abstract boolean wakeUp();

	public abstract boolean sleep();
}
