// Stands in for the HF Bluetooth reader SDK's ISO15693 tag record.
package com.rfid.api;

public class ISO15693Tag {

	public byte[] uid;
}
