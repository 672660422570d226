/*
 * Holds one register word and maps its target, session and select fields to and from the enum
 * types, clearing each field before writing it so the other bits stay as read.
 */
package com.ellevio.lib.dev.rfid.module.atx00s1.param;

import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSel;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSession;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgTarget;

import java.util.Locale;

/**
 * HST_QUERY_CFG: bit 4 target, bits 5-6 session, bits 7-8 select flag; other bits kept as read.
 */
public class HstQueryCfgParam {

	private int mValue = 0;

	public HstQueryCfgSel getSel() {
		// The 2-bit field can only hold 0-3, and each of these names a Sel, so this lookup cannot
		// throw.
		return HstQueryCfgSel.valueOf((mValue >> 7) & 0x03);
	}

	public void setSel(HstQueryCfgSel sel) {
		// No mask is applied to the input here; the enum numbers 0-3 already fit the 2-bit field.
		mValue = (mValue & ~(0x03 << 7)) | (sel.getValue() << 7);
	}

	public HstQueryCfgSession getSession() {
		return HstQueryCfgSession.valueOf((mValue >> 5) & 0x03);
	}

	public void setSession(HstQueryCfgSession session) {
		// For example, S2 on a word of 0 gives 2 << 5 = 0x40.
		mValue = (mValue & ~(0x03 << 5)) | (session.getValue() << 5);
	}

	public HstQueryCfgTarget getTarget() {
		return HstQueryCfgTarget.valueOf((mValue >> 4) & 0x01);
	}

	public void setTarget(HstQueryCfgTarget target) {
		mValue = (mValue & ~(0x01 << 4)) | (target.getValue() << 4);
	}

	public int getValue() {
		return mValue;
	}

	public void setValue(int value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%s, %s, %s", getSel(), getSession(), getTarget());
	}
}
