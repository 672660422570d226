// Stands in for the manager of the LP006 handheld's external UHF module SDK. The tags in the field
// come from the file named by rfid.tags.file (see standin.TagField); region and power are kept.
// Memory addresses and lengths count bytes.
package com.handheld.uhfr;

import android.content.Context;

import com.uhf.api.cls.Reader;

import standin.TagField;

import java.util.ArrayList;
import java.util.List;

public class UHFRManager {

	private static UHFRManager instance;

	private Reader.Region_Conf region;
	private int readPower;
	private int writePower;

	public static synchronized UHFRManager getIntance(Context context) {
		if (instance == null) {
			instance = new UHFRManager();
		}
		return instance;
	}

	public Reader.READER_ERR setRegion(Reader.Region_Conf region) {
		this.region = region;
		return Reader.READER_ERR.MT_OK_ERR;
	}

	public Reader.Region_Conf getRegion() {
		return region;
	}

	public void setCancleFastMode() {
		// fast mode is not modelled
	}

	public void setCancleInventoryFilter() {
		// inventory filters are not modelled
	}

	public List<Reader.TAGINFO> tagInventoryByTimer(short timeout) {
		List<Reader.TAGINFO> infos = new ArrayList<Reader.TAGINFO>();
		for (TagField.FieldTag tag : TagField.inventory(timeout)) {
			Reader.TAGINFO info = new Reader.TAGINFO();
			info.EpcId = tag.id.clone();
			info.Epclen = (short) tag.id.length;
			infos.add(info);
		}
		return infos;
	}

	public void stopTagInventory() {
		// an inventory ends with its timer
	}

	public Reader.READER_ERR setPower(int readPower, int writePower) {
		this.readPower = readPower;
		this.writePower = writePower;
		return Reader.READER_ERR.MT_OK_ERR;
	}

	public int[] getPower() {
		return new int[] {readPower, writePower};
	}

	public byte[] getTagDataByFilter(int memBank, int startAddr, int length, byte[] password,
			short timeout, byte[] filterData, int filterBank, int filterAddr, boolean matching) {
		return memBank == 3 ? TagField.read(filtered(filterData, filterBank, filterAddr, matching),
				startAddr, length) : null;
	}

	public Reader.READER_ERR writeTagDataByFilter(int memBank, int startAddr, byte[] data, int length,
			byte[] password, short timeout, byte[] filterData, int filterBank, int filterAddr,
			boolean matching) {
		boolean written = memBank == 3 && TagField.write(
				filtered(filterData, filterBank, filterAddr, matching), startAddr, data, length);
		return written ? Reader.READER_ERR.MT_OK_ERR : Reader.READER_ERR.MT_CMD_FAILED_ERR;
	}

	/** Only the filter on the whole EPC (bank 1 from word 2, after CRC and PC) is modelled. */
	private static TagField.FieldTag filtered(byte[] epc, int filterBank, int filterAddr,
			boolean matching) {
		return matching && filterBank == 1 && filterAddr == 2 ? TagField.find(epc) : null;
	}

	public void close() {
		synchronized (UHFRManager.class) {
			instance = null;
		}
	}
}
