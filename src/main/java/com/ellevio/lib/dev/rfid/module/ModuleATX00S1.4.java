package com.ellevio.lib.dev.rfid.module;

import android.annotation.SuppressLint;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg0Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg2Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstQueryCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSel;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSession;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgTarget;
import com.ellevio.lib.dev.rfid.param.QValue;
import com.ellevio.lib.dev.rfid.param.SelectionMask6c;
import com.ellevio.lib.dev.rfid.param.SelectionMask6cItem;
import com.ellevio.lib.dev.rfid.param.SelectionMask6cList;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.InventoryTarget;
import com.ellevio.lib.dev.rfid.type.MaskActionType;
import com.ellevio.lib.dev.rfid.type.MaskTargetType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.dev.rfid.type.SelectFlagType;
import com.ellevio.lib.dev.rfid.type.SingulationAlgorithm;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.HexUtil;

/**
 * Wraps a ProtocolATX00S1 link. Inventory query settings are kept in the held parameter objects,
 * while timing and selection masks are read and written as MAC registers.
 */
@SuppressLint("NewApi")
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

	private static final String TAG;


	private ProtocolATX00S1 mProtocol;





	private HstQueryCfgParam mQueryCfg;
	
	private int mInvCount;

	private HstInvCfgParam mInvCfg;

	private HstInvAlg0Param mInvAlg0;

	private HstInvAlg2Param mInvAlg2;

	private OptionValues mOptionValues;

	/**
	 * Only stores the count; no register is written here.
	 */
	public void setInventoryRoundCount(int count) {
		mInvCount = count;
		
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventoryRoundCount(%d)", mInvCount);
		}
	}
	
	public int getInventoryTime() throws ATRfidReaderException {
		int result = mProtocol.readMacRegister(MacRegister.HST_PROTSCH_TXTIME_ON);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getInventoryTime() - [%d]", result);
		}

		return result;
	}

	/**
	 * The value is recorded in mOptionValues only after the register write returns, so a failed
	 * write leaves it unchanged.
	 */
	public void setInventoryTime(int inventoryTime)
			throws ATRfidReaderException {
		mProtocol.writeMacRegister(MacRegister.HST_PROTSCH_TXTIME_ON,
				inventoryTime);

		mOptionValues.setCurrentInventoryTime(inventoryTime);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventoryTime(%d)", inventoryTime);
		}
	}

	public int getIdleTime() throws ATRfidReaderException {
		int result = mProtocol.readMacRegister(MacRegister.HST_PROTSCH_TXTIME_OFF);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getIdleTime() - [%d]", result);
		}

		return result;
	}

	public void setIdleTime(int idleTime) throws ATRfidReaderException {
		mProtocol.writeMacRegister(MacRegister.HST_PROTSCH_TXTIME_OFF, idleTime);

		mOptionValues.setCurrentIdleTime(idleTime);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setIdleTime(%d)", idleTime);
		}
	}


	/**
	 * All1 and All2 both report All. The setter only ever writes All1.
	 */
	public SelectFlagType getSelectFlag() throws ATRfidReaderException {
		SelectFlagType result = SelectFlagType.All;
		switch (mQueryCfg.getSel()) {
		case All1:
		case All2:
			result = SelectFlagType.All;
			break;
		case SL:
			result = SelectFlagType.Assert;
			break;
		case NotSL:
			result = SelectFlagType.Deassert;
			break;
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getSelectFlag() - [%s]", result);
		}

		return result;
	}

	/**
	 * Only the held query parameter changes; this method sends nothing to the module.
	 */
	public void setSelectFlag(SelectFlagType selectFlag)
			throws ATRfidReaderException {
		switch (selectFlag) {
		case All:
			mQueryCfg.setSel(HstQueryCfgSel.All1);
			break;
		case Assert:
			mQueryCfg.setSel(HstQueryCfgSel.SL);
			break;
		case Deassert:
			mQueryCfg.setSel(HstQueryCfgSel.NotSL);
			break;
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setSelectFlag(%s)", selectFlag);
		}
	}

	public SingulationAlgorithm getCurrentSingulationAlgorithm() throws ATRfidReaderException {
		SingulationAlgorithm result = SingulationAlgorithm.DYNAMICQ;
		result = SingulationAlgorithm.valueOf(mInvCfg.getAlgorithm());

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getCurrentSingulationAlgorithm() - [%s]", result);
		}

		return result;
	}

	public void setCurrentSingulationAlgorithm(SingulationAlgorithm algorithm)
			throws ATRfidReaderException {
		mInvCfg.setAlgorithm(algorithm.getValue());

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setCurrentSingulationAlgorithm(%s)", algorithm);
		}
	}

	public QValue getQValue() throws ATRfidReaderException {
		QValue result = new QValue(mInvAlg0.getStartQ(), mInvAlg0.getMinQ(),
				mInvAlg0.getMaxQ());

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getQValue() - [%s]", result);
		}

		return result;
	}

	public void setQValue(QValue qValue) throws ATRfidReaderException {
		mInvAlg0.setStartQ(qValue.getStartQ());
		mInvAlg0.setMinQ(qValue.getMinQ());
		mInvAlg0.setMaxQ(qValue.getMaxQ());

		mOptionValues.setCurrentQValue(qValue);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setQValue(%s)", qValue);
		}
	}

	public InventorySession getInventorySession() throws ATRfidReaderException {
		InventorySession result = InventorySession.S0;
		switch (mQueryCfg.getSession()) {
		case S0:
			result = InventorySession.S0;
			break;
		case S1:
			result = InventorySession.S1;
			break;
		case S2:
			result = InventorySession.S2;
			break;
		case S3:
			result = InventorySession.S3;
			break;
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getInventorySession() - [%s]", result);
		}

		return result;
	}

	public void setInventorySession(InventorySession session)
			throws ATRfidReaderException {
		switch (session) {
		case S0:
			mQueryCfg.setSession(HstQueryCfgSession.S0);
			break;
		case S1:
			mQueryCfg.setSession(HstQueryCfgSession.S1);
			break;
		case S2:
			mQueryCfg.setSession(HstQueryCfgSession.S2);
			break;
		case S3:
			mQueryCfg.setSession(HstQueryCfgSession.S3);
			break;
		}

		mOptionValues.setCurrentInventorySession(session);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventorySession(%s)", session);
		}
	}

	/**
	 * A nonzero FlipAB reports AB whatever the stored target is. Otherwise the target picks A or
	 * B.
	 */
	public InventoryTarget getInventoryTarget() throws ATRfidReaderException {
		InventoryTarget result = InventoryTarget.A;
		if (mInvAlg2.getFlipAB() > 0) {
			result = InventoryTarget.AB;
		} else {
			if (mQueryCfg.getTarget() == HstQueryCfgTarget.A) {
				result = InventoryTarget.A;
			} else {
				result = InventoryTarget.B;
			}
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getInventoryTarget() - [%s]", result);
		}

		return result;
	}

	/**
	 * AB is stored as target A plus FlipAB 1, which is the pair the getter reads back as AB.
	 */
	public void setInventoryTarget(InventoryTarget target)
			throws ATRfidReaderException {
		switch (target) {
		case A:
			mQueryCfg.setTarget(HstQueryCfgTarget.A);
			mInvAlg2.setFlipAb(0);
			break;
		case B:
			mQueryCfg.setTarget(HstQueryCfgTarget.B);
			mInvAlg2.setFlipAb(0);
			break;
		case AB:
			mQueryCfg.setTarget(HstQueryCfgTarget.A);
			mInvAlg2.setFlipAb(1);
			break;
		}

		mOptionValues.setCurrentInventoryTarget(target);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventoryTarget(%s)", target);
		}
	}

	public boolean getUseSelectionMask() throws ATRfidReaderException {
		boolean result = mInvCfg.isAutoSel();

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getUseSelectionMask() - [%s]", result);
		}

		return result;
	}

	public void setUseSelectionMask(boolean useMask)
			throws ATRfidReaderException {

		mInvCfg.setAutoSel(useMask);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setUseSelectionMask(%s)", useMask);
		}

		// Turning masks off also clears the config word of all 8 descriptors, so none stays
		// enabled for later use.
		if (!useMask) {
			for (int index = 0; index < 8; index++) {
				mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL,
						index);
				mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, 0);
			}
		}
	}

	/**
	 * HST_TAGMSK_DESC_SEL must be written first, because the config, bank, pointer, length and
	 * mask registers that follow refer to the selected descriptor.
	 */
	public SelectionMask6c getSelectionMask(int index)
			throws ATRfidReaderException {
		SelectionMask6c result = new SelectionMask6c();

		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, index);

		int config = mProtocol.readMacRegister(MacRegister.HST_TAGMSK_DESC_CFG);

		// Config bits: bit 0 is enabled, bits 1-3 are target, bits 4-6 are action and bit 7 is
		// truncate.
		result.setUsed((config & 0x01) > 0);

		result.setTarget(MaskTargetType.valueOf((config >> 1) & 0x07));

		result.setAction(MaskActionType.valueOf((config >> 4) & 0x07));

		result.setTruncate(((config >> 7) & 0x01) > 0);

		// A disabled descriptor returns with only the config fields set.
		if (result.isUsed()) {

			result.setBank(BankType.valueOf(mProtocol
					.readMacRegister(MacRegister.HST_TAGMSK_BANK) & 0x03));

			result.setPointer(mProtocol
					.readMacRegister(MacRegister.HST_TAGMSK_PTR));

			int length = mProtocol
					.readMacRegister(MacRegister.HST_TAGMSK_LEN);
			result.setLength(length & 0xFF);

			// The length is in bits, so bytes = ceil(bits / 8). For example, 20 bits gives 3
			// bytes.
			int bytes = (int) Math.ceil(result.getLength() / 8.0);
			short value = MacRegister.HST_TAGMSK_0_3.getValue();

			byte[] buffer = new byte[bytes];
			// Each mask register holds 4 bytes, lowest byte first. A new register is read every
			// fourth byte, and the word is shifted down by 8 after each byte.
			for (int read = 0; read < bytes; read++) {
				if ((read % 4) == 0) {
					MacRegister reg = MacRegister
							.valueOf((read / 4) + value);
					length = mProtocol.readMacRegister(reg);
				}

				buffer[read] = (byte) (length & 0xFF);
				length = length >> 8;
			}

			result.setMask(HexUtil.toHexString(buffer, bytes));
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getSelectionMask(%d) - [%s]", index, result);
		}

		return result;
	}

	public void setSelectionMask(int index, SelectionMask6c mask)
			throws ATRfidReaderException {

		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, index);

		// An unused mask only clears the descriptor's config; bank, pointer, length and mask words
		// are left as they were.
		if (!mask.isUsed()) {
			mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, 0);
			return;
		}

		int config = 0;
		config |= 0x01;
		config |= (mask.getTarget().getValue() & 0x07) << 1;
		config |= (mask.getAction().getValue() & 0x07) << 4;
		config |= ((mask.getTruncate() ? 0x01 : 0x00) << 7);
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, config);

		int bank = mask.getBank().getValue() & 0x03;
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_BANK, bank);

		int pointer = mask.getPointer();
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_PTR, pointer);

		// The `length` variable is reused below as the word accumulator, so the length register
		// has to be written before that loop.
		int length = mask.getLength() & 0xFF;
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_LEN, length);

		byte[] buffer = null;

		// If the hex is invalid, the config, bank, pointer and length have already been written
		// when InvalidParameter is thrown.
		try {

			buffer = HexUtil.toBytes(mask.getMask());

		} catch (Exception e) {
			ATLog.e(TAG, e, "INFO. setSelectionMask(%d, [%s]) - Invalid selection mask parameter", index, mask);

			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		// The length is capped at 255 bits, and whole registers of 32 bits are written. That comes
		// to at most ceil(255 / 32) = 8 registers, i.e. 32 bytes, so unused tail bytes go out as
		// zero.
		byte[] target = new byte[32];
		System.arraycopy(buffer, 0, target, 0, buffer.length);

		// The register count comes from the bit length. For example, 20 bits gives ceil(20 / 32) =
		// 1 register, which is 4 bytes.
		int bytes = (int) Math.ceil(length / 32.0);
		bytes *= 4;

		short reg = MacRegister.HST_TAGMSK_0_3.getValue();
		for (int write = 0; write < bytes; write++) {
			int shift = write % 4;
			if (shift == 0) {
				length = 0;
			}

			// Bytes are packed lowest first, and the word is written once its fourth byte is in.
			length |= ((target[write] & 0xFF) << (shift * 8));

			if (shift == 3) {
				MacRegister r = MacRegister.valueOf((write / 4) + reg);
				mProtocol.writeMacRegister(r, length);
			}
		}
		
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setSelectionMask(%d, [%s])", index, mask);
		}
	}

	/**
	 * Only enabled descriptors are added, so a list position need not match the descriptor index
	 * it came from.
	 */
	public SelectionMask6cList getSelectionMaskList()
			throws ATRfidReaderException {
		SelectionMask6cList result = new SelectionMask6cList();

		for (int index = 0; index < 8; index++) {

			mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, index);

			int config = mProtocol
					.readMacRegister(MacRegister.HST_TAGMSK_DESC_CFG);

			if ((config & 0x01) > 0) {

				SelectionMask6cItem mask = new SelectionMask6cItem();
				
				mask.setTarget(MaskTargetType.valueOf((config >> 1) & 0x07));

				mask.setAction(MaskActionType.valueOf((config >> 4) & 0x07));

				mask.setTruncate(((config >> 7) & 0x01) > 0);

				mask.setBank(BankType.valueOf(mProtocol
						.readMacRegister(MacRegister.HST_TAGMSK_BANK) & 0x03));

				mask.setPointer(mProtocol
						.readMacRegister(MacRegister.HST_TAGMSK_PTR));

				int length = mProtocol
						.readMacRegister(MacRegister.HST_TAGMSK_LEN);
				mask.setLength(length & 0xFF);

				int bytes = (int) Math.ceil(mask.getLength() / 8.0);
				short value = MacRegister.HST_TAGMSK_0_3.getValue();

				byte[] buffer = new byte[bytes];
				for (int read = 0; read < bytes; read++) {
					if ((read % 4) == 0) {
						MacRegister reg = MacRegister.valueOf((read / 4) + value);
						length = mProtocol.readMacRegister(reg);
					}

					buffer[read] = (byte) (length & 0xFF);
					length = length >> 8;
				}

				mask.setMask(HexUtil.toHexString(buffer, bytes));
				
				result.add(mask);
			}
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getSelectionMaskList() - [%s]", result);
		}

		return result;

	}

	/**
	 * A null list is logged and ignored without touching any descriptor.
	 */
	public void setSelectionMaskList(SelectionMask6cList maskList)
			throws ATRfidReaderException {

		if ((maskList == null)) {
			ATLog.e(TAG, "ERROR. setSelectionMaskList() - Invalid Parameter !!!!");
			return;
		}

		// List item i goes to descriptor i. Descriptors past the list's size are disabled, and
		// items past the eighth are never written.
		for (int index = 0; index < 8; index++) {

			mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, index);

			if ((index >= maskList.size())) {
				mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, 0);
				continue;
			}

			SelectionMask6cItem mask = maskList.get(index);

			int config = 0;
			config |= 0x01;
			config |= (mask.getTarget().getValue() & 0x07) << 1;
			config |= (mask.getAction().getValue() & 0x07) << 4;
			config |= ((mask.getTruncate() ? 0x01 : 0x00) << 7);
			mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, config);

			int bank = mask.getBank().getValue() & 0x03;
			mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_BANK, bank);

			int pointer = mask.getPointer();
			mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_PTR, pointer);

			int length = mask.getLength() & 0xFF;
			mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_LEN, length);

			byte[] buffer = null;

			try {

				buffer = HexUtil.toBytes(mask.getMask());

			} catch (Exception e) {
				ATLog.e(TAG, e, "INFO. setSelectionMaskList([%s]) - Invalid selection mask parameter", maskList);

				throw new ATRfidReaderException(ResultCode.InvalidParameter);
			}

			// Here the register count comes from the decoded mask's size, not the length field.
			// For example, a 3-byte mask gives ceil(24 / 32) = 1 register, which is 4 bytes.
			int bytes = (int) Math.ceil(buffer.length * 8.0 / 32.0);
			bytes *= 4;

			byte[] target = new byte[bytes];
			System.arraycopy(buffer, 0, target, 0, buffer.length);

			short reg = MacRegister.HST_TAGMSK_0_3.getValue();
			for (int write = 0; write < bytes; write++) {
				int shift = write % 4;
				if (shift == 0) {
					length = 0;
				}

				length |= ((target[write] & 0xFF) << (shift * 8));

				if (shift == 3) {
					MacRegister r = MacRegister.valueOf((write / 4) + reg);
					mProtocol.writeMacRegister(r, length);
				}
			}
		}
		
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setSelectionMaskList([%s])", maskList);
		}
	}
	
	/**
	 * Reads the band from OEM data at 0x00AC. Any failure is logged and Vietnam is returned
	 * instead of throwing.
	 */
	public GlobalBandType getGlobalBand() throws ATRfidReaderException {
		GlobalBandType result;
		try {
			result = GlobalBandType.valueOf(mProtocol.readOemData(0x00AC));
			
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getGlobalBand() - Failed to get global band");
			
			return GlobalBandType.Vietnam;
		}
		
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getGlobalBand() - [%s]", result);
		}
		
		return result;
	}
}
