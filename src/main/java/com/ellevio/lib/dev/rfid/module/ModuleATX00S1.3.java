package com.ellevio.lib.dev.rfid.module;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.LockParam;
import com.ellevio.lib.dev.rfid.param.RangeValue;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketInventory;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.HexUtil;
import com.ellevio.lib.util.StringUtil;

/**
 * Runs tag access by writing MAC registers and then requesting a command. Each access method
 * returns NoError once the command is requested; the tag's result is not awaited here.
 */
@SuppressLint("NewApi")
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

	/**
	 * Logger TAG
	 */
	private final static String TAG = ModuleATX00S1.class.getSimpleName();

	/**
	 * RFID Protocol Module
	 */
	private ProtocolATX00S1 mProtocol;

	private RangeValue mPowerRange;
	private int mAntCycles;
	private int mInvCount;
	private int mDWellTime;
	private int mPowerLevel;
	/**
	 * CMD_NONE means no command is pending; stopOperation relies on this.
	 */
	private MacCommand mLastCommand;

	/**
	 * RFID Tag Access Parameter
	 */
	private RfidPacketInventory mTagAccess;

	private boolean mIsCanceled;
	private long mOperationTick;
	private boolean mIsReadSensor;
	private boolean mIsStopSensor;
	private OptionValues mOptionValues;

	// ****************************************************************************
	//
	// Rfid Tag Access Methods
	//
	// ****************************************************************************

	public ResultCode readMemory(BankType bank, int address, int length, String accessPassword, EpcMatchParam epcMatch) {
		mTagAccess = null;
		mIsCanceled = false;
		// A null or empty password becomes eight zeros; other lengths other than 8 go through
		// PadRight before hex parsing.
		if (StringUtil.isNullOrEmpty(accessPassword)) {
			accessPassword = "00000000";
		} else if (accessPassword.length() != 8) {
			accessPassword = PadRight(accessPassword);
		}
		try {
			// Set Tag Access Parameters
			setTagAccessParam(false, epcMatch);
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, e, "ERROR. readMemory(%s, %d, %d, [%s], [%s]) - Failed to set tag access parameter [%s]", bank, address, length, StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch, e.getCode());
			// Every failure here is reported as InvalidParameter, whatever code the exception
			// carried.
			return ResultCode.InvalidParameter;
		}

		// Set Tag Access Parameter
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x00000007);
		// The bank, pointer and count registers must be written before the command is requested,
		// because the request uses whatever the registers hold.
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_BANK, bank.getValue());
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_PTR, address);
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, length);
		try {
			// A password that is not valid hex fails here, after the earlier registers are already
			// written; those writes are not rolled back.
			mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD, HexUtil.toInteger(accessPassword));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. readMemory(%s, %d, %d, [%s], [%s]) - Invalid password Fomat", bank, address, length, StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
			return ResultCode.InvalidParameter;
		}

		try {
			// Request Command
			requestCommand(MacCommand.CMD_18K6CREAD);
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, e, "ERROR. readMemory(%s, %d, %d, [%s], [%s]) - Failed to request command [%s]", bank, address, length, StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch, e.getCode());
			// Unlike the parameter step, a failed request passes the exception's own code back to
			// the caller.
			return e.getCode();
		}
		// The operation start time is recorded only after the command was requested successfully.
		mOperationTick = SystemClock.elapsedRealtime();
		// Debug Message
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. readMemory(%s, %d, %d, [%s], [%s])", bank, address, length, StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
		}
		return ResultCode.NoError;
	}

	public ResultCode writeMemory(BankType bank, int address, String writeData, String accessPassword, EpcMatchParam epcMatch) {
		if (StringUtil.isNullOrEmpty(accessPassword)) {
			accessPassword = "00000000";
		} else if (accessPassword.length() != 8) {
			accessPassword = PadRight(accessPassword);
		}
		// Input is validated before mTagAccess and mIsCanceled are reset, so a rejected call
		// leaves the previous operation state untouched.
		if (writeData == null) {
			ATLog.e(TAG, "ERROR. writeMemory(%s, %d, [%s], [%s], [%s]) - Failed to invalid parameter", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
			return ResultCode.InvalidParameter;
		}

		// Valid Write Data Length : 1~256 hex characters
		if (writeData.length() <= 0 || writeData.length() > 256) {
			ATLog.e(TAG, "ERROR. writeMemory(%s, %d, [%s], [%s], [%s]) - Failed to invalid write data length", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
			return ResultCode.InvalidParameter;
		}
		mTagAccess = null;
		mIsCanceled = false;
		try {
			// Set Tag Access Parameters
			setTagAccessParam(false, epcMatch);
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, e, "ERROR. writeMemory(%s, %d, [%s], [%s], [%s]) - Failed to set tag access parameter [%s]", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch, e.getCode());
			return ResultCode.InvalidParameter;
		}

		// Set Tag Access Parameter
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x00000007);
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_BANK, bank.getValue());
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_PTR, address);
		// 1~64 words
		int cntWord = (int) Math.ceil(writeData.length() / 4.0);
		String writeDataHex = StringUtil.padRight(writeData, cntWord * 4, '0');

		if (GlobalData.isLog(2)) {
			ATLog.d(TAG, "@@@@ DEBUG. writeMemory [%d] [%s]", cntWord, writeDataHex);
		}
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, cntWord);
		boolean exist = true;
		int dataIndex = 0;
		// Each register holds one word as (word index << 16) | word; for word index 1 holding
		// 0xAB00 the value is 0x0001AB00. The sixteen HST_TAGWRDAT registers are reused per
		// select, and 64 words at most need only selects 0 to 3.
		for (int select = 0; select < 8 && exist; select++) {
			// set select
			mProtocol.writeMacRegister(MacRegister.HST_TAGWRDAT_SEL, select);
			if (GlobalData.isLog(2)) {
				ATLog.d(TAG, "@@@@ DEBUG. HST_TAGWRDAT_SEL : %d", select);
			}
			for (int i = 0; i < 16 && exist; i++) {
				int writeValue = 0;
				if (dataIndex < cntWord) {
					try {
						// convert to int {word index}{1word}
						writeValue = dataIndex << 16;
						writeValue += 0x0000FFFF & HexUtil.toShort(writeDataHex, dataIndex* 2);
					} catch (Exception e) {
						ATLog.e(TAG, e, "ERROR. Invalid Data Fomat ([%s])", StringUtil.toString(writeDataHex, "NULL"));
						return ResultCode.InvalidParameter;
					}
				} else {
					writeValue = 0;
					exist = false;
				}
				if (GlobalData.isLog(2)) {
					ATLog.d(TAG, "@@@@ DEBUG. Make Value : [%08X] {%d, %d, %d/%d, %s}", writeValue, select, i, dataIndex, cntWord, exist);
				}
				dataIndex++;
				// Clearing exist here stops both loops right after the last word, so no trailing
				// empty registers or selects are written.
				if (dataIndex >= cntWord) {
					exist = false;
				}
				MacRegister reg = MacRegister.valueOf(MacRegister.HST_TAGWRDAT_0.getValue() + i);
				mProtocol.writeMacRegister(reg, writeValue);
				if (GlobalData.isLog(2)) {
					ATLog.d(TAG, "@@@@ DEBUG. %s : %08X", reg, writeValue);
				}
			}
		}

		try {
			mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD, HexUtil.toInteger(accessPassword));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. Invalid password Fomat ([%s])", StringUtil.toString(accessPassword, "NULL"));
			return ResultCode.InvalidParameter;
		}

		try {
			// Request Command
			requestCommand(MacCommand.CMD_18K6CWRITE);
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, e, "ERROR. writeMemory(%s, %d, [%s], [%s], [%s]) - Failed to request command [%s]", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch, e.getCode());
			return e.getCode();
		}
		mOperationTick = SystemClock.elapsedRealtime();
		// Debug Message
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. writeMemory(%s, %d, [%s], [%s], [%s])", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
		}
		return ResultCode.NoError;
	}

	public ResultCode lock(LockParam lockParam, String accessPassword, EpcMatchParam epcMatch) {
		mTagAccess = null;
		mIsCanceled = false;
		if (StringUtil.isNullOrEmpty(accessPassword)) {
			accessPassword = "00000000";
		} else if (accessPassword.length() != 8) {
			accessPassword = PadRight(accessPassword);
		}

		try {
			// Set Tag Access Parameters
			setTagAccessParam(false, epcMatch);
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, e, "ERROR. lock([%s], [%s], [%s]) - Failed to set tag access parameter [%s]", lockParam == null ? "NULL" : lockParam, StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch, e.getCode());
			return ResultCode.InvalidParameter;
		}

		// Set Tag Access Parameter
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_LOCKCFG, lockParam.getValue());
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x00000007);
		try {
			mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD, HexUtil.toInteger(accessPassword));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. Invalid password Fomat ([%s])", StringUtil.toString(accessPassword, "NULL"));
			return ResultCode.InvalidParameter;
		}
		try {
			// Request Command
			requestCommand(MacCommand.CMD_18K6CLOCK);
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, e, "ERROR. lock([%s], [%s], [%s]) - Failed to request command [%s]", lockParam == null ? "NULL" : lockParam, StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch, e.getCode());
			return e.getCode();
		}
		mOperationTick = SystemClock.elapsedRealtime();
		// Debug Message
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. lock([%s], [%s], [%s])", lockParam == null ? "NULL" : lockParam, StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
		}
		return ResultCode.NoError;
	}

	public ResultCode kill(String accessPassword, EpcMatchParam epcMatch) {
		mTagAccess = null;
		mIsCanceled = false;
		if (StringUtil.isNullOrEmpty(accessPassword)) {
			accessPassword = "00000000";
		} else if (accessPassword.length() != 8) {
			accessPassword = PadRight(accessPassword);
		}

		try {
			// Set Tag Access Parameters
			setTagAccessParam(false, epcMatch);
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, e, "ERROR. kill([%s], [%s]) - Failed to set tag access parameter [%s]", StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch, e.getCode());
			return ResultCode.InvalidParameter;
		}

		// Set Tag Access Parameter
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x00000007);
		try {
			// The password goes to the kill password register, not the access password register
			// used by the other operations.
			mProtocol.writeMacRegister(MacRegister.HST_TAGACC_KILLPWD, HexUtil.toInteger(accessPassword));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. Invalid password Fomat ([%s])", StringUtil.toString(accessPassword, "NULL"));
			return ResultCode.InvalidParameter;
		}
		try {
			// Request Command
			requestCommand(MacCommand.CMD_18K6CKILL);
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, e, "ERROR. kill([%s], [%s]) - Failed to request command [%s]", StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch, e.getCode());
			return e.getCode();
		}
		mOperationTick = SystemClock.elapsedRealtime();
		// Debug Message
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. kill([%s], [%s])", StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
		}
		return ResultCode.NoError;
	}

	public ResultCode blockWrite(BankType bank, int address, String writeData, String accessPassword, EpcMatchParam epcMatch) {
		if (StringUtil.isNullOrEmpty(accessPassword)) {
			accessPassword = "00000000";
		} else if (accessPassword.length() != 8) {
			accessPassword = PadRight(accessPassword);
		}
		if (writeData == null) {
			ATLog.e(TAG, "ERROR. blockWrite(%s, %d, [%s], [%s], [%s]) - Failed to invalid parameter", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
			return ResultCode.InvalidParameter;
		}
		// Valid Write Data Length : 1~256 hex characters
		if (writeData.length() <= 0 || writeData.length() > 256) {
			ATLog.e(TAG, "ERROR. blockWrite(%s, %d, [%s], [%s], [%s]) - Failed to invalid write data length", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
			return ResultCode.InvalidParameter;
		}

		mTagAccess = null;
		mIsCanceled = false;
		try {
			// Set Tag Access Parameters
			setTagAccessParam(false, epcMatch);
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, e, "ERROR. blockWrite(%s, %d, [%s], [%s], [%s]) - Failed to set tag access parameter [%s]", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch, e.getCode());
			return ResultCode.InvalidParameter;
		}

		// Set Tag Access Parameter
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x00000007);
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_BANK, bank.getValue());
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_PTR, address);
		// 1~64 words
		int cntWord = (int) Math.ceil(writeData.length() / 4.0);
		String writeDataHex = StringUtil.padRight(writeData, cntWord * 4, '0');

		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, cntWord);
		boolean exist = true;
		int dataIndex = 0;
		for (int select = 0; select < 8 && exist; select++) {
			// set select
			mProtocol.writeMacRegister(MacRegister.HST_TAGWRDAT_SEL, select);
			// Each register packs two words: the earlier word in the low half and the next word in
			// the high half. Words 0x1234 then 0xAB00 give 0xAB001234, so 64 words fill 32
			// registers across selects 0 and 1.
			for (int i = 0; i < 16 && exist; i++) {
				int writeValue = 0;
				if (dataIndex < cntWord) {
					try {
						// convert to int {1word}{1word}
						writeValue = HexUtil.toShort(writeDataHex, dataIndex*2);

					} catch (Exception e) {
						ATLog.e(TAG, e, "ERROR. Invalid Data Fomat ([%s])", StringUtil.toString(writeDataHex, "NULL"));
						return ResultCode.InvalidParameter;
					}
				} else {
					writeValue = 0;
					exist = false;
				}
				// fill one more word if exist
				dataIndex++;
				if (dataIndex < cntWord) {
					try {
						writeValue += HexUtil.toShort(writeDataHex, dataIndex*2) << 16;
					} catch (Exception e) {
						ATLog.e(TAG, e, "ERROR. Invalid Data Fomat ([%s])", StringUtil.toString(writeDataHex, "NULL"));
						return ResultCode.InvalidParameter;
					}
				} else {
					exist = false;
				}
				dataIndex++;
				if (dataIndex >= cntWord) {
					exist = false;
				}
				MacRegister reg = MacRegister.valueOf(MacRegister.HST_TAGWRDAT_0.getValue() + i);
				mProtocol.writeMacRegister(reg, writeValue);
			}
		}
		try {
			mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD, HexUtil.toInteger(accessPassword));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. blockWrite(%s, %d, [%s], [%s], [%s]) - Invalid password Fomat", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
			return ResultCode.InvalidParameter;
		}

		try {
			// Request Command
			requestCommand(MacCommand.CMD_18K6CBLOCKWRITE);
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, e, "ERROR. blockWrite(%s, %d, [%s], [%s], [%s]) - Failed to request command [%s]", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch, e.getCode());
			return e.getCode();
		}
		mOperationTick = SystemClock.elapsedRealtime();
		// Debug Message
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. blockWrite(%s, %d, [%s], [%s], [%s])", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
		}
		return ResultCode.NoError;
	}

	public ResultCode stopOperation() {
		// Locked on the protocol object so cancellation does not interleave with other protocol
		// access. mIsCanceled is set before anything else.
		synchronized (mProtocol) {
			mIsCanceled = true;
			endOperation();
			// CMD_NONE means nothing is pending, so endCommand is sent only while a command is
			// active.
			if (mLastCommand != MacCommand.CMD_NONE) {
				mProtocol.endCommand();
			}
			// A sensor read in progress is stopped separately, and mIsStopSensor records that this
			// stop was requested.
			if (mIsReadSensor) {
				mProtocol.stopReadMemory6cEx();
				mIsStopSensor = true;
			}
			if (GlobalData.isLog(2)) {
				ATLog.i(TAG, "INFO. stopOperation()");
			}
		}
		return ResultCode.NoError;
	}

	public ResultCode defaultProperties() {
		// Only the option values are reset; nothing is written to the module here.
		mOptionValues.loadDefaultValues();
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. defaultProperties()");
		}
		return ResultCode.NoError;
	}

	public int getPowerLevel() {
		// Descriptor 0 must be selected before HST_ANT_DESC_RFPOWER is read, or another antenna's
		// value may be returned.
		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_SEL, 0);
		// This local variable shadows the field, so reading the level leaves the cached
		// mPowerLevel unchanged.
		int mPowerLevel = mProtocol.readMacRegister(MacRegister.HST_ANT_DESC_RFPOWER);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getPowerLevel() - [%d]", mPowerLevel);
		}
		return mPowerLevel;
	}

	public void setPowerLevel(int value) {
		mPowerLevel = value;
		mOptionValues.setCurrentPowerLevel(mPowerLevel);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setPowerLevel(%d)", mPowerLevel);
		}
		// The option value above keeps the requested level; only the register gets the clamped
		// one. With a maximum of 300, a request of 350 stores 350 as the option and writes 300.
		if (mPowerLevel > mPowerRange.getMax()) {
			mPowerLevel = mPowerRange.getMax();
			ATLog.i(TAG, "INFO. setPowerLevel(%d) - changed Max Power [%d]", value, mPowerLevel);
		}
		if (mPowerLevel < mPowerRange.getMin()) {
			mPowerLevel = mPowerRange.getMin();
			ATLog.i(TAG, "INFO. setPowerLevel(%d) - changed Min Power [%d]", value, mPowerLevel);
		}
		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_SEL, 0);
		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_RFPOWER, mPowerLevel);
		// MAC_ERROR is only logged; the caller gets no failure signal from this method.
		int error = mProtocol.readMacRegister(MacRegister.MAC_ERROR);
		if (error != 0) {
			ATLog.e(TAG, "ERROR. Failed to set Power Level - [0x%08X]", error);
		}
	}

	public int getAntennaCycleCount() {
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getAntennaCycleCount() - [%d]", mAntCycles);
		}
		return mAntCycles;
	}

	public void setAntennaCycleCount(int value) {
		// Only the low 16 bits are kept; 0x10005 becomes 5 and -1 becomes 65535.
		mAntCycles = 0xFFFF & value;
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setAntennaCycleCount(%d)", mAntCycles);
		}
	}

	public int getDWellTime() {
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getDWellTime() - [%d]", mDWellTime);
		}
		return mDWellTime;
	}

	public void setDWellTime(int value) {
		// Stored with no range check and not written to the module here.
		mDWellTime = value;
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setDWellTime(%d)", mDWellTime);
		}
	}

	public int getInventoryRoundCount() {
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getInventoryRoundCount() - [%d]", mInvCount);
		}
		return mInvCount;
	}

}
