/*
 * Receives the connection states a device reports as it connects and disconnects.
 */
package com.ellevio.lib.dev.rfid.device.event;

import com.ellevio.lib.dev.rfid.type.ConnectionState;

public interface IConnectionStateListener {

	void onStateChanged(ConnectionState state);
}
