// Stands in for the ISO15693 tag operations of the HF Bluetooth reader SDK. Tags have blocks of 4
// bytes: their user memory from the file named by rfid.tags.file (see standin.TagField).
package com.rfid.api;

import standin.TagField;

public class ISO15693Interface {

	private TagField.FieldTag tag;

	public static void ISO15693_CreateInvenParam(Object invenParamSpecList, byte antenna,
			boolean useAfi, byte afi, byte slotType) {
		// inventory options are not modelled
	}

	public static int ISO15693_ParseTagDataReport(Object tagDataReport, ISO15693Tag isoTag) {
		isoTag.uid = ((TagField.FieldTag) tagDataReport).id.clone();
		return 0;
	}

	public int ISO15693_Connect(ADReaderInterface reader, long handle, byte mode, byte[] uid) {
		tag = reader.isReaderOpen() ? TagField.find(uid) : null;
		return tag != null ? 0 : -1;
	}

	public int ISO15693_GetSystemInfo(byte[] uid, byte[] dsfid, byte[] afi, long[] blockNum,
			long[] blockLen, byte[] icRef) {
		if (tag == null) {
			return -1;
		}
		System.arraycopy(tag.id, 0, uid, 0, Math.min(uid.length, tag.id.length));
		blockNum[0] = tag.memory.length / 4;
		blockLen[0] = 4;
		return 0;
	}

	public int ISO15693_ReadMultiBlocks(boolean readSecurity, int firstBlock, int blockCount,
			int options, byte[] buf, Long bufLen) {
		byte[] data = TagField.read(tag, firstBlock * 4, blockCount * 4);
		if (data == null) {
			return -1;
		}
		System.arraycopy(data, 0, buf, 0, data.length);
		return 0;
	}
}
