/*
 * Codes for the data, prefix and suffix layouts, 0x00 to 0x04. valueOf(byte) finds the constant by
 * unsigned comparison and returns null for 0x05 and above.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

public enum ScanDataTransmissionFormat {
	Data(0x00),
	DataSuffix1(0x01),
	DataSuffix2(0x02),
	DataSuffix1Suffix2(0x03),
	PrefixData(0x04);

	private final int mCode;

	ScanDataTransmissionFormat(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** null for a code that names no constant */
	public static ScanDataTransmissionFormat valueOf(byte code) {
		for (ScanDataTransmissionFormat item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return null;
	}
}
