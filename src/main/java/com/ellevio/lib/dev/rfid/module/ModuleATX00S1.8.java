package com.ellevio.lib.dev.rfid.module;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.QValue;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketInventory;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketTagAccess;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacError;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.InventoryTarget;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.HexUtil;
import com.ellevio.lib.util.StringUtil;
import com.ellevio.lib.util.SysUtil;

@SuppressLint("NewApi")
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

	private static final String TAG;

	private ProtocolATX00S1 mProtocol;

	private int mOperationTime;
	private int mPowerLevel;

	private Thread mOperationThread;
	private boolean mIsOperationAlive;
	private long mOperationTick;
	private boolean mIsContinuousMode;
	private boolean mIsReadSensor;
	private boolean mIsStopSensor;
	private RfidPacketInventory mTagAccess;
	private IModuleEventListener mListener;
	private MacCommand mLastCommand;
	private MacCommand mPrevCommand;

	@Override
	public void onInventory(RfidPacketInventory packet) {

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "EVENT. onInventory([%s])", packet);
		}

		// Without a listener the packet is dropped, so neither the last inventory packet nor
		// mPrevCommand is updated.
		if (mListener == null) {
			return;
		}

		mPrevCommand = mLastCommand;

		// Tags are reported to the listener only during an inventory command; during an access
		// command the packet is only kept for pairing below.
		if (mLastCommand == MacCommand.CMD_18K6CINV) {
			mListener.onReadTag(packet.getData(), packet.getRssi(), packet.getPhase());
		}

		// Kept so the next onTagAccess can report the EPC, RSSI and phase of the tag that was
		// singulated for the access.
		mTagAccess = packet;
	}

	@Override
	public void onTagAccess(RfidPacketTagAccess packet) {
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "EVENT. onTagAccess([%s])", packet);
		}

		if (mListener == null) {
			return;
		}

		// An access result is reported only after an inventory packet has been seen; without one
		// there is no EPC to pair it with.
		if (mTagAccess == null) {
			ATLog.e(TAG, "ERROR. onTagAccess([%s]) - Failed to invalid inventory for access", packet);
			return;
		}

		ActionState action = getAction(packet.getAccessCommand());

		// Results whose access command maps to a different action than the one now running are
		// dropped.
		if (getAction() != action) {
			ATLog.e(TAG, "ERROR. onTagAccess([%s]) - Invalid Action", packet);
			return;
		}

		ResultCode error = ResultCode.NoError;

		// Map the backscatter error code first, then the MAC access error code
		if (packet.getWriteWordCount() <= 0) {
			switch (packet.getBackscatterErrorCode()) {
			case 15:
				error =  ResultCode.NonSpecificError;
				break;

			case 3:
				error =  ResultCode.MemoryOverrun;
				break;

			case 4:
				error =  ResultCode.MemoryLocked;
				break;

			case 11:
				error =  ResultCode.InsufficientPower;
				break;

			default:
				switch (packet.getMacAccessErrorCode()) {

				case 1:
					error =  ResultCode.HandleMismatch;
					break;

				case 2:
					error =  ResultCode.CRCError;
					break;

				case 3:
					error =  ResultCode.NoTagReply;
					break;

				case 4:
					error =  ResultCode.InvalidPassword;
					break;

				case 5:
					error =  ResultCode.ZeroKillPassword;
					break;

				case 65535:
					error =  ResultCode.OperationFailed;
					break;

				case 9:
					error = ResultCode.OutOfRetries;
					break;

				case 7:
					error = ResultCode.CommandFormatError;
					break;

				case 8:
					error = ResultCode.ReadCountInvalid;
					break;

				case 6:
					error = ResultCode.TagLost;
					break;
				}
				break;
			}
		}

		// The reported EPC, RSSI and phase come from the stored inventory packet, and the payload
		// comes from the access packet.
		mListener.onAccessResult(error, action, mTagAccess.getData(), packet.getData(), mTagAccess.getRssi(), mTagAccess.getPhase());
	}
    
    private void beginOperation() {
		// With a non-positive operation time no timer thread is started.
		if( mOperationTime <= 0 ) return;

    	// Any running thread is stopped and joined first, so at most one operation thread exists.
    	endOperation();
    	
		mOperationThread = new Thread(procOperation);
		mOperationThread.start();

		if( GlobalData.isLog(2) ) {
			ATLog.i(TAG, "INFO. beginOperation()");
		}
	}

    private void endOperation() {
		if( mOperationThread == null ) return;
		
		// The alive flag is cleared before join, and join blocks the caller until the thread has
		// finished.
		mIsOperationAlive = false;

		try {
			mOperationThread.join();
		} catch (InterruptedException e) {
			ATLog.e(TAG, "ERROR. endOperation() - Failed to end thread", e);
		}

		// The reference is dropped even if join was interrupted.
		mOperationThread = null;

		if( GlobalData.isLog(2) ) {
			ATLog.i(TAG, "INFO. endOperation()");
		}
	}

	private class FreqChanItem {
		
		private int mSlot;
		private int mFreq;
		private boolean mIsUse;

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

		public void setUse(boolean flag) {
			mIsUse = flag;
		}
	}

	private class OptionValues {
		private Default mDefault = new Default();

		private int mOperationTime = 0;
		private int mInventoryTime = 0;
		private int mIdleTime = 0;
		private InventorySession mInventorySession = InventorySession.S2;
		private InventoryTarget mInventoryTarget = InventoryTarget.AB;
		private QValue mQValue = new QValue();
		private int mPowerLevel = 0;

		public OptionValues() {
			
		}
		
		/**
		 * Defaults are captured from the module only once, and the current values are seeded from
		 * them on that first call.
		 */
		public void initDefaultValues() {
			if (!mDefault.isInitialized()) {
				mDefault.init();

				setCurrentOperationTime(mDefault.mOperationTime);
				setCurrentInventoryTime(mDefault.mInventoryTime);
				setCurrentIdleTime(mDefault.mIdleTime);
				setCurrentInventorySession(mDefault.mInventorySession);
				setCurrentInventoryTarget(mDefault.mInventoryTarget);
				setCurrentQValue(mDefault.mQValue);
				setCurrentPowerLevel(mDefault.mPowerLevel);
			}

		}

		public void loadDefaultValues() {
			mDefault.load();
		}

		/**
		 * Each setter is tried on its own, so one rejected value does not stop the remaining
		 * values from being applied.
		 */
		public void loadCurrentValues() {

			ModuleATX00S1.this.setOperationTime(mOperationTime);
			if (GlobalData.isLog(2)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setPowerLevel mOperationTime:%d", mOperationTime);
			}

			try {
				ModuleATX00S1.this.setInventoryTime(mInventoryTime);
				if (GlobalData.isLog(2)) {
					ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mInventoryTime:%d", mInventoryTime);
				}
			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, "ERROR. OptionValues.loadCurrentValues setInventoryTime(%d) failed!", mInventoryTime);
			}

			try {
				ModuleATX00S1.this.setIdleTime(mIdleTime);
				if (GlobalData.isLog(2)) {
					ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mIdleTime:%d", mIdleTime);
				}

			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, "ERROR. OptionValues.loadCurrentValues setIdleTime(%d) failed!", mIdleTime);
			}

			try {
				ModuleATX00S1.this.setInventorySession(mInventorySession);
				if (GlobalData.isLog(2)) {
					ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mInventorySession:%s", mInventorySession);
				}
			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, "ERROR. OptionValues.loadCurrentValues setInventorySession(%s) failed!", mInventorySession);
			}

			try {
				ModuleATX00S1.this.setInventoryTarget(mInventoryTarget);
				if (GlobalData.isLog(2)) {
					ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mInventoryTarget:%s", mInventoryTarget);
				}
			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, "ERROR. OptionValues.loadCurrentValues setInventoryTarget(%s) failed!", mInventoryTarget);
			}

			try {
				ModuleATX00S1.this.setQValue(mQValue);
				if (GlobalData.isLog(2)) {
					ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mQValue:%s", mQValue);
				}
			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, "ERROR. OptionValues.loadCurrentValues setQValue(%s) failed!", mQValue);
			}

			ModuleATX00S1.this.setPowerLevel(mPowerLevel);
			if (GlobalData.isLog(2)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setPowerLevel mPowerLevel:%d", mPowerLevel);
			}

		}

		public void setCurrentOperationTime(int value) {
			mOperationTime = value;
			if (GlobalData.isLog(2)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setCurrentOperationTime mOperationTime:%d", mOperationTime);
			}
		}

		public void setCurrentInventoryTime(int value) {
			mInventoryTime = value;
			if (GlobalData.isLog(2)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setCurrentInventoryTime mInventoryTime:%d", mInventoryTime);
			}
		}

		public void setCurrentIdleTime(int value) {
			mIdleTime = value;
			if (GlobalData.isLog(2)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setCurrentIdleTime mIdleTime:%d", mIdleTime);
			}
		}

		public void setCurrentInventorySession(InventorySession value) {
			mInventorySession = value;
			if (GlobalData.isLog(2)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setCurrentInventorySession mInventorySession:%s", mInventorySession);
			}
		}

		public void setCurrentInventoryTarget(InventoryTarget value) {
			mInventoryTarget = value;
			if (GlobalData.isLog(2)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setCurrentInventoryTarget mInventoryTarget:%s", mInventoryTarget);
			}
		}

		public void setCurrentQValue(QValue value) {
			mQValue = value;
			if (GlobalData.isLog(2)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setCurrentQValue mQValue:%s", mQValue);
			}
		}

		public void setCurrentPowerLevel(int value) {
			mPowerLevel = value;
			if (GlobalData.isLog(2)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setCurrentPowerLevel mPowerLevel:%d", mPowerLevel);
			}
		}

		private class Default {
			private int mOperationTime = 0;
			private int mInventoryTime = 0;
			private int mIdleTime = 0;
			private InventorySession mInventorySession = InventorySession.S2;
			private InventoryTarget mInventoryTarget = InventoryTarget.AB;
			private QValue mQValue = new QValue();
			private int mPowerLevel = 0;

			private boolean mInitialized = false;

			public Default() {

			}

			public boolean isInitialized() {
				return mInitialized;
			}

			public void init() {
				if (mInitialized) {
					ATLog.i(TAG, "Already initialized.");
					return;
				}

				// The flag is set before the reads, so a read that fails keeps the field's initial
				// value and is not retried on a later call.
				mInitialized = true;
				mOperationTime = ModuleATX00S1.this.getOperationTime();

				try {
					mInventoryTime = ModuleATX00S1.this.getInventoryTime();
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, "ERROR. OptionValues.Default.init getInventoryTime() failed!");
				}

				try {
					mIdleTime = ModuleATX00S1.this.getIdleTime();
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, "ERROR. OptionValues.Default.init getIdleTime() failed!");
				}

				try {
					mInventorySession = ModuleATX00S1.this.getInventorySession();
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, "ERROR. OptionValues.Default.init getInventorySession() failed!");
				}

				try {
					mInventoryTarget = ModuleATX00S1.this.getInventoryTarget();
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, "ERROR. OptionValues.Default.init getInventoryTarget() failed!");
				}

				try {
					mQValue = ModuleATX00S1.this.getQValue();
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, "ERROR. OptionValues.Default.init getQValue() failed!");
				}

				mPowerLevel = ModuleATX00S1.this.getPowerLevel();
			}

			public void load() {
				// Loading before init would push the field initial values rather than module
				// values, so it is refused.
				if (!mInitialized) {
					ATLog.i(TAG, "Not initialized.");
					return;
				}

				ModuleATX00S1.this.setOperationTime(mOperationTime);

				try {
					ModuleATX00S1.this.setInventoryTime(mInventoryTime);
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, "ERROR. OptionValues.Default.load setInventoryTime(%d) failed!", mInventoryTime);
				}

				try {
					ModuleATX00S1.this.setIdleTime(mIdleTime);
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, "ERROR. OptionValues.Default.load setIdleTime(%d) failed!", mIdleTime);
				}

				try {
					ModuleATX00S1.this.setInventorySession(mInventorySession);
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, "ERROR. OptionValues.Default.load setInventorySession(%s) failed!",
							mInventorySession);
				}

				try {
					ModuleATX00S1.this.setInventoryTarget(mInventoryTarget);
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, "ERROR. OptionValues.Default.load setInventoryTarget(%s) failed!", mInventoryTarget);
				}

				try {
					ModuleATX00S1.this.setQValue(mQValue);
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, "ERROR. OptionValues.Default.load setQValue(%s) failed!", mQValue);
				}

				ModuleATX00S1.this.setPowerLevel(mPowerLevel);
			}
		}
	}
	
	/**
	 * Loops one read per pass until mIsReadSensor is cleared, either by the stop check below or
	 * from outside the thread.
	 */
	private class ReadMemory6cExThread implements Runnable {

		private static final int retryAccessCount = 7;

		/**
		 * This shadows the outer mIsContinuousMode and holds the value given to the constructor.
		 */
		private boolean mIsContinuousMode;
		private BankType mBank;
		private int mOffset;
		private int mLength;
		private String mPassword;
		private EpcMatchParam mEpc;
		private int mDelay;
		private boolean isResult;

		public ReadMemory6cExThread(boolean continuousMode, BankType bank, int offset, int length, String password,
				EpcMatchParam epc, int delay) {

			mIsContinuousMode = continuousMode;

			mBank = bank;
			mOffset = offset;
			mLength = length;
			mPassword = password;
			mEpc = epc;
			mDelay = delay;

			isResult = true;
		}

		@Override
		public void run() {
			while (ModuleATX00S1.this.mIsReadSensor) {

				try {
					// A failure here is only logged, and the read is still issued with whatever
					// access parameters the module already holds.
					setTagAccessParam(mIsContinuousMode, mEpc);
				} catch (ATRfidReaderException e) {
					ATLog.e(TAG, e,
							"ERROR. ReadMemory6cExThread(%s, %d, %d, [%s], [%s]) - Failed to set tag access parameter [%s]",
							mBank, mOffset, mLength, StringUtil.toString(mPassword, "NULL"), mEpc != null ? mEpc
									: "NULL", e.getCode());
				}

				// All access registers must be written before readMemory6cEx issues the command
				// that uses them.
				mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, retryAccessCount);
				mProtocol.writeMacRegister(MacRegister.HST_TAGACC_BANK, mBank.getValue());
				mProtocol.writeMacRegister(MacRegister.HST_TAGACC_PTR, mOffset);
				mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, mLength);

				try {
					// If the password cannot be parsed, ACCPWD keeps its previous value and the
					// read still goes ahead.
					mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD, HexUtil.toInteger(mPassword));
				} catch (Exception e) {
					ATLog.e(TAG, e, "ERROR. ReadMemory6cExThread(%s, %d, %d, [%s], [%s]) - Invalid password Fomat",
							mBank, mOffset, mLength, StringUtil.toString(mPassword, "NULL"), mEpc != null ? mEpc
									: "NULL");
				}

				// Set before the command is issued, so onInventory sees an access command and does
				// not report the inventory packet as a read tag.
				mLastCommand = MacCommand.CMD_18K6CREAD;
				isResult = mProtocol.readMemory6cEx(MacCommand.CMD_18K6CREAD);
				// Records when the latest read was issued.
				mOperationTick = SystemClock.elapsedRealtime();

				if (GlobalData.isLog(2)) {
					ATLog.i(TAG, "INFO. ReadMemory6cExThread(%s, %d, %d, [%s], [%s])", mBank, mOffset, mLength,
							StringUtil.toString(mPassword, "NULL"), mEpc != null ? mEpc : "NULL");
				}

				// The loop ends by itself only when a stop was requested, the read was accepted
				// and the protocol reports the stop as done. Otherwise it keeps reading.
				if (mIsStopSensor) {
					if (isResult && mProtocol.isStopReadMemory6cExDone()) {
						mIsReadSensor = false;
					}
				}

				// The 10 ms pause keeps the loop from issuing commands back to back.
				SysUtil.sleep(10);
			}

			// Reset so that inventory packets arriving later are not treated as part of this read.
			mLastCommand = MacCommand.CMD_NONE;
		}
	}

	/**
	 * A one-slot handshake: setCommnad arms the wait, setResponse fills mRes and wakes the waiter,
	 * and waitResponse returns mRes.
	 */
	private class SyncMacCommand {

		private MacCommand mCmd = MacCommand.CMD_NONE;
		private MacError mRes;
		private int mAddr = 0;
		private int mValue = 0;
		private boolean mIsWait = false;

		public void setCommnad(MacCommand cmd) {
			mCmd = cmd;
			mIsWait = true;
		}

		/**
		 * An elapsed timeout does not throw. It returns whatever mRes holds, which may be null or
		 * a result from an earlier command. Only an interrupt throws Timeout. As with Object.wait,
		 * a timeout of 0 waits until notified.
		 */
		public MacError waitResponse(int timeout) throws ATRfidReaderException {
			if (GlobalData.isLog(2)) {
				ATLog.d(TAG, "DEBUG. waitResponse([%s], %d)", mCmd, timeout);
			}

			// When no command is armed, this returns mRes at once without waiting.
			if (mIsWait) {
				try {

					synchronized (this) {
						wait(timeout);
					}

				} catch (InterruptedException e) {
					mIsWait = false;
					throw new ATRfidReaderException(ResultCode.Timeout);
				}

				mIsWait = false;
			}

			if (GlobalData.isLog(2)) {
				ATLog.d(TAG, "DEBUG. waitResponse([%s], %d) - [%s]", mCmd, timeout, mRes);
			}

			return mRes;
		}

		public void setResponse(MacError res) {
			// A response that arrives while nothing is armed is discarded and leaves mRes
			// unchanged.
			if (!mIsWait) {
				return;
			}

			mRes = res;

			if (GlobalData.isLog(2)) {
				ATLog.i(TAG, "DEBUG. setResponse([%s], [%s])", mCmd, mRes);
			}

			synchronized (this) {
				notifyAll();
			}

		}

		public MacError getResult() {
			return mRes;
		}

		public MacCommand getCommand() {
			return mCmd;
		}

		public int getAddress() {
			return mAddr;
		}

		public void setAddress(int address) {
			mAddr = address;
		}

		public int getValue() {
			return mValue;
		}

		public void setValue(int value) {
			mValue = value;
		}

		public boolean isWaiting() {
			return mIsWait;
		}
	}
}
