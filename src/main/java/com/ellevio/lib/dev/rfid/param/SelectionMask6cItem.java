/*
 * Holds the fields of one Gen2 Select mask as plain mutable state behind paired getters and
 * setters. Nothing here checks ranges or ties the bit length to the hex mask, so callers must keep
 * those consistent. SelectionMask6c adds a used flag on top, and SelectionMask6cList collects
 * items.
 */
package com.ellevio.lib.dev.rfid.param;

import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.MaskActionType;
import com.ellevio.lib.dev.rfid.type.MaskTargetType;

import java.util.Locale;

/**
 * One Gen2 Select mask; pointer and length count bits, mask is hex.
 */
public class SelectionMask6cItem {

	private MaskTargetType mTarget;
	private MaskActionType mAction;
	private boolean mTruncate;
	private BankType mBank;
	/**
	 * Bit offset into the chosen bank where the compare starts; it can be set to any int, negative
	 * included.
	 */
	private int mPointer;
	/**
	 * Number of mask bits counted from mPointer; it is never checked against the number of digits
	 * in mMask.
	 */
	private int mLength;
	private String mMask;

	public MaskTargetType getTarget() {
		return mTarget;
	}

	public void setTarget(MaskTargetType target) {
		mTarget = target;
	}

	public MaskActionType getAction() {
		return mAction;
	}

	public void setAction(MaskActionType action) {
		mAction = action;
	}

	public boolean getTruncate() {
		return mTruncate;
	}

	public void setTruncate(boolean truncate) {
		mTruncate = truncate;
	}

	public BankType getBank() {
		return mBank;
	}

	public void setBank(BankType bank) {
		mBank = bank;
	}

	public int getPointer() {
		return mPointer;
	}

	public void setPointer(int pointer) {
		mPointer = pointer;
	}

	public int getLength() {
		return mLength;
	}

	public void setLength(int length) {
		mLength = length;
	}

	public String getMask() {
		return mMask;
	}

	public void setMask(String mask) {
		mMask = mask;
	}

	@Override
	public String toString() {
		// Log form in the order target, action, bank, pointer, length, [mask], truncate; Locale.US
		// keeps the digits ASCII.
		return String.format(Locale.US, "%s, %s, %s, %d, %d, [%s], %s", mTarget, mAction, mBank, mPointer,
				mLength, mMask, mTruncate);
	}
}
