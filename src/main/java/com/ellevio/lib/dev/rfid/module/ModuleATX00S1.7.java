package com.ellevio.lib.dev.rfid.module;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg0Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg2Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstQueryCfgParam;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketCommandBegin;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketCommandEnd;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketInventory;
import com.ellevio.lib.dev.rfid.protocol.type.AccessCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.HexUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

	private final static String TAG;
	private static int[] $SWITCH_TABLE$com$atid$lib$dev$rfid$protocol$type$AccessCommand;

	private ProtocolATX00S1 mProtocol;
	private IModuleEventListener mListener;

	// Count
	private int mTargetBuild;
	private int mAntCycles;
	private int mPowerLevel;
	private int mDWellTime;
	private int mInvCount;
	private FreqChanItem[] mFreqChannels;

	// Common
	private HstQueryCfgParam mQueryCfg;
	private HstInvCfgParam mInvCfg;
	private HstInvAlg0Param mInvAlg0;
	private HstInvAlg2Param mInvAlg2;

	// States
	private MacCommand mPrevCommand;
	private MacCommand mLastCommand;

	private boolean mIsCanceled;
	private boolean mIsContinuousMode;

	// TagAccess
	private SyncMacCommand mSyncMacCmd;
	/**
	 * Compared against SystemClock.elapsedRealtime() in onCommandEnd. An mOperationTime of 0 means
	 * no time limit.
	 */
	private long mOperationTick;
	private int mOperationTime;
	/**
	 * Reset to null at each command begin. onCommandEnd retries only while it is still null.
	 */
	private RfidPacketInventory mTagAccess;

	private void setInventoryParam(boolean isSelectionMask) throws ATRfidReaderException {

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventoryParam(%s) ", isSelectionMask);
		}

		// A selection mask gives match repeat 0, otherwise 1. The device only gets it with the
		// HST_INV_CFG write at the end.
		if (isSelectionMask) {
			mInvCfg.setMatchRep(0);
		} else {
			mInvCfg.setMatchRep(1);
		}

		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_SEL, 0x00000000);
		// Without a selection mask, antenna cycles and inventory count are both written as 0.
		int antennaCycles = isSelectionMask ? mAntCycles : 0;
		mProtocol.writeMacRegister(MacRegister.HST_ANT_CYCLES, antennaCycles);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Antenna Cycles : [0x%08X]", antennaCycles);
		}

		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_RFPOWER, mPowerLevel);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Power Level : [%d]", mPowerLevel);
		}

		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_DWELL, mDWellTime);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - DWell Time : [%d]", mDWellTime);
		}

		int invCount = isSelectionMask ? mInvCount : 0;
		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_INV_CNT, invCount);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Count : [%d]", invCount);
		}

		int iValue = mQueryCfg.getValue();
		mProtocol.writeMacRegister(MacRegister.HST_QUERY_CFG, iValue);
		mProtocol.writeMacRegister(MacRegister.HST_QUERY_CFG, iValue);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Query Config : [%s] [0x%08X]", mQueryCfg, iValue);
		}

		mProtocol.writeMacRegister(MacRegister.HST_INV_SEL, mInvCfg.getAlgorithm());

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Sel : [0x%08X]", mInvCfg.getAlgorithm());
		}

		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_0, mInvAlg0.getValue());

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Algorithm 0 : [%s] [0x%08X]", mInvAlg0, mInvAlg0.getValue());
		}

		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_2, mInvAlg2.getValue());

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Algorithm 2 : [%s] [0x%08X]", mInvAlg2, mInvAlg2.getValue());
		}

		mProtocol.writeMacRegister(MacRegister.HST_INV_EPC_MATCH_CFG, 0x00000000);
		mProtocol.writeMacRegister(MacRegister.HST_INV_EPC_MATCH_CFG, 0x00000000);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - EPC Matching Configuration : [0x00000000]");
		}

		iValue = mInvCfg.getValue();
		mProtocol.writeMacRegister(MacRegister.HST_INV_CFG, iValue);
		mProtocol.writeMacRegister(MacRegister.HST_INV_CFG, iValue);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Config : [%s] [0x%08X]", mInvCfg, iValue);
		}
	}

	private void setTagAccessParam(boolean isSelectionMask, EpcMatchParam epcParam) throws ATRfidReaderException {

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam(%s) ", isSelectionMask);
		}

		// Same match-repeat rule as setInventoryParam. It only takes effect with the final
		// HST_INV_CFG write.
		if (isSelectionMask) {
			mInvCfg.setMatchRep(0);
		} else {
			mInvCfg.setMatchRep(1);
		}

		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_SEL, 0x00000000);
		// Without a selection mask this uses one antenna cycle, where setInventoryParam uses 0.
		int antennaCycles = isSelectionMask ? mAntCycles : 0x00000001;
		mProtocol.writeMacRegister(MacRegister.HST_ANT_CYCLES, antennaCycles);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Antenna Cycles : [0x%08X]", antennaCycles);
		}

		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_DWELL, mDWellTime);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - DWell Time : [%d]", mDWellTime);
		}

		int invCount = isSelectionMask ? mInvCount : 0;
		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_INV_CNT, invCount);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Count : [%d]", invCount);
		}

		mProtocol.writeMacRegister(MacRegister.HST_RFTC_ANTSENSRESTHRSH, 0x000FFFFF);

		// The algorithm parameters are written for two selections: the configured values while
		// HST_INV_SEL is 1, then fixed values while it is 0. The selector is left at 0.
		mProtocol.writeMacRegister(MacRegister.HST_INV_SEL, 0x00000001);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Sel : [0x%08X]", 0x00000001);
		}

		int iValue = mInvAlg0.getValue();
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_0, iValue);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 0  : [%s] [0x%08X]", mInvAlg0, iValue);
		}

		iValue = 0;
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_1, iValue);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 1 : [0x%08X]", iValue);
		}

		iValue = mInvAlg2.getValue();
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_2, iValue);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 2  : [%s] [0x%08X]", mInvAlg2, iValue);
		}

		iValue = 0;
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_3, iValue);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 3 : [0x%08X]", iValue);
		}

		mProtocol.writeMacRegister(MacRegister.HST_INV_SEL, 0x00000000);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Sel : [0x%08X]", 0x00000000);
		}

		iValue = 0x00000004;
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_0, iValue);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 0 : [0x%08X]", iValue);
		}

		iValue = 0;
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_1, iValue);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 1 : [0x%08X]", iValue);
		}

		iValue = 0x00000002;
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_2, iValue);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 2 : [0x%08X]", iValue);
		}

		iValue = 0;
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_3, iValue);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 3 : [0x%08X]", iValue);
		}

		iValue = mQueryCfg.getValue();
		mProtocol.writeMacRegister(MacRegister.HST_QUERY_CFG, iValue);
		mProtocol.writeMacRegister(MacRegister.HST_QUERY_CFG, iValue);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Query Config : [%s] [0x%08X]", mQueryCfg, iValue);
		}

		mProtocol.writeOemData(169, 0);

		// EPC matching is set before HST_INV_CFG, which is written last in both setup methods.
		setTagAccessEpcParam(epcParam);

		iValue = mInvCfg.getValue();
		mProtocol.writeMacRegister(MacRegister.HST_INV_CFG, iValue);
		mProtocol.writeMacRegister(MacRegister.HST_INV_CFG, iValue);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Config : [%s] [0x%08X]", mInvCfg, iValue);
		}
	}

	private void setTagAccessEpcParam(EpcMatchParam epcParam) throws ATRfidReaderException {

		if (epcParam != null) {

			mProtocol.writeMacRegister(MacRegister.HST_INV_EPC_MATCH_CFG, epcParam.getValue());

			if (GlobalData.isLog(2)) {
				ATLog.i(TAG, "INFO. setTagAccessEpcParam() - EPC Matching Configuration : [%s] [0x%08X]", epcParam, epcParam.getValue());
			}

			byte[] bytes = null;
			try {
				bytes = HexUtil.toBytes(epcParam.getData());
			} catch (Exception e) {
				ATLog.e(TAG, e, "ERROR. setTagAccessEpcParam() - Failed to invalid epc data");
				throw new ATRfidReaderException(ResultCode.InvalidParameter);
			}

			// Rounds the EPC up to whole 32-bit words and zero-pads the tail: a 12-byte EPC fills
			// 3 registers, a 13-byte one 16 bytes or 4 registers. An empty EPC writes no data
			// registers.
			int nSize = (int) Math.ceil(bytes.length * 8 / 32.0) * 4;
			byte[] data = new byte[nSize];

			System.arraycopy(bytes, 0, data, 0, bytes.length);

			int iIndex = 0;
			int iValue = 0;
			short nAddress = MacRegister.HST_INV_EPCDAT_0_3.getValue();

			// Pack the EPC bytes little-endian into consecutive 32-bit registers
			while (iIndex < nSize) {

				if (iIndex % 4 == 0) {
					iValue = 0;
				}

				// Byte i lands in bits (i % 4) * 8 of its word, so bytes 30 08 33 B2 pack to
				// 0xB2330830.
				iValue |= ((data[iIndex] & 0xFF) << ((iIndex % 4) * 8));

				if (iIndex % 4 == 3) {

					// Word k goes to the register k places after HST_INV_EPCDAT_0_3, and only once
					// its fourth byte is in.
					MacRegister reg = MacRegister.valueOf((iIndex / 4) + nAddress);

					mProtocol.writeMacRegister(reg, iValue);

					if (GlobalData.isLog(2)) {
						ATLog.i(TAG, "INFO. setTagAccessEpcParam() - %s : [0x%08X]", reg, iValue);
					}
				}

				iIndex++;
			}

		} else {

			mProtocol.writeMacRegister(MacRegister.HST_INV_EPC_MATCH_CFG, 0x00000000);
			mProtocol.writeMacRegister(MacRegister.HST_INV_EPC_MATCH_CFG, 0x00000000);

			if (GlobalData.isLog(2)) {
				ATLog.i(TAG, "INFO. setTagAccessEpcParam() - EPC Matching Configuration : [0x%08X]", 0x00000000);
			}
		}
	}

	public boolean setCarrierWaveDelay(int nDelay) {

		boolean bRet = false;

		// For target build 3 the command is skipped and reported as successful.
		if (3 == mTargetBuild) {

			if (GlobalData.isLog(2)) {
				ATLog.i(TAG, "INFO. setCarrierWaveDelay(%d) - Ignore command for target : [%d]", nDelay, mTargetBuild);
			}

			bRet = true;

		} else {

			if (nDelay >= 0x00 && nDelay <= 0xFF) {

				// The delay sits in bits 8 to 15, so 0x20 is written as 0x00002000. Values outside
				// 0 to 255 are refused without writing.
				mProtocol.writeMacRegister(MacRegister.HST_TAGCWDELAY, (0x0000FF00 & (nDelay << (8 * 1))));
				// MAC_ERROR is read back at once, and any non-zero value counts as failure.
				int iError = mProtocol.readMacRegister(MacRegister.MAC_ERROR);

				if (iError != 0) {
					ATLog.e(TAG, "ERROR. setCarrierWaveDelay(%d) - Failed to set CW - [0x%08X]", nDelay, iError);
					bRet = false;
				} else {
					bRet = true;
				}
			} else {
				ATLog.e(TAG, "ERROR. setCarrierWaveDelay(%d) - Invalid parameter !!", nDelay);
				bRet = false;
			}
		}

		return bRet;
	}

	private void getFreqChannel() throws ATRfidReaderException {

		List<FreqChanItem> list = new ArrayList<FreqChanItem>();

		// Slots 0 to 49 are probed. Each read applies to the slot selected just before it.
		for (int index = 0; index < 50; index++) {

			mProtocol.writeMacRegister(MacRegister.HST_RFTC_FRQCH_SEL, index);

			int flag = mProtocol.readMacRegister(MacRegister.HST_RFTC_FRQCH_CFG);
			// Bit 0 of the channel config marks the slot as enabled; only enabled slots are
			// listed.
			if ((flag & 0x01) > 0) {

				int multRat = 0, divRat = 0, freq = 0;
				flag = mProtocol.readMacRegister(MacRegister.HST_RFTC_FRQCH_DESC_PLLDIVMULT);

				multRat = (flag & 0xFFFF);
				divRat = ((flag >>> 16) & 0xFFFF);
				// Integer arithmetic with the division first: divRat 30 and multRat 4600 give
				// (24000000 / 120) * 4600 = 920000000. A divRat of 0 throws ArithmeticException
				// out of this method.
				freq = (24000000 / (4 * divRat)) * multRat;

				if (GlobalData.isLog(2)) {
					ATLog.d(TAG, "@@@@ DEBUG. MULT_RAT : %d, DIV_RAT : %d, FREQ : %d", multRat, divRat, freq);
				}

				list.add(new FreqChanItem(index, freq));
			}
		}

		// With no enabled slot, mFreqChannels keeps its previous value.
		if (list.size() > 0) {

			Collections.sort(list, new Comparator<FreqChanItem>() {

				@Override
				public int compare(FreqChanItem object1, FreqChanItem object2) {
					// Zero-padded nine-digit strings sort in the same order as the numbers, as
					// long as every frequency is non-negative and below 1000000000.
					return Collator.getInstance().compare(String.format(Locale.US, "%09d", object1.getFrequency()),
							String.format(Locale.US, "%09d", object2.getFrequency()));
				}
			});

			mFreqChannels = new FreqChanItem[list.size()];
			list.toArray(mFreqChannels);
		}
	}

	private void clearSelectionMasks() throws ATRfidReaderException {

		// Descriptors 0 to 7 are cleared.
		for (int i = 0; i < 8; i++) {
			clearSelectionMask(i);
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. clearSelectionMasks()");
		}
	}

	private void clearSelectionMask(int index) throws ATRfidReaderException {

		// The descriptor is selected first, and the four zero writes that follow apply to it.
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, index);
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, 0);
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_BANK, 0);
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_PTR, 0);
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_LEN, 0);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. clearSelectionMask(%d)", index);
		}
	}

	private ActionState getAction(AccessCommand command) {

		// Commands without a case below map to Stop.
		ActionState state = ActionState.Stop;

		switch ($SWITCH_TABLE$com$atid$lib$dev$rfid$protocol$type$AccessCommand()[command.ordinal()]) {
		case 2:
			state = ActionState.ReadMemory6c;
			break;
		case 3:
			state = ActionState.WriteMemory6c;
			break;
		case 4:
			state = ActionState.Kill;
			break;
		case 5:
			state = ActionState.Lock;
			break;
		case 7:
			state = ActionState.BlockWrite;
			break;
		case 8:
			state = ActionState.BlockErase;
			break;
		}

		return state;
	}

	@Override
	public void onCommandBegin(RfidPacketCommandBegin packet) {

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "EVENT. onCommandBegin([%s])", packet);
		}
		
		// Cleared per command so onCommandEnd can tell whether this command produced a tag access
		// result.
		mTagAccess = null;
		mPrevCommand = mLastCommand;
		mLastCommand = packet.getCommand();
		
		// Sync Command 
		if (mSyncMacCmd.isWaiting()) return;

		// Listeners are told only when no synchronous command is waiting.
		if (mListener != null) {
			mListener.onActionChanged(getAction());
		}
	}

	@Override
	public void onCommandEnd(RfidPacketCommandEnd packet) {

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "EVENT. onCommandEnd([%s])", packet);
		}

		packet.getTime();

		// Clear Error
		int nStatus = packet.getStatus();

		ATLog.i(TAG, "EVENT. RFID_PACKET_TYPE_COMMAND_END [%s]", packet.toString());
		// A non-zero status is cleared with CMD_CLRERR before the retry decision.
		if (nStatus != 0) {
			mProtocol.sendCommand(MacCommand.CMD_CLRERR);
			ATLog.i(TAG, "EVENT. RFID_PACKET_TYPE_COMMAND_END - send CLRERR ");
		}

		// Only single-shot work is restarted: any tag access command, or inventory outside
		// continuous mode, that was not canceled and produced no tag access result during this
		// command.
		if (((mLastCommand == MacCommand.CMD_18K6CINV && mIsContinuousMode == false) || mLastCommand == MacCommand.CMD_18K6CREAD
				|| mLastCommand == MacCommand.CMD_18K6CWRITE || mLastCommand == MacCommand.CMD_18K6CLOCK
				|| mLastCommand == MacCommand.CMD_18K6CKILL || mLastCommand == MacCommand.CMD_18K6CBLOCKERASE || mLastCommand == MacCommand.CMD_18K6CBLOCKWRITE)
				&& !mIsCanceled && mTagAccess == null) {

			int elapsedTick = (int) (SystemClock.elapsedRealtime() - mOperationTick);

			// An operation time of 0 means no limit. Otherwise the command is retried while time
			// remains: with 3000 ms set, 1200 ms elapsed retries and 3500 ms elapsed ends the
			// action.
			if (mOperationTime == 0 || mOperationTime > elapsedTick) {

				// Restart
				new Thread(new Runnable() {

					@Override
					public void run() {

						synchronized (mProtocol) {
							try {
								retryCommand();
							} catch (ATRfidReaderException e) {
								ATLog.e(TAG, e, "ERROR. onCommandEnd() - Failed to restart tag access [%s]", mLastCommand);

								mPrevCommand = mLastCommand;
								mLastCommand = MacCommand.CMD_NONE;

								if (mListener != null) {
									mListener.onActionChanged(getAction());
								}
							}

						}
					}
				}).start();
				// Returning here keeps mLastCommand set, so listeners see no state change while
				// the retry runs.
				return;
			}
		}

		mPrevCommand = mLastCommand;
		mLastCommand = MacCommand.CMD_NONE;

		if (mListener != null) {
			mListener.onActionChanged(getAction());
		}
	}

	/**
	 * One enabled frequency slot: its index (0 to 49) and the frequency derived from its PLL
	 * register. New items start in use.
	 */
	private class FreqChanItem {

		private boolean mIsUse;
		private int mSlot;
		private int mFreq;

		public FreqChanItem(int slot, int freq) {
			mSlot = slot;
			mFreq = freq;
			mIsUse = true;
		}

		public int getSlot() {
			return mSlot;
		}

		public int getFrequency() {
			return mFreq;
		}

		public boolean isUse() {
			return mIsUse;
		}

		public void setUse(boolean isUse) {
			mIsUse = isUse;
		}
	}
}
