/*
 * Connection stages of a reader: Disconnected, Connecting and Connected.
 */
package com.ellevio.lib.dev.rfid.type;

public enum ConnectionState {
	Disconnected,
	Connecting,
	Connected
}
