package com.ellevio.lib.dev.rfid.param;

import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.MaskActionType;
import com.ellevio.lib.dev.rfid.type.MaskTargetType;

/**
 * A Select mask held in one of the reader's mask slots.
 */
public class SelectionMask6c extends SelectionMask6cItem {

	private boolean mUsed;

	public SelectionMask6c() {
		mUsed = false;
	}

	/**
	 * A mask given in full is in use.
	 */
	public SelectionMask6c(MaskTargetType target, MaskActionType action, BankType bank, int pointer,
			int length, String mask, boolean truncate) {
		setTarget(target);
		setAction(action);
		setBank(bank);
		setPointer(pointer);
		setLength(length);
		setMask(mask);
		setTruncate(truncate);
		mUsed = true;
	}

	public boolean isUsed() {
		return mUsed;
	}

	public void setUsed(boolean used) {
		mUsed = used;
	}

	@Override
	public String toString() {
		return mUsed + ", " + super.toString();
	}
}
