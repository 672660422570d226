/*
 * Callback pair for reporting whether a reader connection succeeded or failed.
 */
package com.drabevex.android.rfid;

public interface ReaderConnectionListener {
	public void onConnectionSuccess();
	public void onConenctionFailed();
}
