package com.ellevio.lib.dev.rfid.module;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg0Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg2Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstQueryCfgParam;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.param.RangeValue;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketInventory;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.SysUtil;

@SuppressLint("NewApi")
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {
	private static final String TAG = "ModuleATX00S1";
	private static final int LEVEL = 2;
    private static final int RETRY_TIME = 500;
    private static final int DEFAULT_RETRY_COUNT = 7;
    private static final int MAX_RETRY_COUNT = 5;

    private static final int BYTE_BIT = 8;
    private static final int WORD_BIT = 16;
    private static final int DWORD_BIT = 32;

    private static final int WORD_LEN = 2;
    private static final int DWORD_LEN = 4;

    private static final int DWORD_BIT_LEN = 8;

    /**
     * The 16-bit OEM address at shift 0 plus the 16-bit RFU1 field fill one DWORD_BIT (32-bit)
     * word.
     */
    private static final long HST_OEM_ADDR_OEMADDR_SHIFT = 0L;
    private static final long HST_OEM_ADDR_OEMADDR_SIZE = 16L;
    private static final long HST_OEM_ADDR_RFU1_SIZE = 16L;

    // Xc1003
    private static final String VERSION_NAME_XC1003_1 = "XC1003-1";
    private static final String SERIAL_NO_ATM500S_1 = "ATM500S-1";

    // AT500S
    private static final int TARGET_R500 = 3;
    private static final String VERSION_NAME_AT500S_1 = "AT500S-1";
    private static final String SERIAL_NO_AT500S_1 = "ImpinjSerialNum01";

    // AT900MI
    private static final int TARGET_R2000 = 2;
    private static final String VERSION_NAME_I2000 = "AT900MI";
    private static final String SERIAL_NO_AT900MI = "IDRO900MI";

    private static final int MAX_MASK_BYTE_LEN = 32;
    private static final int DEFAULT_INVENTORY_COUNT = 8192;
    private static final String DEFAULT_PASSWORD = "00000000";
    /**
     * Equals the length of DEFAULT_PASSWORD.
     */
    private static final int DEFAULT_PASSWORD_LENGTH = 8;

    private static final int MAX_SELECTION_MASK_COUNT = 8;
    /**
     * 0xFFFF is 65535, the largest unsigned 16-bit value.
     */
    private static final int MAX_ANT_CYCLES = 0xFFFF;

    private static final int MAX_WRITE_SEL = 8;
    private static final int MAX_WRITE_INDEX = 16;
    private static final int MIN_WRITE_DATA_LEN = 4;
    private static final int MAX_WRITE_DATA_LEN = 256;

    // RF Power
    private static final int TARGET_R1000 = 1;
    /**
     * Power values are in tenths of dBm, as the names show: 270 is 27 dBm and MIN_RF_POWER 100 is
     * 10 dBm.
     */
    private static final int MIN_RF_POWER = 100;
    private static final int MAX_XC1003_RF_POWER_26dBm = 260;
    private static final int MAX_RF_POWER_27dBm = 270;
    private static final int MAX_RF_POWER_30dBm = 300;
    private static final int MAX_RF_POWER_21dBm = 210;
    private static final int MAX_RF_POWER_24dBm = 240;
    private static final int MAX_RF_POWER_20dBm = 200;

    // Freq Channel
    private static final int MAX_FREQ_CHANNEL_COUNT = 50;

    // Link Profile
    private static final int MAX_LINK_PROFILE_1 = 1;
    private static final int MAX_LINK_PROFILE_4 = 4;
    private static final int HIGH_WORD_POS = 3;

    /**
     * 주파수 정보 객체
     */
    private class FreqChanItem {
        private int mSlot;
        private int mFreq;
        private boolean mIsUse;

        /**
         * A new channel starts out marked as in use.
         */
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

        public void setUse(boolean use) {
            mIsUse = use;
        }
    }

    /**
     * 프로토콜 객체
     */
   	private ProtocolATX00S1 mProtocol;
   	private IModuleEventListener mListener;

	// Power Range
	private RangeValue mPowerRange;

	// Software Version
	private String mVersion;
	private String mSerialNo;
	// Antenna Cycles
	private int mAntCycles;
	// Inventory Count
	private int mInvCount;
	// Dwell time
	private int mDWellTime;
	// Power Level
	private int mPowerLevel;
	// Operation Time
	private int mOperationTime;
    // Max LinkProfile
    private int mMaxLinkPrfile;
	// Use LinkProfile
    private boolean mIsUseLinkPrfile;

	// Query Config Param
	private HstQueryCfgParam mQueryCfg;
	// Inventory Config Param
	private HstInvCfgParam mInvCfg;
	// Inventory Algo-0
	private HstInvAlg0Param mInvAlg0;
	// Inventory Algo-2
	private HstInvAlg2Param mInvAlg2;

	// Prev MAC Command
    private MacCommand mPrevCommand;
    // Last MAC Command
    private MacCommand mLastCommand;
    private SyncMacCommand mSyncMacCmd;

    // Continuous Inventory 수행 여부
    private boolean mIsContinuousMode;
	// Inventory Packet
	private RfidPacketInventory mTagAccess;
	// Operation Cancel 여부
	private boolean mIsCanceled;

	// Operation 감시 스레드
	private Thread mOperationThread;
	// Operation 스레드 동작 유무
	private boolean mIsOperationAlive;
	// Operation Tick (STOP WATCH)
	private long mOperationTick;

	// FREQUENCY CHANNELS
	private FreqChanItem[] mFreqChannels;
	// 모듈 빌드 타입
	private int mTargetBuild;
	// 센서 사용 유무
	private boolean mIsReadSensor;
	// 센서 중지 유무
	private boolean mIsStopSensor;

	// Option Values
    private OptionValues mOptionValues;

	/**
	 * 작업 시간 감시 스레드
	 */
    private Runnable procOperation = new Runnable() {

		@Override
		public void run() {
            // The tick is taken when the thread starts running, not when the Runnable is built, so
            // the timeout counts from thread start.
            mOperationTick = SystemClock.elapsedRealtime();
            mIsOperationAlive = true;

			// Polls every 100 ms, so a timeout is noticed up to about 100 ms late. The loop also
			// ends, without cancelling, once mIsOperationAlive is cleared.
			while(mIsOperationAlive){
                // Check Operation Time
                int nDuration = (int) (SystemClock.elapsedRealtime() - mOperationTick);
                // Elapsed time is in milliseconds. The check is strictly greater, so with
                // mOperationTime 3000 the cancel fires at the first poll past 3000 ms, roughly
                // 3000 to 3100 ms.
                if(mOperationTime < nDuration){
                	// Holding the protocol's monitor keeps the cancel and the state reset together
                	// against other code that locks the same object.
                	synchronized(mProtocol) {
                        if(GlobalData.isLog(LEVEL)){
    						ATLog.d(TAG, "DEBUG. procOperation() - Timeout [%d, %d]",
                                    mOperationTime, nDuration);
    					}

    					mIsCanceled = true;

    					// CMD_NONE means no MAC command is running, so there is nothing to cancel
    					// on the device. mIsCanceled is still set.
    					if(mLastCommand != MacCommand.CMD_NONE)
    						mProtocol.sendCancel();

                        mIsOperationAlive = false;
                        // Drops the reference so it no longer points at this finished watchdog.
                        mOperationThread = null;
                    }
                    break;
                }
                SysUtil.sleep(100);
            }
		}
	};

}
