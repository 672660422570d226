// Stands in for the manager of the LP006 handheld's ThingMagic-type UHF module SDK. The tags in the
// field come from the file named by rfid.tags.file (see standin.TagField): without a readable
// file the module does not answer initRfid. Region and read power are kept. Memory addresses and
// lengths count bytes.
package com.pda.uhfm;

import standin.TagField;

import java.util.concurrent.ConcurrentLinkedQueue;

public class UHFManager {

	public static final int USER = 3;

	private static UHFManager instance;

	private FreRegion region;
	private int readPower;
	private volatile boolean inventory;
	private final ConcurrentLinkedQueue<byte[]> buffer = new ConcurrentLinkedQueue<byte[]>();

	public static synchronized UHFManager getInstance() {
		if (instance == null) {
			instance = new UHFManager();
		}
		return instance;
	}

	public boolean initRfid() {
		return TagField.tags() != null;
	}

	public boolean setProtocol(String protocol) {
		return true;
	}

	public boolean setFreBand(FreRegion region) {
		this.region = region;
		return true;
	}

	public FreRegion getFreBand() {
		return region;
	}

	public boolean setReadPower(int power) {
		readPower = power;
		return true;
	}

	public int getReadPower() {
		return readPower;
	}

	public void startInventory(boolean fastMode) {
		buffer.clear();
		inventory = true;
	}

	public void stopInventory() {
		inventory = false;
	}

	/** The next EPC seen by the running inventory, or null when there is none. */
	public byte[] getEPCByteBuff() {
		if (inventory && buffer.isEmpty()) {
			for (TagField.FieldTag tag : TagField.inventory(20)) {
				buffer.add(tag.id.clone());
			}
		}
		return inventory ? buffer.poll() : null;
	}

	public EPCDataModel getEPC(byte[] data) {
		EPCDataModel model = new EPCDataModel();
		model.EPC = data;
		return model;
	}

	public byte[] readDataByEPC(byte[] epc, byte[] password, int memBank, int startAddr, int length) {
		return memBank == USER ? TagField.read(TagField.find(epc), startAddr, length) : null;
	}

	public void close() {
		inventory = false;
		synchronized (UHFManager.class) {
			instance = null;
		}
	}
}
