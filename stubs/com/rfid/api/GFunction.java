// Stands in for the HF Bluetooth reader SDK's helper functions: hex encoding.
package com.rfid.api;

import cn.pda.serialport.Tools;

public class GFunction {

	public static String encodeHexStr(byte[] bytes) {
		return Tools.Bytes2HexString(bytes, bytes.length);
	}
}
