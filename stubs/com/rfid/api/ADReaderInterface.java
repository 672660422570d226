// Stands in for the reader interface of the HF (ISO15693) Bluetooth reader SDK. The paired devices
// are the comma-separated names of the system property andea.paired; the tags in the field come
// from the file named by rfid.tags.file (see standin.TagField).
package com.rfid.api;

import standin.TagField;

import java.util.ArrayList;
import java.util.List;

public class ADReaderInterface {

	private boolean open;
	private List<TagField.FieldTag> reports;
	private int nextReport;

	public static ArrayList<BluetoothCfg> GetPairBluetooth() {
		ArrayList<BluetoothCfg> paired = new ArrayList<BluetoothCfg>();
		for (String name : System.getProperty("andea.paired", "").split(",")) {
			if (name.trim().length() > 0) {
				paired.add(new BluetoothCfg(name.trim()));
			}
		}
		return paired;
	}

	public boolean isReaderOpen() {
		return open;
	}

	/** Opens the paired device named by "Name=" in the connection string; 0 on success. */
	public int RDR_Open(String connStr) {
		String name = connStr.substring(connStr.indexOf("Name=") + 5);
		for (BluetoothCfg device : GetPairBluetooth()) {
			if (device.GetName().equals(name)) {
				open = true;
				return 0;
			}
		}
		return -1;
	}

	public int RDR_Close() {
		open = false;
		return 0;
	}

	public static Object RDR_CreateInvenParamSpecList() {
		return new ArrayList<Object>();
	}

	/** One inventory round; 0 on success, after which each tag in the field gives a report. */
	public int RDR_TagInventory(byte aiType, byte[] antennas, int antennaCount, Object invenParams) {
		if (!open) {
			return -1;
		}
		reports = TagField.inventory(20);
		nextReport = 0;
		return 0;
	}

	/** 1 gives the first report of the last inventory, 2 the next one; null when none is left. */
	public Object RDR_GetTagDataReport(byte which) {
		if (which == 1) {
			nextReport = 0;
		}
		return reports != null && nextReport < reports.size() ? reports.get(nextReport++) : null;
	}
}
