// Stands in for the HF Bluetooth reader SDK's record of a paired device.
package com.rfid.api;

public class BluetoothCfg {

	private final String name;

	BluetoothCfg(String name) {
		this.name = name;
	}

	public String GetName() {
		return name;
	}
}
