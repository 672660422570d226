/*
 * Wraps one barcode engine, chosen in the constructor by module type, and passes each call
 * straight through to it. The engine reports to a fixed forwarder, not to the app's listener. The
 * forwarder posts each event to the main thread, and reads whichever listener is set when that
 * post runs; an event that arrives while no listener is set is dropped.
 */
package com.ellevio.lib.dev;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ellevio.lib.dev.barcode.except.InvalidScannerTypeException;
import com.ellevio.lib.dev.barcode.params.ATScanSE4710Parameter;
import com.ellevio.lib.dev.barcode.params.ATScanSE955Parameter;
import com.ellevio.lib.dev.barcode.type.BarcodeType;
import com.ellevio.lib.dev.barcode.type.EventType;
import com.ellevio.lib.dev.event.BarcodeEventListener;
import com.ellevio.lib.system.device.type.BarcodeModuleType;

/**
 * The barcode scanner of one module type. Its events reach the listener on the main thread.
 */
public class ATScanner {

	/**
	 * Bound to the main looper, so listener callbacks always run on the UI thread, whatever thread
	 * the engine reports from.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private volatile BarcodeEventListener mListener = null;

	// The engine reports from the start, before the app sets its listener.
	private final BarcodeEventListener mForwarder = new BarcodeEventListener() {

		@Override
		public void onDecodeEvent(final BarcodeType type, final String data) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The listener is read when the post runs, not when the event was posted. An
					// event posted before setEventListener still reaches a listener that was set
					// before the post ran.
					BarcodeEventListener listener = mListener;
					if (listener != null) {
						listener.onDecodeEvent(type, data);
					}
				}
			});
		}

		@Override
		public void onStateChanged(final EventType type) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					BarcodeEventListener listener = mListener;
					if (listener != null) {
						listener.onStateChanged(type);
					}
				}
			});
		}
	};

	private final ATScanParameter mScanner;

	public ATScanner(BarcodeModuleType type) throws InvalidScannerTypeException {
		this(type, null);
	}

	/** With a context, the AT2D4710M_1 may decode in software (ATScanManager.mSWDecoder) */
	public ATScanner(BarcodeModuleType type, Context context) throws InvalidScannerTypeException {
		// Any module type other than these two throws, so mScanner is never null after
		// construction.
		if (type == BarcodeModuleType.AT2D4710M_1) {
			mScanner = context == null ? new ATScanSE4710Parameter(mForwarder)
					: new ATScanSE4710Parameter(mForwarder, context);
		} else if (type == BarcodeModuleType.AT1D955M_1) {
			mScanner = new ATScanSE955Parameter(mForwarder);
		} else {
			throw new InvalidScannerTypeException(type);
		}
	}

	public void setEventListener(BarcodeEventListener listener) {
		mListener = listener;
	}

	public boolean connect() {
		return mScanner.connect();
	}

	public void destroy() {
		mScanner.destroy();
	}

	public boolean wakeUp() {
		return mScanner.wakeUp();
	}

	public boolean sleep() {
		return mScanner.sleep();
	}

	public boolean startDecode() {
		return mScanner.startDecode();
	}

	public void stopDecode() {
		mScanner.stopDecode();
	}

	public boolean isDecoding() {
		return mScanner.isDecoding();
	}
}
