// Stands in for the reader types of the LP006 handheld's external UHF module SDK: tag records,
// regions and result codes.
package com.uhf.api.cls;

public class Reader {

	public static class TAGINFO {
		public byte[] EpcId;
		public short Epclen;
	}

	public enum Region_Conf {
		RG_NA
	}

	public enum READER_ERR {
		MT_OK_ERR,
		MT_CMD_FAILED_ERR
	}
}
