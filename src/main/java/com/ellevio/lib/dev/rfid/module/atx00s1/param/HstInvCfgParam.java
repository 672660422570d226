package com.ellevio.lib.dev.rfid.module.atx00s1.param;

import java.util.Locale;

/**
 * HST_INV_CFG: bits 0-5 inventory algorithm, bits 6-13 match repeat, bit 14 automatic select
 * (the selection masks); other bits kept as read.
 */
public class HstInvCfgParam {

	private int mValue = 0;

	public int getAlgorithm() {
		return mValue & 0x3F;
	}

	public void setAlgorithm(int algorithm) {
		mValue = (mValue & ~0x3F) | (algorithm & 0x3F);
	}

	public void setMatchRep(int matchRep) {
		mValue = (mValue & ~(0xFF << 6)) | ((matchRep & 0xFF) << 6);
	}

	public boolean isAutoSel() {
		return (mValue & (1 << 14)) != 0;
	}

	public void setAutoSel(boolean autoSel) {
		mValue = autoSel ? mValue | (1 << 14) : mValue & ~(1 << 14);
	}

	public int getValue() {
		return mValue;
	}

	public void setValue(int value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%d, %d, %s", getAlgorithm(), (mValue >> 6) & 0xFF, isAutoSel());
	}
}
