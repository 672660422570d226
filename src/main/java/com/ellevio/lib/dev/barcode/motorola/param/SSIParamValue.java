package com.ellevio.lib.dev.barcode.motorola.param;

/**
 * One scanner parameter and its value (a type enum, Integer, Float or Boolean by parameter, as
 * SSIParamValueList codes it).
 */
public class SSIParamValue {

	private final SSIParamName mName;
	private final Object mValue;

	public SSIParamValue(SSIParamName name, Object value) {
		mName = name;
		mValue = value;
	}

	public SSIParamName getName() {
		return mName;
	}

	public Object getValue() {
		return mValue;
	}
}
