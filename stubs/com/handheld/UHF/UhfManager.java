// Stands in for the LP006 handheld's standard UHF module SDK manager. The tags in the field come
// from the file named by rfid.tags.file (see standin.TagField); power and work area are kept.
// Memory addresses and lengths count 16-bit words, as in the Gen2 memory map.
package com.handheld.UHF;

import standin.TagField;

import java.util.ArrayList;
import java.util.List;

public class UhfManager {

	public static final int WorkArea_China1 = 1;
	public static final int USER = 3;

	private static UhfManager instance;

	private int outputPower;
	private int workArea;
	private TagField.FieldTag selected;

	public static synchronized UhfManager getInstance() {
		if (instance == null) {
			instance = new UhfManager();
		}
		return instance;
	}

	public boolean setOutputPower(int power) {
		outputPower = power;
		return true;
	}

	public int getOutputPower() {
		return outputPower;
	}

	public boolean setWorkArea(int area) {
		workArea = area;
		return true;
	}

	public int getWorkArea() {
		return workArea;
	}

	public boolean setSensitivity(int sensitivity) {
		return true;
	}

	public byte[] getFirmware() {
		return new byte[0];
	}

	public List<byte[]> inventoryRealTime() {
		List<byte[]> epcs = new ArrayList<byte[]>();
		for (TagField.FieldTag tag : TagField.inventory(20)) {
			epcs.add(tag.id.clone());
		}
		return epcs;
	}

	public void selectEPC(byte[] epc) {
		selected = TagField.find(epc);
	}

	public void unSelect() {
		selected = null;
	}

	public byte[] readFrom6C(int memBank, int startAddr, int length, byte[] password) {
		return memBank == USER ? TagField.read(selected, startAddr * 2, length * 2) : null;
	}

	public boolean writeTo6C(byte[] password, int memBank, int startAddr, int length, byte[] data) {
		return memBank == USER && TagField.write(selected, startAddr * 2, data, length * 2);
	}

	public void close() {
		synchronized (UhfManager.class) {
			instance = null;
		}
	}
}
