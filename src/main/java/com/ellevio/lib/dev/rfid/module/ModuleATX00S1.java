/*
 * Drives an RFID reader module over a ProtocolATX00S1 link by reading and writing MAC registers
 * and OEM data words. init() reads the module identity, the antenna settings and the inventory
 * settings into cached fields and parameter objects. The setters change those caches, and
 * setInventoryParam or setTagAccessParam pushes them to the registers just before a command is
 * requested. Inventory and tag-access calls go through requestCommand, which records the command
 * in mLastCommand; the protocol's callbacks (onCommandBegin, onInventory, onTagAccess,
 * onCommandEnd) then update that same state, restart unfinished accesses and notify the
 * IModuleEventListener. A watchdog thread can cancel an inventory after mOperationTime
 * milliseconds, and a separate thread repeats reads while the mIsReadSensor flag stays set.
 */
package com.ellevio.lib.dev.rfid.module;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.device.Device;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg0Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg2Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstQueryCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSel;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSession;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgTarget;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.LockParam;
import com.ellevio.lib.dev.rfid.param.QValue;
import com.ellevio.lib.dev.rfid.param.RangeValue;
import com.ellevio.lib.dev.rfid.param.SelectionMask6c;
import com.ellevio.lib.dev.rfid.param.SelectionMask6cItem;
import com.ellevio.lib.dev.rfid.param.SelectionMask6cList;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketCommandBegin;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketCommandEnd;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketInventory;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketTagAccess;
import com.ellevio.lib.dev.rfid.protocol.type.AccessCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacError;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.ActionState;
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
import com.ellevio.lib.system.device.ATDeviceManager;
import com.ellevio.lib.system.device.type.ATDeviceType;
import com.ellevio.lib.util.HexUtil;
import com.ellevio.lib.util.StringUtil;
import com.ellevio.lib.util.SysUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Module-level state for the ATX00S1 reader. It caches values read from MAC registers at start-up
 * (profile count, power range, antenna and inventory settings) and tracks the one command in
 * flight.
 *
 * Wraps a ProtocolATX00S1 link. Inventory query settings are kept in the held parameter objects,
 * while timing and selection masks are read and written as MAC registers.
 *
 * Module layer over ProtocolATX00S1. Configures the band and frequency channels through OEM data
 * and MAC registers.
 *
 * Runs tag access by writing MAC registers and then requesting a command. Each access method
 * returns NoError once the command is requested; the tag's result is not awaited here.
 */
@SuppressLint("NewApi")
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {
    // ////////////////////////////////////////////////////////////////
    // Static Variable
    // ////////////////////////////////////////////////////////////////
	/**
	 * Logger TAG
	 */
	private static final String TAG = "ModuleATX00S1";
	/**
	 * Passed to GlobalData.isLog to gate the info and debug output in this class. Error lines are
	 * written without that check, so they appear whatever the log level.
	 */
	private static final int LEVEL = 2;
    /**
     * Pause passed to SysUtil.sleep between serial-number attempts in getModuleInfo.
     */
    private static final int RETRY_TIME = 500;
    private static final int DEFAULT_RETRY_COUNT = 7;
    /**
     * getModuleInfo counts attempts from 1 and sleeps after each failure while the count is at
     * most this value. It throws once attempt 6 also fails, so getSerialNo is called at most six
     * times.
     */
    private static final int MAX_RETRY_COUNT = 5;

    private static final int BYTE_BIT = 8;
    private static final int WORD_BIT = 16;
    private static final int DWORD_BIT = 32;

    private static final int WORD_LEN = 2;
    private static final int DWORD_LEN = 4;

    private static final int DWORD_BIT_LEN = 8;

    private static final long HST_OEM_ADDR_OEMADDR_SHIFT = 0L;
    private static final long HST_OEM_ADDR_OEMADDR_SIZE = 16L;
    private static final long HST_OEM_ADDR_RFU1_SIZE = 16L;

    // Xc1003
    private static final String VERSION_NAME_XC1003_1 = "XC1003-1";
    /**
     * Matched with startsWith against the module serial number in getModuleInfo. Together with
     * SERIAL_NO_AT500S_1 and the build number TARGET_R500, it selects the second module branch
     * there.
     */
    private static final String SERIAL_NO_ATM500S_1 = "ATM500S-1";

    // AT500S
    private static final int TARGET_R500 = 3;
    private static final String VERSION_NAME_AT500S_1 = "AT500S-1";
    private static final String SERIAL_NO_AT500S_1 = "ImpinjSerialNum01";

    // AT900MI
    private static final int TARGET_R2000 = 2;
    private static final String VERSION_NAME_I2000 = "AT900MI";
    private static final String SERIAL_NO_AT900MI = "IDRO900MI";

    /**
     * Size of the zero-filled staging buffer in setSelectionMask. A mask whose hex decodes to more
     * than 32 bytes makes System.arraycopy throw there.
     */
    private static final int MAX_MASK_BYTE_LEN = 32;
    /**
     * Starting value of mInvCount only; getAntennaInfo replaces it with HST_ANT_DESC_INV_CNT
     * during init().
     */
    private static final int DEFAULT_INVENTORY_COUNT = 8192;
    /**
     * Used by every access method when the password is null or empty. A shorter password is padded
     * with '0' up to DEFAULT_PASSWORD_LENGTH by PadRight, then parsed as hex into a 32-bit
     * register value.
     */
    private static final String DEFAULT_PASSWORD = "00000000";
    private static final int DEFAULT_PASSWORD_LENGTH = 8;

    /**
     * Number of selection-mask descriptor slots, 0 to 7, selected through HST_TAGMSK_DESC_SEL.
     * Each loop over the masks walks all of them.
     */
    private static final int MAX_SELECTION_MASK_COUNT = 8;
    /**
     * Starting antenna-cycle count, and also the bit mask setAntennaCycleCount applies. Any stored
     * count therefore fits in 16 bits.
     */
    private static final int MAX_ANT_CYCLES = 0xFFFF;

    /**
     * The write data registers form MAX_WRITE_SEL banks of MAX_WRITE_INDEX registers, chosen
     * through HST_TAGWRDAT_SEL. writeMemory puts one word in each register, so its 64-word maximum
     * fills four banks. blockWrite packs two words into each register and fills two.
     */
    private static final int MAX_WRITE_SEL = 8;
    private static final int MAX_WRITE_INDEX = 16;
    private static final int MIN_WRITE_DATA_LEN = 4;
    /**
     * Upper limit on write data in hex characters. 256 characters pad to 64 four-character words.
     */
    private static final int MAX_WRITE_DATA_LEN = 256;

    // RF Power
    private static final int TARGET_R1000 = 1;
    /**
     * Lower bound of every mPowerRange built in this class. setPowerLevel and getAntennaInfo clamp
     * to it.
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
        /**
         * mSlot is the hardware channel index written to HST_RFTC_FRQCH_SEL. The item's position
         * in mFreqChannels is its rank by frequency, and that rank, not the slot, is the index
         * taken by isUseFreqChannel, setUseFreqChannel and getChannelFreq.
         */
        private int mSlot;
        private int mFreq;
        /**
         * Starts true because getFreqChannel only builds items for channels whose enable bit is
         * set. setUseFreqChannel changes it only after the register reads back the value it wrote.
         */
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

        public void setUse(boolean use) {
            mIsUse = use;
        }
    }

    // /////////////////////////////////////////////////////////////////
    // Member variable
    // /////////////////////////////////////////////////////////////////
    /**
     * 프로토콜 객체
	 * RFID Protocol Module
	 */
   	private ProtocolATX00S1 mProtocol;
   	/**
   	 * Set by start(). Every callback checks it for null before calling it.
   	 */
   	private IModuleEventListener mListener;

	// Power Range
	private RangeValue mPowerRange;

	// Software Version
	private String mVersion;
	/**
	 * mSerialNo and mVersion stay empty strings until getModuleInfo fills them during init().
	 */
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
    private int mMaxLinkProfile;
	// Use LinkProfile
    private boolean mIsUseLinkProfile;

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
    /**
     * In this class only isWaiting() is consulted. onCommandBegin uses it to skip the listener
     * notification while a synchronous exchange is pending.
     */
    private SyncMacCommand mSyncMacCmd;

    // Continuous Inventory 수행 여부
    private boolean mIsContinuousMode;
	// Inventory Packet
	/**
	 * RFID Tag Access Parameter
	 * Reset to null at each command begin. onCommandEnd retries only while it is still null.
	 */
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
	private volatile boolean mIsReadSensor;
	// 센서 중지 유무
	private volatile boolean mIsStopSensor;

	// Option Values
    private OptionValues mOptionValues;

	/**
	 * 작업 시간 감시 스레드
	 */
    private Runnable procOperation = new Runnable() {

		@Override
		public void run() {
            // The start tick is taken here, so the limit counts from when this thread starts
            // running.
            mOperationTick = SystemClock.elapsedRealtime();
            mIsOperationAlive = true;

			while(mIsOperationAlive){
                // Check Operation Time
                int nDuration = (int) (SystemClock.elapsedRealtime() - mOperationTick);
                // Example: with mOperationTime 3000 and a check at 3050 ms elapsed, 3000 < 3050
                // and the command is cancelled. A check at 2950 ms sleeps and polls again.
                if(mOperationTime < nDuration){
                	// Takes the same lock as stopOperation, requestCommand and the restart thread
                	// in onCommandEnd, so the cancel does not interleave with a command being
                	// begun or ended.
                	synchronized(mProtocol) {
                        if(GlobalData.isLog(LEVEL)){
    						ATLog.d(TAG, "DEBUG. procOperation() - Timeout [%d, %d]",
                                    mOperationTime, nDuration);
    					}

    					// Setting this first makes onCommandEnd see the cancel and skip its
    					// restart when the cancelled command finishes.
    					mIsCanceled = true;

    					// A cancel is sent only while a command is recorded; with CMD_NONE there
    					// is nothing running to stop.
    					if(mLastCommand != MacCommand.CMD_NONE)
    						mProtocol.sendCancel();

                        mIsOperationAlive = false;
                        // Clearing its own reference makes a later endOperation return at once
                        // instead of joining a thread that has already ended.
                        mOperationThread = null;
                    }
                    break;
                }
                SysUtil.sleep(100);
            }
		}
	};


    // Ordinal lookup tables for enum switches
    private static int[] sMacCommandCases;
    private static int[] sGlobalBandTypeCases;
    private static int[] sInventorySessionCases;
    private static int[] sInventoryTargetCases;
    private static int[] sSelectFlagTypeCases;
	private static int[] sAccessCommandCases;

    /**
     * Builds once, and then reuses, a table from each GlobalBandType ordinal to the case numbers
     * switched on in setGlobalBand and getMaxRfPower. Each store sits in its own try, so a
     * constant missing from the enum at run time (NoSuchFieldError) is skipped. Its slot stays 0,
     * which matches no case and falls to the default branch. Two threads racing on the first call
     * would each build an identical table, so either stored copy gives the same answers.
     */
    static int[] getGlobalBandTypeCases() {
        int[] table = sGlobalBandTypeCases;
        if (table != null) {
            return table;
        }
        int[] newTable = new int[GlobalBandType.values().length];
        try {
            newTable[GlobalBandType.Australia.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Brazil.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.China.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Europe.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Europe_B1.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Europe_B2.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Europe_B3.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Hongkong.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.India.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Indonesia.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Israel.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Japan125mW.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Japan1W.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Japan250mW.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Korea.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Malaysia.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Morocco.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Newzealand.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.NorthAmerica.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Peru.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Philippines.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Singapore.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.SouthAfrica.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Taiwan.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Thailand.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Unknown.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Uruguay.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[GlobalBandType.Vietnam.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        sGlobalBandTypeCases = newTable;
        return newTable;
    }

    /**
     * Same lazy table for InventorySession: S0 to S3 map to 1 to 4.
     */
    static int[] getInventorySessionCases() {
        int[] table = sInventorySessionCases;
        if (table != null) {
            return table;
        }
        int[] newTable = new int[InventorySession.values().length];
        try {
            newTable[InventorySession.S0.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[InventorySession.S1.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[InventorySession.S2.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[InventorySession.S3.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        sInventorySessionCases = newTable;
        return newTable;
    }

    /**
     * Same lazy table for InventoryTarget: A is 1, B is 2 and AB is 3.
     */
    static int[] getInventoryTargetCases() {
        int[] table = sInventoryTargetCases;
        if (table != null) {
            return table;
        }
        int[] newTable = new int[InventoryTarget.values().length];
        try {
            newTable[InventoryTarget.A.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[InventoryTarget.AB.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[InventoryTarget.B.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        sInventoryTargetCases = newTable;
        return newTable;
    }

    /**
     * Same lazy table for SelectFlagType: All is 1, Deassert is 2 and Assert is 3.
     */
    static int[] getSelectFlagTypeCases() {
        int[] table = sSelectFlagTypeCases;
        if (table != null) {
            return table;
        }
        int[] newTable = new int[SelectFlagType.values().length];
        try {
            newTable[SelectFlagType.All.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[SelectFlagType.Assert.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[SelectFlagType.Deassert.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        sSelectFlagTypeCases = newTable;
        return newTable;
    }

    /**
     * Same lazy ordinal-to-case table for MacCommand, with the case numbers getAction() and
     * getPrevAction() switch on.
     */
    static int[] getMacCommandCases() {
        int[] table = sMacCommandCases;
        if (table != null) {
            return table;
        }
        // Every MacCommand not listed below, CMD_NONE included, keeps 0 and so reads as
        // ActionState.Stop in getAction and getPrevAction.
        int[] newTable = new int[MacCommand.values().length];
        try {
            newTable[MacCommand.CMD_18K6CINV.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[MacCommand.CMD_18K6CREAD.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[MacCommand.CMD_18K6CWRITE.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[MacCommand.CMD_18K6CLOCK.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[MacCommand.CMD_18K6CKILL.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[MacCommand.CMD_18K6CBLOCKERASE.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[MacCommand.CMD_18K6CBLOCKWRITE.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        sMacCommandCases = newTable;
        return newTable;
    }

    /**
     * Case numbers for getAction(AccessCommand): read 2, write 3, kill 4, lock 5, block write 7,
     * block erase 8.
     */
    static int[] getAccessCommandCases() {
        int[] table = sAccessCommandCases;
        if (table != null) {
            return table;
        }
        // AccessCommand constants not listed keep 0, so getAction(AccessCommand) returns Stop for
        // them, and onTagAccess then compares Stop with the current action.
        int[] newTable = new int[AccessCommand.values().length];
        try {
            newTable[AccessCommand.READ.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[AccessCommand.WRITE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[AccessCommand.KILL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[AccessCommand.LOCK.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[AccessCommand.BLOCKWRITE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            newTable[AccessCommand.BLOCKERASE.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        sAccessCommandCases = newTable;
        return newTable;
    }

    /**
     * Sets defaults only; no device I/O happens here. mPowerRange starts as MIN_RF_POWER to
     * MAX_RF_POWER_30dBm and keeps that value if neither branch in getModuleInfo replaces it.
     * mTargetBuild starts as TARGET_R2000 until init() reads MAC_INFO.
     */
    public ModuleATX00S1(Device device) {

        mProtocol = new ProtocolATX00S1(device);

        mSerialNo = "";
        mVersion = "";
        mPowerRange = new RangeValue(MIN_RF_POWER, MAX_RF_POWER_30dBm);

        mAntCycles = MAX_ANT_CYCLES;
        mInvCount = DEFAULT_INVENTORY_COUNT;
        mDWellTime = 0;
        mPowerLevel = 0;
        mOperationTime = 0;

        mQueryCfg = new HstQueryCfgParam();
        mInvCfg = new HstInvCfgParam();
        mInvAlg0 = new HstInvAlg0Param();
        mInvAlg2 = new HstInvAlg2Param();

        mPrevCommand = MacCommand.CMD_NONE;
        mLastCommand = MacCommand.CMD_NONE;
        mSyncMacCmd = new SyncMacCommand();
        
        mIsContinuousMode = false;
        mTagAccess = null;
        mIsCanceled = false;

        mOperationThread = null;
        mIsOperationAlive = false;
        mOperationTick = 0L;

        mFreqChannels = null;

        mTargetBuild = TARGET_R2000;
        
        mIsReadSensor = false;
		// true means no sensor read is being asked to continue. readMemory6cEx and
		// readMemory6cSync set it to false while they run.
		mIsStopSensor = true;
        mOptionValues = new OptionValues();
    }

    /**
     * Clears all command-tracking state and stores the listener before the protocol starts.
     * Callbacks raised from mProtocol.start therefore see fresh state and a listener.
     */
    public void start(IModuleEventListener listener) {
        mPrevCommand = MacCommand.CMD_NONE;
        mLastCommand = MacCommand.CMD_NONE;
        mIsContinuousMode = false;
        mTagAccess = null;
        mIsCanceled = false;

        mOperationThread = null;
        mIsOperationAlive = false;
        mOperationTick = 0L;

        mListener = listener;
        mProtocol.start(this);

        ATLog.i(TAG, "INFO. start()");
    }

    /**
     * Clearing mIsReadSensor makes a running ReadMemory6cExThread leave its loop at the next
     * check. The protocol is stopped first.
     */
    public void stop() {
        mProtocol.stop();
        if(mIsReadSensor)
        	mIsReadSensor = false;

        ATLog.i(TAG, "INFO. stop()");
    }

    /**
     * The order matters. getModuleInfo sets mPowerRange, which getAntennaInfo then clamps the read
     * power level against. getInventoryInfo fills the parameter objects that OptionValues
     * snapshots. initDefaultValues captures the current settings only on the first init.
     * loadCurrentValues then replays the current option values through the public setters, which
     * write the time and power registers again.
     */
    public void init() throws ATRfidReaderException {

        mProtocol.init();

        getModuleInfo();
        getAntennaInfo();
        getInventoryInfo();

        mOptionValues.initDefaultValues();
        mOptionValues.loadCurrentValues();
        if (GlobalData.isLog(LEVEL))
            ATLog.i(TAG, "INFO. init()");
    }

    /**
     * Translates mLastCommand through the case table; an inventory splits on mIsContinuousMode.
     * Example: CMD_18K6CWRITE gives case 18 and so WriteMemory6c, while CMD_NONE gives 0 and so
     * Stop.
     */
    public ActionState getAction() {
        int index = getMacCommandCases()[mLastCommand.ordinal()];
        switch (index) {
            case 16:
                if (mIsContinuousMode)
                    return ActionState.Inventory6cMulti;
                else
                    return ActionState.Inventory6cSingle;

            case 17:
                return ActionState.ReadMemory6c;

            case 18:
                return ActionState.WriteMemory6c;

            case 19:
                return ActionState.Lock;

            case 20:
                return ActionState.Kill;

            case 31:
                return ActionState.BlockErase;

            case 32:
                return ActionState.BlockWrite;

            default:
                return ActionState.Stop;
        }
    }

    /**
     * Same mapping for mPrevCommand. The inventory split uses the current mIsContinuousMode, not
     * the mode in force when that earlier command ran.
     */
    public ActionState getPrevAction() {
        int index = getMacCommandCases()[mPrevCommand.ordinal()];
        switch (index) {
            case 16:
                if (mIsContinuousMode)
                    return ActionState.Inventory6cMulti;
                else
                    return ActionState.Inventory6cSingle;

            case 17:
                return ActionState.ReadMemory6c;

            case 18:
                return ActionState.WriteMemory6c;

            case 19:
                return ActionState.Lock;

            case 20:
                return ActionState.Kill;

            case 31:
                return ActionState.BlockErase;

            case 32:
                return ActionState.BlockWrite;

            default:
                return ActionState.Stop;
        }
    }

    public String getSerialNo() {
        if (GlobalData.isLog(LEVEL))
            ATLog.i(TAG, "INFO. getSerialNo() - [%s]", mSerialNo);

        return mSerialNo;
    }

    public String getVersion() {
        if (GlobalData.isLog(LEVEL))
            ATLog.i(TAG, "INFO. getVersion() - [%s]", mVersion);

        return mVersion;
    }

    public RangeValue getPowerRange() {
        if (GlobalData.isLog(LEVEL))
            ATLog.i(TAG, "INFO. getPowerRange() - [%s]", mPowerRange);

        return mPowerRange;
    }

    public int getOperationTime() {
        if (GlobalData.isLog(LEVEL))
            ATLog.i(TAG, "INFO. getOperationTime() - [%d]", mOperationTime);

        return mOperationTime;
    }

    /**
     * Stored here and in OptionValues. A value of 0 or less keeps beginOperation from starting the
     * watchdog. For access commands the same value bounds restarts in onCommandEnd, where 0 means
     * no time limit.
     */
    public void setOperationTime(int operationTime) {
        mOperationTime = operationTime;
        mOptionValues.setCurrentOperationTime(operationTime);

        if (GlobalData.isLog(LEVEL))
            ATLog.i(TAG, "INFO. setOperationTime(%d)", operationTime);
    }

    /**
     * Pushes the cached settings to the registers, requests CMD_18K6CINV, and starts the watchdog
     * only after the request succeeds. If another command is still recorded, requestCommand throws
     * and the Busy code is returned. The parameter registers have already been rewritten by then.
     */
    public ResultCode inventory(boolean isContinuousMode) {
        mIsContinuousMode = isContinuousMode;
        // Clearing the cancel flag lets onCommandEnd restart a single-shot inventory that ends
        // without finding a tag.
        mIsCanceled = false;

        try {
            setInventoryParam(mIsContinuousMode);
        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e,
                            "ERROR. inventory(%s) - Failed to set inventory parameter [%s]",
                            isContinuousMode, e.getCode());

            return e.getCode();
        }

        try {
            requestCommand(MacCommand.CMD_18K6CINV);
        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e,
                            "ERROR. inventory(%s) - Failed to request command [%s]",
                            isContinuousMode, e.getCode());

            return e.getCode();
        }
        
        beginOperation();
        if (GlobalData.isLog(LEVEL))
            ATLog.i(TAG, "INFO. inventory(%s)", isContinuousMode);

        return ResultCode.NoError;
    }

    public ResultCode readMemory6cEx(boolean isEpcForMatchMode, BankType bankId,
            int startAddressId, int length, String password, EpcMatchParam epcMatch, int carrierWaveDelay) {

        // mIsReadSensor works as a one-at-a-time guard shared with readMemory6cSync. A second call
        // while a read loop runs gets InOperation.
        if(mIsReadSensor)
            return ResultCode.InOperation;
        else
        	mIsReadSensor = true;

        // While this stays false, the read thread keeps looping. stopOperation sets it to true.
        mIsStopSensor = false;
        mTagAccess = null;
        mIsCanceled = false;
        
        // Password normalization shared by all access methods. Example: "1234" becomes "12340000";
        // null or "" becomes DEFAULT_PASSWORD.
        if (StringUtil.isNullOrEmpty(password))
        {
        	password = DEFAULT_PASSWORD;
        }
        else
        {
            if(password.length() != DEFAULT_PASSWORD_LENGTH)
            {
            	password = PadRight(password);
            }
        }

        // A failed carrier-wave setting is only logged; the read goes ahead with whatever delay
        // the register holds.
        if (setCarrierWaveDelay(carrierWaveDelay) == false){
            ATLog.i(TAG, "ERROR. readMemory6cEx() - Failed to set cw(%d)",
                    carrierWaveDelay);
        }

        // Run once here so bad EPC match data fails fast with InvalidParameter. The thread calls
        // setTagAccessParam again on every pass.
        try {
            // Set TagAccess Parameter
            setTagAccessParam(isEpcForMatchMode, epcMatch);
        } catch (ATRfidReaderException e) {
            ATLog.e(
                    TAG,
                    e,
                    "ERROR. readMemory6cEx(%s, %d, %d, [%s], [%s])"
                            + " - Failed to set tag access parameter [%s]",
                    bankId, startAddressId, length, "********",
                    epcMatch == null ? "NULL" : epcMatch, e.getCode());

            // The guard is released on this failure path, so the next read call is not refused.
            mIsReadSensor = false;
            return ResultCode.InvalidParameter;
        }
        
        new Thread(new ReadMemory6cExThread(isEpcForMatchMode, bankId, startAddressId, length, password, 
                epcMatch, carrierWaveDelay)).start();

        mProtocol.startReadMemory6cEx();
        return ResultCode.NoError;
    }
    
    /**
     * Blocking read of up to three attempts. Each attempt rewrites the access parameters and
     * registers and calls the protocol's synchronous read. The loop stops early on a non-empty
     * result, or when stopOperation sets mIsStopSensor. It returns "" when busy, on bad EPC data
     * or on a bad password; otherwise it returns whatever the last attempt produced.
     */
    public String readMemory6cSync(boolean isEpcForMatchMode, BankType bankId,
                                   int startAddressId, int length, SelectionMask6cList mask, String password, EpcMatchParam epcMatch, int carrierWaveDelay)
    {

        String readData = "";

        if(mIsReadSensor) {
            ATLog.i(TAG, "ERROR. readMemory6cSync() - In Operation");
            return "";
        }
        else
            mIsReadSensor = true;

        mIsStopSensor = false;
        mTagAccess = null;
        mIsCanceled = false;
        
        if (StringUtil.isNullOrEmpty(password))
        {
        	password = DEFAULT_PASSWORD;
        }
        else
        {
            if(password.length() != DEFAULT_PASSWORD_LENGTH)
            {
            	password = PadRight(password);
            }
        }
        
        if (setCarrierWaveDelay(carrierWaveDelay) == false){
            ATLog.e(TAG, "ERROR. readMemory6cSync() - Failed to set cw(%d)",
                            carrierWaveDelay);
        }
        
        // SelectionMask set
        if (mask != null) 
        {
        	try {
        		setSelectionMaskList(mask);
            } catch (ATRfidReaderException e) {
                ATLog.e(
                        TAG, e,
                        "INFO. readMemory6cSync()- Failed to set SelectionMaskList([%s])", mask.toString());
            }
        }
        
        // The loop condition reads mIsStopSensor, so a stopOperation call from another thread
        // stops further attempts between tries.
        for (int count = 0; count < 3 && !mIsStopSensor; count++) 
        {
	        try {
	            setTagAccessParam(isEpcForMatchMode, epcMatch);          
            } catch (ATRfidReaderException e) {
                ATLog.e(
                        TAG,
                        e,
                        "ERROR. readMemory6cSync(%s, %d, %d, [%s], [%s])"
                                + " - Failed to set tag access parameter [%s]",
                                bankId, startAddressId, length, "********",
                        epcMatch == null ? "NULL" : epcMatch, e.getCode());

	            mIsReadSensor = false;
	            return "";
	        } 

            // The same value ReadMemory6cExThread writes under the name retryAccessCount.
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG,
                    7);
            if (GlobalData.isLog(LEVEL))
                ATLog.i(TAG,
                        "INFO. readMemory6cSync() - TAG Access Config : [0x%08X]",
                        7);

            // Bank, pointer and count are written on every attempt because setTagAccessParam runs
            // again first.
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_BANK,
                    bankId.getValue());
            if (GlobalData.isLog(LEVEL))
                ATLog.i(TAG,
                        "INFO. readMemory6cSync() - TAG Access Bank : [0x%08X]",
                        bankId.getValue());

            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_PTR, startAddressId);
            if (GlobalData.isLog(LEVEL))
                ATLog.i(TAG,
                        "INFO. readMemory6cSync() - TAG Access Pointer : [0x%08X]",
                        startAddressId);

            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, length);
            if (GlobalData.isLog(LEVEL))
                ATLog.i(TAG,
                        "INFO. readMemory6cSync() - TAG Access Length : [0x%08X]",
                        length);

            // HexUtil.toInteger turns the eight hex characters into the 32-bit register value. A
            // string that is not hex ends the whole call with "" rather than trying again.
            try {
            	mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD,
                        HexUtil.toInteger(password));
                if (GlobalData.isLog(LEVEL))
                    ATLog.i(TAG,
                            "INFO. readMemory6cSync() - TAG Access Passwd : [********]");
            }
            catch(Exception e) {
            	ATLog.e(TAG, e, "ERROR. readMemory6cSync(%s, %d, %d, [%s], [%s]) - Invalid password Fomat",
                        bankId, startAddressId, length, "********",
                        epcMatch == null ? "NULL" : epcMatch);
            	
            	mIsReadSensor = false;
            	return "";
            }

            // A non-empty result ends the loop. Both null and "" lead to another attempt while
            // attempts remain.
            readData = mProtocol.readMemory6cSync(MacCommand.CMD_18K6CREAD);
            	
            if((readData != null) && !readData.isEmpty())   
            	break;
            
            if (GlobalData.isLog(LEVEL))
                ATLog.i(TAG, "INFO. readMemory6cSync()- Count[%d]", count);
        }

        if (GlobalData.isLog(LEVEL))
            ATLog.i(TAG, "INFO. readMemory6cSync(%s, %d, %d, [%s], [%s])",
                    bankId, startAddressId, length, "********",
                    epcMatch == null ? "NULL" : epcMatch);

        // The busy flag is also cleared on the early returns above; the stop flag only here.
        mIsReadSensor = false;
		mIsStopSensor = true;
		
        return readData;
    }

	// ****************************************************************************
	//
	// Rfid Tag Access Methods
	//
	// ****************************************************************************

	public ResultCode readMemory(BankType bank, int address, int length, String accessPassword, EpcMatchParam epcMatch) {
		// Clears the inventory packet and the cancel flag before anything else. onCommandEnd then
		// restarts the read until an inventory packet arrives or mOperationTime runs out. The data
		// reaches the listener through onInventory and then onTagAccess.
		mTagAccess = null;
		mIsCanceled = false;
		if (StringUtil.isNullOrEmpty(accessPassword)) {
			accessPassword = DEFAULT_PASSWORD;
		} else if (accessPassword.length() != DEFAULT_PASSWORD_LENGTH) {
			accessPassword = PadRight(accessPassword);
		}
		// The inventory-side registers go first because the access registers below describe the
		// operation applied to the tag that the inventory step finds.
		try {
			// Set Tag Access Parameters
			setTagAccessParam(false, epcMatch);
		} catch (ATRfidReaderException e) {
			ATLog.e(TAG, e, "ERROR. readMemory(%s, %d, %d, [%s], [%s]) - Failed to set tag access parameter [%s]", bank, address, length, StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch, e.getCode());
			return ResultCode.InvalidParameter;
		}

		// Set Tag Access Parameter
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x00000007);
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_BANK, bank.getValue());
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_PTR, address);
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, length);
		try {
			// The password register is written last, after bank, pointer and count, and a parse
			// failure returns before any command is requested.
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
			return e.getCode();
		}
		// Resets the tick that onCommandEnd measures against mOperationTime when deciding whether
		// to restart. Access commands do not start the watchdog thread.
		mOperationTick = SystemClock.elapsedRealtime();
		// Debug Message
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. readMemory(%s, %d, %d, [%s], [%s])", bank, address, length, StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
		}
		return ResultCode.NoError;
	}

	/**
	 * Write data is checked before any state is touched. An invalid call therefore leaves
	 * mTagAccess and mIsCanceled as they were.
	 */
	public ResultCode writeMemory(BankType bank, int address, String writeData, String accessPassword, EpcMatchParam epcMatch) {
		if (StringUtil.isNullOrEmpty(accessPassword)) {
			accessPassword = DEFAULT_PASSWORD;
		} else if (accessPassword.length() != DEFAULT_PASSWORD_LENGTH) {
			accessPassword = PadRight(accessPassword);
		}
		if (writeData == null) {
			ATLog.e(TAG, "ERROR. writeMemory(%s, %d, [%s], [%s], [%s]) - Failed to invalid parameter", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
			return ResultCode.InvalidParameter;
		}

		// Valid Write Data Length : 1~256 hex characters
		if (writeData.length() <= 0 || writeData.length() > MAX_WRITE_DATA_LEN) {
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

		if (GlobalData.isLog(LEVEL)) {
			ATLog.d(TAG, "@@@@ DEBUG. writeMemory [%d] [%s]", cntWord, writeDataHex);
		}
		mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, cntWord);
		boolean exist = true;
		int dataIndex = 0;
		// Each register gets the word index in its high 16 bits and the word in its low 16. With
		// the "ABCDE000" example, bank 0 gets HST_TAGWRDAT_0 = 0x0000ABCD and HST_TAGWRDAT_1 =
		// 0x0001E000, then exist turns false and no further registers are written. For 64 words
		// the outer loop walks banks 0 to 3.
		for (int select = 0; select < MAX_WRITE_SEL && exist; select++) {
			// set select
			mProtocol.writeMacRegister(MacRegister.HST_TAGWRDAT_SEL, select);
			if (GlobalData.isLog(LEVEL)) {
				ATLog.d(TAG, "@@@@ DEBUG. HST_TAGWRDAT_SEL : %d", select);
			}
			for (int i = 0; i < MAX_WRITE_INDEX && exist; i++) {
				int writeValue = 0;
				if (dataIndex < cntWord) {
					try {
						// convert to int {word index}{1word}
						writeValue = dataIndex << 16;
						// The 0x0000FFFF mask keeps a word with its top bit set, read as a
						// negative short, from sign-extending into the index bits. For example,
						// 0xE000 stays 0x0000E000 before the index is added.
						writeValue += 0x0000FFFF & HexUtil.toShort(writeDataHex, dataIndex* 2);
					} catch (Exception e) {
						ATLog.e(TAG, e, "ERROR. Invalid Data Fomat ([%s])", StringUtil.toString(writeDataHex, "NULL"));
						return ResultCode.InvalidParameter;
					}
				} else {
					writeValue = 0;
					exist = false;
				}
				if (GlobalData.isLog(LEVEL)) {
					ATLog.d(TAG, "@@@@ DEBUG. Make Value : [%08X] {%d, %d, %d/%d, %s}", writeValue, select, i, dataIndex, cntWord, exist);
				}
				dataIndex++;
				// Clearing exist here, right after the last word, ends both loops before any
				// register past the data is touched.
				if (dataIndex >= cntWord) {
					exist = false;
				}
				// The data registers are addressed consecutively from HST_TAGWRDAT_0. The same
				// sixteen addresses are reused in each bank after HST_TAGWRDAT_SEL changes.
				MacRegister reg = MacRegister.valueOf(MacRegister.HST_TAGWRDAT_0.getValue() + i);
				mProtocol.writeMacRegister(reg, writeValue);
				if (GlobalData.isLog(LEVEL)) {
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
		// Same restart-window reset as in readMemory.
		mOperationTick = SystemClock.elapsedRealtime();
		// Debug Message
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. writeMemory(%s, %d, [%s], [%s], [%s])", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
		}
		return ResultCode.NoError;
	}

	/**
	 * lockParam must be non-null: the log lines tolerate null, but lockParam.getValue() is called
	 * unconditionally once the access parameters are set.
	 */
	public ResultCode lock(LockParam lockParam, String accessPassword, EpcMatchParam epcMatch) {
		mTagAccess = null;
		mIsCanceled = false;
		if (StringUtil.isNullOrEmpty(accessPassword)) {
			accessPassword = DEFAULT_PASSWORD;
		} else if (accessPassword.length() != DEFAULT_PASSWORD_LENGTH) {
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
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. lock([%s], [%s], [%s])", lockParam == null ? "NULL" : lockParam, StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
		}
		return ResultCode.NoError;
	}

	/**
	 * The normalized password goes to HST_TAGACC_KILLPWD, not to HST_TAGACC_ACCPWD as in the other
	 * access methods.
	 */
	public ResultCode kill(String accessPassword, EpcMatchParam epcMatch) {
		mTagAccess = null;
		mIsCanceled = false;
		if (StringUtil.isNullOrEmpty(accessPassword)) {
			accessPassword = DEFAULT_PASSWORD;
		} else if (accessPassword.length() != DEFAULT_PASSWORD_LENGTH) {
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
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. kill([%s], [%s])", StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
		}
		return ResultCode.NoError;
	}

	/**
	 * Same validation, padding and request flow as writeMemory, but without word indexes: two data
	 * words share each register.
	 */
	public ResultCode blockWrite(BankType bank, int address, String writeData, String accessPassword, EpcMatchParam epcMatch) {
		if (StringUtil.isNullOrEmpty(accessPassword)) {
			accessPassword = DEFAULT_PASSWORD;
		} else if (accessPassword.length() != DEFAULT_PASSWORD_LENGTH) {
			accessPassword = PadRight(accessPassword);
		}
		if (writeData == null) {
			ATLog.e(TAG, "ERROR. blockWrite(%s, %d, [%s], [%s], [%s]) - Failed to invalid parameter", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
			return ResultCode.InvalidParameter;
		}
		// Valid Write Data Length : 1~256 hex characters
		if (writeData.length() <= 0 || writeData.length() > MAX_WRITE_DATA_LEN) {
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
		for (int select = 0; select < MAX_WRITE_SEL && exist; select++) {
			// set select
			mProtocol.writeMacRegister(MacRegister.HST_TAGWRDAT_SEL, select);
			for (int i = 0; i < MAX_WRITE_INDEX && exist; i++) {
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
				// The second word of a pair is shifted into the high half. When the data has an
				// odd number of words, the last register keeps 0 in its high half.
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
				// dataIndex advances twice per register, so the 16 registers of one bank hold 32
				// words.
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
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. blockWrite(%s, %d, [%s], [%s], [%s])", bank, address, StringUtil.toString(writeData, "NULL"), StringUtil.toString(accessPassword, "NULL"), epcMatch == null ? "NULL" : epcMatch);
		}
		return ResultCode.NoError;
	}

	/**
	 * Everything runs under the mProtocol lock. Setting mIsCanceled first keeps onCommandEnd from
	 * restarting the command that is being ended. endOperation joins the watchdog. For a sensor
	 * read loop, the protocol is told to stop and mIsStopSensor is set, so ReadMemory6cExThread
	 * clears mIsReadSensor once the protocol reports that the stop is done.
	 */
	public ResultCode stopOperation() {
		synchronized (mProtocol) {
			mIsCanceled = true;
			endOperation();
			if (mLastCommand != MacCommand.CMD_NONE) {
				mProtocol.endCommand();
			}
			if (mIsReadSensor) {
				mProtocol.stopReadMemory6cEx();
				mIsStopSensor = true;
			}
			if (GlobalData.isLog(LEVEL)) {
				ATLog.i(TAG, "INFO. stopOperation()");
			}
		}
		return ResultCode.NoError;
	}

	/**
	 * Replays the snapshot Default.init took during the first init(). Before that, Default.load
	 * only logs and changes nothing.
	 */
	public ResultCode defaultProperties() {
		mOptionValues.loadDefaultValues();
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. defaultProperties()");
		}
		return ResultCode.NoError;
	}

	public int getPowerLevel() {
		// Selects antenna descriptor 0 first, the same descriptor setPowerLevel and
		// setInventoryParam write, so the read returns that descriptor's power.
		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_SEL, 0);
		// The level goes into a local, so the cached mPowerLevel stays unchanged.
		int powerLevel = mProtocol.readMacRegister(MacRegister.HST_ANT_DESC_RFPOWER);
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getPowerLevel() - [%d]", powerLevel);
		}
		return powerLevel;
	}

	/**
	 * OptionValues records the value as passed, before clamping. Example: with a range of 100 to
	 * 270, a call with 300 writes 270 to the register, but the replayed value stays 300 and is
	 * clamped again by each replay. A non-zero MAC_ERROR after the write is only logged.
	 */
	public void setPowerLevel(int value) {
		mPowerLevel = value;
		mOptionValues.setCurrentPowerLevel(mPowerLevel);
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setPowerLevel(%d)", mPowerLevel);
		}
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
		int error = mProtocol.readMacRegister(MacRegister.MAC_ERROR);
		if (error != 0) {
			ATLog.e(TAG, "ERROR. Failed to set Power Level - [0x%08X]", error);
		}
	}

	public int getAntennaCycleCount() {
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getAntennaCycleCount() - [%d]", mAntCycles);
		}
		return mAntCycles;
	}

	/**
	 * Only the low 16 bits are kept; for example 0x12345 becomes 0x2345. The count reaches the
	 * device only at the next continuous inventory or continuous tag access.
	 */
	public void setAntennaCycleCount(int value) {
		mAntCycles = 0xFFFF & value;
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setAntennaCycleCount(%d)", mAntCycles);
		}
	}

	public int getDWellTime() {
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getDWellTime() - [%d]", mDWellTime);
		}
		return mDWellTime;
	}

	/**
	 * Cached only. It is written to HST_ANT_DESC_DWELL by the next setInventoryParam or
	 * setTagAccessParam.
	 */
	public void setDWellTime(int value) {
		mDWellTime = value;
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setDWellTime(%d)", mDWellTime);
		}
	}

	public int getInventoryRoundCount() {
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getInventoryRoundCount() - [%d]", mInvCount);
		}
		return mInvCount;
	}

	/**
	 * Cached only. It is written to HST_ANT_DESC_INV_CNT only in continuous mode, and single-shot
	 * runs write 0.
	 */
	public void setInventoryRoundCount(int count) {
		mInvCount = count;
		
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventoryRoundCount(%d)", mInvCount);
		}
	}
	
	/**
	 * Unlike most getters here, this one and getIdleTime read the register live instead of
	 * returning a cached field.
	 */
	public int getInventoryTime() throws ATRfidReaderException {
		int result = mProtocol.readMacRegister(MacRegister.HST_PROTSCH_TXTIME_ON);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getInventoryTime() - [%d]", result);
		}

		return result;
	}

	/**
	 * Written to the device at once, then recorded in OptionValues for replay.
	 */
	public void setInventoryTime(int inventoryTime)
			throws ATRfidReaderException {
		mProtocol.writeMacRegister(MacRegister.HST_PROTSCH_TXTIME_ON,
				inventoryTime);

		mOptionValues.setCurrentInventoryTime(inventoryTime);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventoryTime(%d)", inventoryTime);
		}
	}

	public int getIdleTime() throws ATRfidReaderException {
		int result = mProtocol.readMacRegister(MacRegister.HST_PROTSCH_TXTIME_OFF);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getIdleTime() - [%d]", result);
		}

		return result;
	}

	public void setIdleTime(int idleTime) throws ATRfidReaderException {
		mProtocol.writeMacRegister(MacRegister.HST_PROTSCH_TXTIME_OFF, idleTime);

		mOptionValues.setCurrentIdleTime(idleTime);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setIdleTime(%d)", idleTime);
		}
	}


	/**
	 * Reads the cached query configuration, which reaches the device at the next parameter push.
	 * Both All1 and All2 read back as All. setSelectFlag only ever stores All1, so a register
	 * value of All2 becomes All1 after an All round trip.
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

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getSelectFlag() - [%s]", result);
		}

		return result;
	}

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

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setSelectFlag(%s)", selectFlag);
		}
	}

	/**
	 * The algorithm comes from the cached mInvCfg. setInventoryParam also writes it to
	 * HST_INV_SEL; setTagAccessParam writes fixed HST_INV_SEL values instead.
	 */
	public SingulationAlgorithm getCurrentSingulationAlgorithm() throws ATRfidReaderException {
		SingulationAlgorithm result = SingulationAlgorithm.DYNAMICQ;
		result = SingulationAlgorithm.valueOf(mInvCfg.getAlgorithm());

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getCurrentSingulationAlgorithm() - [%s]", result);
		}

		return result;
	}

	public void setCurrentSingulationAlgorithm(SingulationAlgorithm algorithm)
			throws ATRfidReaderException {
		mInvCfg.setAlgorithm(algorithm.getValue());

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setCurrentSingulationAlgorithm(%s)", algorithm);
		}
	}

	/**
	 * Built from the cached mInvAlg0, not read from the register.
	 */
	public QValue getQValue() throws ATRfidReaderException {
		QValue result = new QValue(mInvAlg0.getStartQ(), mInvAlg0.getMinQ(),
				mInvAlg0.getMaxQ());

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getQValue() - [%s]", result);
		}

		return result;
	}

	/**
	 * Updates the cached algorithm-0 parameters only. They reach the device with the next
	 * setInventoryParam or setTagAccessParam.
	 */
	public void setQValue(QValue qValue) throws ATRfidReaderException {
		mInvAlg0.setStartQ(qValue.getStartQ());
		mInvAlg0.setMinQ(qValue.getMinQ());
		mInvAlg0.setMaxQ(qValue.getMaxQ());

		mOptionValues.setCurrentQValue(qValue);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setQValue(%s)", qValue);
		}
	}

	/**
	 * Maps the cached HstQueryCfgSession one to one onto InventorySession. S0 is the fallback if
	 * the switch matches nothing.
	 */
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

		if (GlobalData.isLog(LEVEL)) {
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

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventorySession(%s)", session);
		}
	}

	/**
	 * A non-zero flip value wins over the stored target. That is how AB is stored: target A plus
	 * flip 1.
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

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getInventoryTarget() - [%s]", result);
		}

		return result;
	}

	/**
	 * AB is encoded as target A with flip on; A and B both clear the flip. The change reaches the
	 * device at the next parameter push.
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

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventoryTarget(%s)", target);
		}
	}

	/**
	 * Reads the cached auto-select flag, which reaches the device with the next HST_INV_CFG write.
	 */
	public boolean getUseSelectionMask() throws ATRfidReaderException {
		boolean result = mInvCfg.isAutoSel();

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getUseSelectionMask() - [%s]", result);
		}

		return result;
	}

	public void setUseSelectionMask(boolean useMask)
			throws ATRfidReaderException {

		mInvCfg.setAutoSel(useMask);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setUseSelectionMask(%s)", useMask);
		}

		// Turning masks off also disables all eight descriptors in the device at once. Turning
		// them on only sets the flag, and descriptors must be written separately, for example
		// through setSelectionMaskList.
		if (!useMask) {
			for (int index = 0; index < MAX_SELECTION_MASK_COUNT; index++) {
				mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL,
						index);
				mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, 0);
			}
		}
	}

	public SelectionMask6c getSelectionMask(int index)
			throws ATRfidReaderException {
		SelectionMask6c result = new SelectionMask6c();

		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, index);

		int config = mProtocol.readMacRegister(MacRegister.HST_TAGMSK_DESC_CFG);

		// Descriptor layout: bit 0 is in use, bits 1 to 3 the target, bits 4 to 6 the action, bit
		// 7 truncate. Example: 0x23 reads as in use, target 1, action 2, no truncate.
		result.setUsed((config & 0x01) > 0);

		result.setTarget(MaskTargetType.valueOf((config >> 1) & 0x07));

		result.setAction(MaskActionType.valueOf((config >> 4) & 0x07));

		result.setTruncate(((config >> 7) & 0x01) > 0);

		if (result.isUsed()) {

			result.setBank(BankType.valueOf(mProtocol
					.readMacRegister(MacRegister.HST_TAGMSK_BANK) & 0x03));

			result.setPointer(mProtocol
					.readMacRegister(MacRegister.HST_TAGMSK_PTR));

			int length = mProtocol
					.readMacRegister(MacRegister.HST_TAGMSK_LEN);
			result.setLength(length & 0xFF);

			// The length is in bits, rounded up to whole bytes. Example: 20 bits gives 3 bytes,
			// all taken from HST_TAGMSK_0_3.
			int bytes = (int) Math.ceil(result.getLength() / 8.0);
			short value = MacRegister.HST_TAGMSK_0_3.getValue();

			byte[] buffer = new byte[bytes];
			for (int read = 0; read < bytes; read++) {
				// A new register is read every fourth byte, and bytes are taken from its low end
				// first. The local variable length is reused as the shift buffer here.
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

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getSelectionMask(%d) - [%s]", index, result);
		}

		return result;
	}

	public void setSelectionMask(int index, SelectionMask6c mask)
			throws ATRfidReaderException {

		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, index);

		// An unused mask only clears the descriptor config. Bank, pointer, length and data
		// registers keep their old values.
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

		int length = mask.getLength() & 0xFF;
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_LEN, length);

		byte[] buffer = null;

		try {

			buffer = HexUtil.toBytes(mask.getMask());

		} catch (Exception e) {
			ATLog.e(TAG, e, "INFO. setSelectionMask(%d, [%s]) - Invalid selection mask parameter", index, mask);

			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		// The staging buffer is zero-filled, so bytes beyond the decoded mask are written as 0.
		byte[] target = new byte[MAX_MASK_BYTE_LEN];
		System.arraycopy(buffer, 0, target, 0, buffer.length);

		// Whole registers are written: ceil(length / 32) registers of 4 bytes each. Example:
		// length 20 gives one register; length 0 writes no data registers.
		int bytes = (int) Math.ceil(length / 32.0);
		bytes *= 4;

		short reg = MacRegister.HST_TAGMSK_0_3.getValue();
		for (int write = 0; write < bytes; write++) {
			int shift = write % 4;
			if (shift == 0) {
				length = 0;
			}

			// Bytes are packed low byte first, and the register is written after its fourth byte.
			// Bytes 0x30 and 0xA0 followed by two zeros give 0x0000A030.
			length |= ((target[write] & 0xFF) << (shift * 8));

			if (shift == 3) {
				MacRegister r = MacRegister.valueOf((write / 4) + reg);
				mProtocol.writeMacRegister(r, length);
			}
		}
		
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setSelectionMask(%d, [%s])", index, mask);
		}
	}

	public SelectionMask6cList getSelectionMaskList()
			throws ATRfidReaderException {
		SelectionMask6cList result = new SelectionMask6cList();

		for (int index = 0; index < MAX_SELECTION_MASK_COUNT; index++) {

			mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, index);

			int config = mProtocol
					.readMacRegister(MacRegister.HST_TAGMSK_DESC_CFG);

			// Only slots in use are added. List positions can therefore differ from slot numbers:
			// if slot 0 is off and slot 1 is on, slot 1 comes back as item 0.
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

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getSelectionMaskList() - [%s]", result);
		}

		return result;

	}

	public void setSelectionMaskList(SelectionMask6cList maskList)
			throws ATRfidReaderException {

		// A null list is logged and returns without touching any descriptor.
		if ((maskList == null)) {
			ATLog.e(TAG, "ERROR. setSelectionMaskList() - Invalid Parameter !!!!");
			return;
		}

		for (int index = 0; index < MAX_SELECTION_MASK_COUNT; index++) {

			mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, index);

			// List item i always goes to slot i. Slots past the end of the list are disabled, and
			// list items past slot 7 are never written.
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

			// Unlike setSelectionMask, the register count here comes from the decoded byte count,
			// not from the bit length. Example: 5 bytes gives ceil(40 / 32) = 2 registers, 8 bytes
			// written with zero fill.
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
		
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setSelectionMaskList([%s])", maskList);
		}
	}
	
	public GlobalBandType getGlobalBand() throws ATRfidReaderException {
		GlobalBandType result;
		try {
			// OEM word 0x00AC is word 172, the word setGlobalBand writes the band value to.
			result = GlobalBandType.valueOf(mProtocol.readOemData(0x00AC));
			
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. getGlobalBand() - Failed to get global band");
			
			// Any exception while reading or mapping the word is logged and answered with
			// GlobalBandType.Vietnam, so callers such as getMaxRfPower never see a failure from
			// this path.
			return GlobalBandType.Vietnam;
		}
		
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getGlobalBand() - [%s]", result);
		}
		
		return result;
	}

    /**
     * Defaults are 4 channels, spacing 2 and fbCount 24, and each band case overrides some of
     * them. After the switch, the band is stored in OEM word 172, and a 50-entry table starting at
     * OEM word 188 is filled, three words per entry: a flag of 1 or 3, a word combining the
     * channel value with fbCount, and a fixed third word. Each write is read back; a mismatch is
     * logged and makes the result false, but writing continues.
     */
    public boolean setGlobalBand(GlobalBandType band) throws ATRfidReaderException {

        int chCount = 4;
        int chSpace = 2;
        int chBase;
        int fbCount = 24;
        int[] fbValues = new int[MAX_FREQ_CHANNEL_COUNT];

        Random random = new Random();

        // Example: Korea maps to case 2, giving base 9173, 6 channels, spacing 6 and fbCount 60.
        // Unknown maps to case 1, and any constant not in the table maps to 0; both reach the
        // default branch and throw.
        switch (getGlobalBandTypeCases()[band.ordinal()]) {
            case 2:
                chBase = 9173;
                chCount = 6;
                chSpace = 6;
                fbCount = 60;
                break;
            case 3:
                chBase = 8657;
                chSpace = 6;
                fbCount = 60;
                break;
            case 4:
                chBase = 3611;
                chCount = 50;
                break;
            case 5:
                chBase = 7365;
                chCount = 16;
                chSpace = 2;
                fbCount = 48;
                break;
            case 6:
                chBase = 3689;
                chCount = 12;
                break;
            case 7:
                chBase = 3611;
                chCount = 50;
                break;
            case 8:
                chBase = 3677;
                chCount = 8;
                break;
            case 9:
                chBase = 3680;
                chCount = 10;
                break;
            case 10:
                chBase = 9168;
                // The three Japan bands also write OEM word 171 inside the switch: Japan1W writes
                // 0x3F, and the other two write 0x00.
                mProtocol.writeOemData(171, 0x3F);
                chCount = 21;
                fbCount = 60;
                break;
            case 11:
                chBase = 9168;
                mProtocol.writeOemData(171, 0x00);
                chCount = 34;
                fbCount = 60;
                break;
            case 12:
                chBase = 8651;
                chSpace = 6;
                fbCount = 60;
                break;
            case 13:
                chBase = 3693;
                break;
            case 14:
                chBase = 9168;
                mProtocol.writeOemData(171, 0x00);
                chCount = 34;
                fbCount = 60;
                break;
            case 15:
                chBase = 3665;
                chCount = 1;
                break;
            case 16:
                chBase = 3681;
                chCount = 12;
                break;
            case 17:
                chBase = 3689;
                chCount = 11;
                break;
            case 18:
                chBase = 3673;
                break;
            case 19:
            case 20:
            case 22:
                chBase = 3681;
                chCount = 10;
                break;
            case 21:
                chBase = 3665;
                chCount = 23;
                break;
            case 23:
                chBase = 9156;
                chCount = 17;
                fbCount = 60;
                break;
            case 24:
                chBase = 8677;
                chCount = 2;
                fbCount = 60;
                break;
            case 25:
                chBase = 8651;
                chCount = 3;
                fbCount = 60;
                break;
            case 26:
                chBase = 8657;
                chCount = 10;
                fbCount = 60;
                break;
            case 27:
                chBase = 8677;
                chCount = 2;
                fbCount = 60;
                break;
            case 28:
                chBase = 3661;
                chCount = 25;
                break;
            default:
                ATLog.e(TAG, String.format("ERROR. setGlobalBand(%s) - Failed to invalid parameter", band));
                throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        // Written only after the switch, so a band that throws InvalidParameter never reaches OEM
        // word 172.
        mProtocol.writeOemData(172, band.getValue());

        if (band == GlobalBandType.Europe
                || band == GlobalBandType.Japan125mW
                || band == GlobalBandType.Japan1W
                || band == GlobalBandType.Japan250mW) {
        }

        boolean isSuccess = true;

        // Each channel entry takes three OEM words starting at offset 188
        if (band == GlobalBandType.Japan125mW || band == GlobalBandType.Japan1W
                || band == GlobalBandType.Japan250mW) {

            // The Japan table keeps channel k in slot k, in fixed order. Only the listed slots get
            // a full entry; the other slots below chCount, and every slot from chCount to 49, get
            // flag 1 alone. Example for Japan1W with 21 channels: slots 0, 6, 12, 18, 19 and 20
            // get full entries.
            for (int nChannel = 0; nChannel < MAX_FREQ_CHANNEL_COUNT; nChannel++) {

                if (nChannel < chCount) {
                    switch (nChannel) {
                        case 0:
                        case 6:
                        case 12:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                            break;
                        default:
                            // flag only, no frequency entry
                            mProtocol.writeOemData(188 + (3 * nChannel) + 0, 1);
                            {
                                int nValue = mProtocol.readOemData(188 + (3 * nChannel) + 0);
                                if (nValue != 1) {
                                    ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * nChannel) + 0, 1, nValue));
                                    isSuccess = false;
                                }
                            }
                            continue;

                    }

                    mProtocol.writeOemData(188 + (3 * nChannel) + 0, 3);
                    {
                        int nValue = mProtocol.readOemData(188 + (3 * nChannel) + 0);
                        if (nValue != 3) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * nChannel) + 0, 3, nValue));
                            isSuccess = false;
                        }
                    }

                    // The channel value sits in the low 16 bits and fbCount starts at bit 16.
                    // Example for Japan1W slot 6: (9168 + 2 × 6) | (60 << 16) = 9180 + 3932160 =
                    // 3941340.
                    int value = (chBase + (chSpace * nChannel)) | (fbCount << 16);
                    mProtocol.writeOemData(188 + (3 * nChannel) + 1, value);
                    {
                        int nValue = mProtocol.readOemData(188 + (3 * nChannel) + 1);
                        if (nValue != value) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * nChannel) + 1, value, nValue));
                            isSuccess = false;
                        }
                    }

                    mProtocol.writeOemData(188 + (3 * nChannel) + 2, 336003328);
                    {
                        int nValue = mProtocol.readOemData(188 + (3 * nChannel) + 2);
                        if (nValue != 336003328) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * nChannel) + 2, 336003328, nValue));
                            isSuccess = false;
                        }
                    }

                } else {

                    mProtocol.writeOemData(188 + (3 * nChannel) + 0, 1);
                    {
                        int nValue = mProtocol.readOemData(188 + (3 * nChannel) + 0);
                        if (nValue != 1) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * nChannel) + 0, 1, nValue));
                            isSuccess = false;
                        }
                    }
                }
            }

        } else {
            // 255 marks a table slot without a channel
            for (int i = 0; i < MAX_FREQ_CHANNEL_COUNT; i++) {
                // Every slot starts as 255. Slots still holding 255 after the shuffle get flag 1
                // and no frequency word.
                fbValues[i] = 255;
            }

            // random hopping order of the channels, without duplicates
            for (int i = 0; i < chCount; i++) {
                // Builds a random order of 0 to chCount - 1 by rejection: a value already placed
                // makes i-- repeat the same slot. Example with chCount 4: the first four slots end
                // up holding 0 to 3 in some order. The loop ends once every value has been drawn.
                int value = random.nextInt(50) % chCount;
                boolean isDuplicate = false;

                for (int j = 0; j < i; j++) {
                    if (fbValues[j] == value) {
                        isDuplicate = true;
                        break;
                    }
                }

                if (isDuplicate) {
                    i--;
                } else {
                    fbValues[i] = value;
                }
            }

            if (GlobalData.isLog(LEVEL)) {
                ATLog.d(TAG, "DEBUG. Channel Table");
            }

            if (GlobalData.isLog(LEVEL)) {
                for (int i = 0; i < MAX_FREQ_CHANNEL_COUNT; i++) {
                    ATLog.d(TAG, String.format("DEBUG. %2d : %d", i, fbValues[i]));
                }
            }

            if (band == GlobalBandType.Brazil) {
                for (int i = 0; i < MAX_FREQ_CHANNEL_COUNT; i++) {
                    int nAntA;
                    // For Brazil all 50 slots hold a channel. Slots whose channel value is 10 to
                    // 24 get flag 1 and no frequency word, so 15 of the 50 channels are left out.
                    if (fbValues[i] > 9 && fbValues[i] < 25) {
                        nAntA = 1;
                    } else {
                        nAntA = 3;
                    }
                    {
                        mProtocol.writeOemData(188 + (3 * i) + 0, nAntA);
                        int nValue = mProtocol.readOemData(188 + (3 * i) + 0);
                        if (nValue != nAntA) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * i) + 0, nAntA, nValue));
                            isSuccess = false;
                        }
                    }

                    if (fbValues[i] > 9 && fbValues[i] < 25) {
                        continue;
                    }

                    {
                        int value = (chBase + (chSpace * fbValues[i])) | (fbCount << 16);
                        mProtocol.writeOemData(188 + (3 * i) + 1, value);
                        int nValue = mProtocol.readOemData(188 + (3 * i) + 1);
                        if (nValue != value) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * i) + 1, value, nValue));
                            isSuccess = false;
                        }
                    }

                    {
                        mProtocol.writeOemData(188 + (3 * i) + 2, 336003328);
                        int nValue = mProtocol.readOemData(188 + (3 * i) + 2);
                        if (nValue != 336003328) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * i) + 2, 336003328, nValue));
                            isSuccess = false;
                        }
                    }
                }
            } else {
                for (int i = 0; i < MAX_FREQ_CHANNEL_COUNT; i++) {

                    int nAntA;
                    // Slots left at 255 get flag 1 and are skipped; the others get flag 3, the
                    // channel word and the fixed third word.
                    if (fbValues[i] == 255) {
                        nAntA = 1;
                    } else {
                        nAntA = 3;
                    }

                    {
                        mProtocol.writeOemData(188 + (3 * i) + 0, nAntA);
                        int nValue = mProtocol.readOemData(188 + (3 * i) + 0);
                        if (nValue != nAntA) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * i) + 0, nAntA, nValue));
                            isSuccess = false;
                        }
                    }

                    if (fbValues[i] == 255) {
                        continue;
                    }

                    {
                        int value = (chBase + (chSpace * fbValues[i])) | (fbCount << 16);
                        mProtocol.writeOemData(188 + (3 * i) + 1, value);
                        int nValue = mProtocol.readOemData(188 + (3 * i) + 1);
                        if (nValue != value) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * i) + 1, value, nValue));
                            isSuccess = false;
                        }
                    }

                    // This runs inside the loop. For slot 0 it is followed by that slot's
                    // third-word write to the same word 190. For later channel slots it comes
                    // last, so with Europe's 4 channels word 190 ends holding 336003840. No
                    // readback checks this write.
                    if (band == GlobalBandType.Europe || band == GlobalBandType.India) {
                        mProtocol.writeOemData(190, 336003840);
                    }

                    {
                        mProtocol.writeOemData(188 + (3 * i) + 2, 336003328);
                        int nValue = mProtocol.readOemData(188 + (3 * i) + 2);
                        if (nValue != 336003328) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * i) + 2, 336003328, nValue));
                            isSuccess = false;
                        }
                    }
                }
            }

        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, String.format("INFO. setGlobalBand(%s)", band));
        }

        return isSuccess;
    }

    public int getFreqChannelCount() throws ATRfidReaderException {
        // The channel list is read from the hardware on first use and then reused from
        // mFreqChannels by this method and the three below.
        if (mFreqChannels == null) {
            try {
                getFreqChannel();
            } catch (ATRfidReaderException e) {
                ATLog.e(TAG, e, "ERROR. getFreqChannelCount() - Failed to invalid freq channel array");
                throw new ATRfidReaderException(ResultCode.InvalidInstance);
            }
        }
        int count = mFreqChannels.length;
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getFreqChannelCount() - [%d]", count);
        }
        return count;
    }

    public boolean isUseFreqChannel(int index) throws ATRfidReaderException {
        if (mFreqChannels == null) {
            try {
                getFreqChannel();
            } catch (ATRfidReaderException e) {
                ATLog.e(TAG, "ERROR. isUseFreqChannel(%d) - Failed to invalid freq channel array", index);
                throw new ATRfidReaderException(ResultCode.InvalidInstance);
            }
        }
        // index is the rank in the frequency-sorted array, valid from 0 to length - 1.
        if (index >= mFreqChannels.length || index < 0) {
            ATLog.e(TAG, "ERROR. isUseFreqChannel(%d) - Failed to invalid parameter", index);
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }
        boolean use = mFreqChannels[index].isUse();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. isUseFreqChannel(%d) - [%s]", index, use);
        }
        return use;
    }

    public void setUseFreqChannel(int index, boolean use) throws ATRfidReaderException {
        if (mFreqChannels == null) {
            try {
                getFreqChannel();
            } catch (ATRfidReaderException e) {
                ATLog.e(TAG, "ERROR. setUseFreqChannel(%d, %s) - Failed to invalid freq channel array", index, use);
                throw new ATRfidReaderException(ResultCode.InvalidInstance);
            }
        }
        if (index >= mFreqChannels.length || index < 0) {
            ATLog.e(TAG, "ERROR. setUseFreqChannel(%d, %s) - Failed to invalid parameter", index, use);
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }
        // The stored slot number, not the rank, addresses the hardware channel.
        int slot = mFreqChannels[index].getSlot();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setUseFreqChannel - Index[%d], Ch[%d]", index, slot);
        }
        mProtocol.writeMacRegister(MacRegister.HST_RFTC_FRQCH_SEL, slot);
        mProtocol.writeMacRegister(MacRegister.HST_RFTC_FRQCH_CFG, use ? 1 : 0);
        // The cached flag changes only if the register reads back what was written; a mismatch is
        // logged, and the cache keeps its old value.
        if (mProtocol.readMacRegister(MacRegister.HST_RFTC_FRQCH_CFG) == (use ? 1 : 0)) {
            mFreqChannels[index].setUse(use);
        } else {
            ATLog.e(TAG, "ERROR. Failed to set Freqeuncy Channel(%d, %s)", index, use);
        }
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setUseFreqChannel(%d, %s)", index, use);
        }
    }

    /**
     * Returns the frequency computed from the PLL word when the list was built; the hardware is
     * not read again.
     */
    public int getChannelFreq(int index) throws ATRfidReaderException {
        if (mFreqChannels == null) {
            try {
                getFreqChannel();
            } catch (ATRfidReaderException e) {
                ATLog.e(TAG, e, "ERROR. getChannelFreq(%d) - Failed to invalid freq channel array", index);
                throw new ATRfidReaderException(ResultCode.InvalidInstance);
            }
        }
        if (index >= mFreqChannels.length || index < 0) {
            ATLog.e(TAG, "ERROR. getChannelFreq(%d) - Failed to invalid parameter", index);
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }
        int frequency = mFreqChannels[index].getFrequency();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getChannelFreq(%d) - [%d]", index, frequency);
        }
        return frequency;
    }

    public boolean writeOemData(int offset, int data) {
        // Returns false and logs when the protocol write reports failure; the protocol's result is
        // passed on unchanged.
        if (!mProtocol.writeOemData(offset, data)) {
            ATLog.e(TAG, "ERROR. writeOemData(0x%08X, %d) - Failed to write oem data", offset, data);
            return false;
        }
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. writeOemData(0x%08X, %d)", offset, data);
        }
        return true;
    }

    public boolean writeOemData(int offset, int[] data) {
        if (!mProtocol.writeOemData(offset, data)) {
            ATLog.e(TAG, "ERROR. writeOemData(0x%08X, [%s]) - Failed to write oem data", offset,
                    StringUtil.getIntArray(data));
            return false;
        }
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. writeOemData(0x%08X, [%s])", offset, StringUtil.getIntArray(data));
        }
        return true;
    }

    public int readOemData(int offset) {
        int data = mProtocol.readOemData(offset);
        // A negative value counts as a failed read and is returned unchanged, so callers must
        // check for it themselves.
        if (data < 0) {
            ATLog.e(TAG, "ERROR. readOemData(0x%08X) - Failed to read oem data", offset);
            return data;
        }
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. readOemData(0x%08X) - [%d]", offset, data);
        }
        return data;
    }

    public int[] readOemData(int offset, int size) {
        int[] data = mProtocol.readOemData(offset, size);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. readOemData(0x%08X, %d) - [%s]", offset, size, StringUtil.getIntArray(data));
        }
        return data;
    }

  // ===========================================================
	// Devices Method
	// ===========================================================
  
  public void dumpLinkProfileInfo(int value) throws ATRfidReaderException { 
    // The valid range is 0 to mMaxLinkProfile - 1. That count is 0 until getModuleInfo runs, so
    // every index is rejected before then.
    if (value < 0 || value >= mMaxLinkProfile) {
      ATLog.e(TAG, "ERROR. dumpLinkProfileInfo(%d) - Invalid Parameter(%d)", value, mMaxLinkProfile);
      throw new ATRfidReaderException(ResultCode.InvalidParameter);
    }
    
    int buffer = 0;
    
    // The profile is selected first so that every MAC_RFTC_PROF_* read below describes that
    // profile.
    mProtocol.writeMacRegister(MacRegister.HST_RFTC_PROF_SEL, value);
    
    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_ID_HIGH);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - ID High [%d]", value, buffer);

    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_ID_LOW);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - ID Low [%d]", value, buffer);
    
    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_PROTOCOL);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - PROTOCOL [%d]", value, buffer);
    
    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_R2TMODTYPE);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - R2TMODTYPE [%d]", value, buffer);
    
    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_TARI);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - TARI [%d]", value, buffer);
    
    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_X);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - X [%d]", value, buffer);
    
    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_PW);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - PW [%d]", value, buffer);
    
    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_RTCAL);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - RTCAL [%d]", value, buffer);
    
    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_TRCAL);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - TRCAL [%d]", value, buffer);
    
    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_DIVIDERATIO);
    // The masked values are logged without shifting, so TRext prints as 0 or 2. Likewise, the RSSI
    // fields below print multiples of their lowest bit; for example, the narrow-band field prints
    // 0, 8, 16 and so on.
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - DR [%d]", value, (buffer & 0x0001));
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - TRext [%d]", value, (buffer & 0x0002));

    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_MILLERNUM);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - MILLER NUM [%d]", value, buffer);
    
    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_T2RLINKFREQ);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - T2RLINKFREQ [%d]", value, buffer);
    
    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_RXDELAY);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - RXDELAY [%d]", value, buffer);
    
    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_MINTOTT2DELAY);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - MINTOTT2DELAY [%d]", value, buffer);
    
    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_TXPROPDELAY);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - TXPROPDELAY [%d]", value, buffer);
    
    buffer = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_RSSIAVECFG);
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - RSSIAVECFG - Normal Wide Band [%d]", value, (buffer & 0x0007));
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - RSSIAVECFG - Normal Narrow Band [%d]", value, (buffer & 0x0038));
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - RSSIAVECFG - Realtime RSSI [%d]", value, (buffer & 0x0040));
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - RSSIAVECFG - Realtime WB [%d]", value, (buffer & 0x0380));
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - RSSIAVECFG - Realtime NB [%d]", value, (buffer & 0x1C00));
    ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - RSSIAVECFG - AVG SHIFT ON TIMEOUT [%d]", value, (buffer & 0xE000));
    
  }
  
  /**
   * Both this and getLinkProfileCount return what getModuleInfo set. They stay false and 0 if
   * neither module branch matched.
   */
  public boolean isUseLinkProfile() throws ATRfidReaderException {
    return mIsUseLinkProfile;
  }
  
  public int getLinkProfileCount() throws ATRfidReaderException {
    return mMaxLinkProfile;
  }
  
  public int getActiveLinkProfile() throws ATRfidReaderException {
    int value = mProtocol.readMacRegister(MacRegister.HST_RFTC_ACTIVE_PROFILE);
    
    if (GlobalData.isLog(LEVEL)) {
      ATLog.i(TAG, "INFO. getActiveLinkProfile() - [%d]", value);
    }
    
    return value;
  }

  /**
   * Three steps, each required for true: write HST_RFTC_CURRENT_PROFILE, send
   * CMD_UPDATELINKPROFILE, then read HST_RFTC_ACTIVE_PROFILE back and compare it with the
   * requested value.
   */
  public boolean setActiveLinkProfile(int value) throws ATRfidReaderException {    
    if (value < 0 || value >= mMaxLinkProfile) {
      ATLog.e(TAG, "ERROR. setActiveLinkProfile(%d) - Invalid Parameter(%d)", value, mMaxLinkProfile);
      throw new ATRfidReaderException(ResultCode.InvalidParameter);    
    }
    
    boolean result = false;
    
    if (mProtocol.writeMacRegister(MacRegister.HST_RFTC_CURRENT_PROFILE, value)) {
      if (!mProtocol.writeCommand(MacCommand.CMD_UPDATELINKPROFILE)) {
        ATLog.e(TAG, "ERROR. setActiveLinkProfile(%d) - Update Profile : Invalid response !!!", value);
      } else {
        
        int data = getActiveLinkProfile();
        if (data != value) {
          ATLog.e(TAG, "ERROR. setActiveLinkProfile(%d) - Miss-matching profile[%d]", value, data);
        } else {
          result = true;
        }
        
      }
    } else {
      ATLog.e(TAG, "ERROR. setActiveLinkProfile(%d) - Current Profile : Invalid response !!!", value);
    }
    
    if (GlobalData.isLog(LEVEL)) {
      ATLog.i(TAG, "INFO. setActiveLinkProfile(%d) - [%s]", value, result);
    }
    
    return result;
  }
  
  public int getUseDefaultLinkProfile(int index) throws ATRfidReaderException {
    
    if (index < 0 || index >= mMaxLinkProfile) {
      ATLog.e(TAG, "ERROR. getIsUseDefaultLinkProfile(%d) - Invalid Parameter(%d)", index, mMaxLinkProfile);
      throw new ATRfidReaderException(ResultCode.InvalidParameter);    
    }
    
    // Returns bit 0 of OEM word 0x008C; index takes part only in the range check.
    int value = mProtocol.readOemData(0x008C);
    int result = ((value & 0x01) >> 0);

    if (GlobalData.isLog(LEVEL)) {
      ATLog.i(TAG, "INFO. getIsUseDefaultLinkProfile(%d) - [%d]", index, result);
    }
    
    return result;
  }

  public boolean setDefaultLinkProfile(int index, int value) throws ATRfidReaderException {
    
    if (index < 0 || index >= mMaxLinkProfile) {
      ATLog.e(TAG, "ERROR. setDefaultLinkProfile(%d, %d) - Invalid Parameter(%d)", index, value, mMaxLinkProfile);
      throw new ATRfidReaderException(ResultCode.InvalidParameter);
    }
    
    // The index goes in the high byte and the value in the low byte. Example: index 1, value 1
    // gives 0x0101 = 257. The readback must equal the whole word, not only the low bit.
    int out = (index << 8) + value;
    boolean result = mProtocol.writeOemData(0x008C, out);
    if (result == true) {
      int in = mProtocol.readOemData(0x008C);
      if (out != in) {
        ATLog.e(TAG, "ERROR. setDefaultLinkProfile(%d, %d) - Failed to update profile [%d, %d]", index, value, out, in);
        result = false;
      }      
    } else {
      ATLog.e(TAG, "ERROR. setDefaultLinkProfile(%d , %d) - Failed to write profile [%d, %d]", index, value, out, 0);      
    }
    
    if (GlobalData.isLog(LEVEL)) {
      ATLog.i(TAG, "INFO. setDefaultLinkProfile(%d) - [%s]", index, result);
    }
    
    return result;
  }
  
  // ===========================================================
  // Private Methods
  // ===========================================================

  private void requestCommand(MacCommand command) throws ATRfidReaderException {
    // Only one command may be recorded at a time. mLastCommand goes back to CMD_NONE in
    // onCommandEnd when no restart follows, in the restart thread's failure path, and when
    // ReadMemory6cExThread exits.
    if (mLastCommand != MacCommand.CMD_NONE) {
      ATLog.e(TAG, "ERROR. requestCommand(%s) - Failed to buzy [%s]", command, mLastCommand);
      throw new ATRfidReaderException(ResultCode.Busy);
    }
    
    mPrevCommand = mLastCommand;
    mLastCommand = command;
    
    // Held on mProtocol, the lock the watchdog and stopOperation also use, so a begin never
    // overlaps a cancel or an end.
    synchronized (mProtocol) {
      mProtocol.beginCommand(mLastCommand);	
    }
    
    if (GlobalData.isLog(LEVEL)) {
      ATLog.i(TAG, "INFO. requestCommand(%s)", mLastCommand);
    }
  }
  
  private void retryCommand() throws ATRfidReaderException {
    // The opposite precondition to requestCommand: a command must still be recorded. The restart
    // thread in onCommandEnd relies on mLastCommand not having been cleared yet. The mLastCommand
    // and mPrevCommand fields are left unchanged.
    if (mLastCommand == MacCommand.CMD_NONE) {
      ATLog.e(TAG, "ERROR. retryCommand() - Failed to retry [%s]", mLastCommand);
      throw new ATRfidReaderException(ResultCode.Busy);
    }
    
    synchronized (mProtocol) {
      mProtocol.beginCommand(mLastCommand);
    }
    
    if (GlobalData.isLog(LEVEL)) {
      ATLog.i(TAG, "INFO. retryCommand() - [%s]", mLastCommand);
    }
  }

  /**
   * Appends '0' until the length reaches DEFAULT_PASSWORD_LENGTH. Example: "ABC" becomes
   * "ABC00000". A string of 8 or more characters comes back unchanged because the loop count is
   * then 0 or negative.
   */
  private String PadRight(String value) {
    String result = value;
    int padLen = DEFAULT_PASSWORD_LENGTH - value.length();
    for (int i = 0; i < padLen; i++) {
      result += "0";
    }
    return result;
  }
  
  /**
   * Returns the smaller of defaultPower and the band's cap. Example: Japan250mW is case 11, so the
   * cap of 240 beats the default of 300 and 240 is returned. Bands without a case keep the
   * default. Because getGlobalBand answers a failed read with Vietnam, which has no case, a failed
   * read also keeps the default.
   */
  private int getMaxRfPower(int defaultPower) {
    int result = defaultPower;

    try {
      GlobalBandType band = getGlobalBand();
      // The switch table maps the band's ordinal to its case index
      switch (getGlobalBandTypeCases()[band.ordinal()]) {
        case 11:
          result = MAX_RF_POWER_24dBm;
          break;

        case 14:
          result = MAX_RF_POWER_21dBm;
          break;

        case 18:
        case 24:
        case 27:
          result = MAX_RF_POWER_27dBm;
          break;

        case 25:
          result = MAX_RF_POWER_20dBm;
          break;
      }
    } catch (ATRfidReaderException e) {
      ATLog.e(TAG, e, "ERROR. getMaxRfPower() - Failed to load global band");
    }
    
    if (result <= defaultPower) {
      defaultPower = result;
    }
    ATLog.i(TAG, "INFO. getMaxRfPower() - Max Power : [%d]", defaultPower);
    
    return defaultPower;
  }
  
  private void getModuleInfo() throws ATRfidReaderException {
    int info = 0;
    int maxRfPower = 0;
    String module = "";
    
    // Waits before the first register read; the serial number is then polled with its own retry
    // loop.
    SysUtil.sleep(500L);
    
    {
      info = mProtocol.readMacRegister(MacRegister.MAC_ACTIVE_FW);
      ATLog.i(TAG, "INFO. getModuleInfo() - MAC ACTIVE : [x%04X]", info);
    }

    int n = 0;
    mSerialNo = "";
    while (mSerialNo.equals("")) {
      n++;
      mSerialNo = mProtocol.getSerialNo();
      if (mSerialNo.equals("")) {
        if (n <= MAX_RETRY_COUNT) {
          SysUtil.sleep(RETRY_TIME);
        } else {
          ATLog.e(TAG, "ERROR. getModuleInfo() - Failed to get serial number [%d]", n);
          throw new ATRfidReaderException(ResultCode.InvalidResponse);
        }
      }
    }

    int version = mProtocol.readMacRegister(MacRegister.MAC_VER);
    // Only the low four bits of MAC_INFO are kept as the build number. It is compared with
    // TARGET_R2000 and TARGET_R500 here and in setCarrierWaveDelay.
    mTargetBuild = mProtocol.readMacRegister(MacRegister.MAC_INFO) & 0x0F;
    ATLog.i(TAG, "INFO. getModuleInfo() - Target Info : [%d]", mTargetBuild);

    // Either the serial prefix or the build number picks the module. If neither branch matches,
    // module stays empty and mPowerRange and mMaxLinkProfile are not set here.
    if (mSerialNo.startsWith(SERIAL_NO_AT900MI) || TARGET_R2000 == mTargetBuild) {
      module = VERSION_NAME_I2000;
      maxRfPower = getMaxRfPower(MAX_RF_POWER_30dBm);
      mPowerRange = new RangeValue(MIN_RF_POWER, maxRfPower);

      mMaxLinkProfile = MAX_LINK_PROFILE_4;
      mIsUseLinkProfile = true;
    } else if (mSerialNo.startsWith(SERIAL_NO_AT500S_1) || mSerialNo.startsWith(SERIAL_NO_ATM500S_1) || TARGET_R500 == mTargetBuild) {

      // Within the second branch, the device type chosen through ATDeviceManager decides only the
      // module name in mVersion; the power range and profile count are the same either way.
      if (ATDeviceManager.getDeviceType() == ATDeviceType.XCRF1003) {
        module = VERSION_NAME_XC1003_1;
      } else {
        module = VERSION_NAME_AT500S_1;
      }
      maxRfPower = getMaxRfPower(MAX_RF_POWER_30dBm);
      mPowerRange = new RangeValue(MIN_RF_POWER, maxRfPower);

      mMaxLinkProfile = MAX_LINK_PROFILE_1;
      mIsUseLinkProfile = false;

    }

    ATLog.i(TAG, "INFO. getModuleInfo() - Module Name : [%s]", module);
    // The top three bytes of MAC_VER become the version numbers. Example: 0x01020300 gives
    // "<module> v1.2.3"; the lowest byte is dropped.
    mVersion = String.format(Locale.US, "%s v%d.%d.%d",
      module,
      ((version >> 24) & 0xFF),
      ((version >> 16) & 0xFF),
      ((version >> 8) & 0xFF)
    );
    if (GlobalData.isLog(LEVEL)) {
      ATLog.i(TAG, "INFO. getModuleInfo() - Version : [%s]", mVersion);
    }
  }

  private void getAntennaInfo() throws ATRfidReaderException {
    // The cycle count is not read from the device; it is reset to MAX_ANT_CYCLES on every init().
    mAntCycles = MAX_ANT_CYCLES;
    ATLog.i(TAG, "INFO. getAntennaInfo() - Antenna Cycles : [0x%08X]", mAntCycles);
    mDWellTime = mProtocol.readMacRegister(MacRegister.HST_ANT_DESC_DWELL);
    ATLog.i(TAG, "INFO. getAntennaInfo() - DWell Time : [%d]", mDWellTime);
    mInvCount = mProtocol.readMacRegister(MacRegister.HST_ANT_DESC_INV_CNT);
    ATLog.i(TAG, "INFO. getAntennaInfo() - Inventory Count : [0x%08X]", mInvCount);
    mPowerLevel = mProtocol.readMacRegister(MacRegister.HST_ANT_DESC_RFPOWER);

    // Clamped against mPowerRange, which getModuleInfo has just set. Example: with a range of 100
    // to 240, a register value of 300 is cached as 240. The register itself is not rewritten here.
    if (mPowerLevel > mPowerRange.getMax()) {
      mPowerLevel = mPowerRange.getMax();
    }
    if (mPowerLevel < mPowerRange.getMin()) {
      mPowerLevel = mPowerRange.getMin();
    }

    if (GlobalData.isLog(LEVEL)) {
      ATLog.i(TAG, "INFO. getAntennaInfo() - Power Level : [%d]", mPowerLevel);
    }
  }

  private void getInventoryInfo() throws ATRfidReaderException {
  	
    int value = mProtocol.readMacRegister(MacRegister.HST_QUERY_CFG);
    mQueryCfg.setValue(value);
    if (GlobalData.isLog(LEVEL)) {
      ATLog.i(TAG, "INFO. getInventoryInfo() - Query Config : [%s] [0x%08X]", mQueryCfg, mQueryCfg.getValue());
    }

    value = mProtocol.readMacRegister(MacRegister.HST_INV_CFG);
    mInvCfg.setValue(value);
    if (GlobalData.isLog(LEVEL)) {
      ATLog.i(TAG, "INFO. getInventoryInfo() - Inventory Config : [%s] [0x%08X]", mInvCfg, mInvCfg.getValue());
    }


    // The selector value is read and logged but not kept.
    int sel = mProtocol.readMacRegister(MacRegister.HST_INV_SEL);
    if (GlobalData.isLog(LEVEL)) {
      ATLog.i(TAG, "INFO. getInventoryInfo() - Inventory Sel : [%s] [0x%08X]", sel, sel);
    }


    value = mProtocol.readMacRegister(MacRegister.HST_INV_ALG_PARM_0);
    mInvAlg0.setValue(value);
    if (GlobalData.isLog(LEVEL)) {
      ATLog.i(TAG, "INFO. getInventoryInfo() - Inventory Algorithm 0 : [%s] [0x%08X]", mInvAlg0, mInvAlg0.getValue());
    }

    value = mProtocol.readMacRegister(MacRegister.HST_INV_ALG_PARM_2);
    mInvAlg2.setValue(value);
    if (GlobalData.isLog(LEVEL)) {
      ATLog.i(TAG, "INFO. getInventoryInfo() - Inventory Algorithm 2 : [%s] [0x%08X]", mInvAlg2, mInvAlg2.getValue());
    }
  }

	/**
	 * Pushes the cached settings for an inventory. Example for single-shot mode: match repeat 1,
	 * antenna cycles 0 and inventory count 0. For continuous mode: match repeat 0, mAntCycles
	 * (0xFFFF by default) and mInvCount. The selector is set to the configured algorithm before
	 * its parameter registers are written.
	 */
	private void setInventoryParam(boolean isContinuousMode) throws ATRfidReaderException {

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventoryParam(%s) ", isContinuousMode);
		}

		// Continuous mode gives match repeat 0, otherwise 1. The device only gets it with the
		// HST_INV_CFG write at the end.
		if (isContinuousMode) {
			mInvCfg.setMatchRep(0);
		} else {
			mInvCfg.setMatchRep(1);
		}

		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_SEL, 0x00000000);
		// Outside continuous mode, antenna cycles and inventory count are both written as 0.
		int antennaCycles = isContinuousMode ? mAntCycles : 0;
		mProtocol.writeMacRegister(MacRegister.HST_ANT_CYCLES, antennaCycles);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Antenna Cycles : [0x%08X]", antennaCycles);
		}

		// The cached power, already clamped by setPowerLevel or getAntennaInfo, is written to
		// descriptor 0 on every inventory.
		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_RFPOWER, mPowerLevel);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Power Level : [%d]", mPowerLevel);
		}

		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_DWELL, mDWellTime);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - DWell Time : [%d]", mDWellTime);
		}

		int invCount = isContinuousMode ? mInvCount : 0;
		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_INV_CNT, invCount);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Count : [%d]", invCount);
		}

		int iValue = mQueryCfg.getValue();
		mProtocol.writeMacRegister(MacRegister.HST_QUERY_CFG, iValue);
		mProtocol.writeMacRegister(MacRegister.HST_QUERY_CFG, iValue);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Query Config : [%s] [0x%08X]", mQueryCfg, iValue);
		}

		mProtocol.writeMacRegister(MacRegister.HST_INV_SEL, mInvCfg.getAlgorithm());

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Sel : [0x%08X]", mInvCfg.getAlgorithm());
		}

		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_0, mInvAlg0.getValue());

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Algorithm 0 : [%s] [0x%08X]", mInvAlg0, mInvAlg0.getValue());
		}

		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_2, mInvAlg2.getValue());

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Algorithm 2 : [%s] [0x%08X]", mInvAlg2, mInvAlg2.getValue());
		}

		// Clears any EPC match left by a previous tag access, so the inventory reports every tag
		// it sees.
		mProtocol.writeMacRegister(MacRegister.HST_INV_EPC_MATCH_CFG, 0x00000000);
		mProtocol.writeMacRegister(MacRegister.HST_INV_EPC_MATCH_CFG, 0x00000000);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - EPC Matching Configuration : [0x00000000]");
		}

		// HST_INV_CFG goes last, carrying the match-repeat value set at the top of this method.
		iValue = mInvCfg.getValue();
		mProtocol.writeMacRegister(MacRegister.HST_INV_CFG, iValue);
		mProtocol.writeMacRegister(MacRegister.HST_INV_CFG, iValue);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Config : [%s] [0x%08X]", mInvCfg, iValue);
		}
	}

	/**
	 * The first parameter is named for continuous mode but receives isEpcForMatchMode from the
	 * sensor reads and false from the other access methods. setMatchRep changes the shared
	 * mInvCfg, so the value persists until the next parameter push. Unlike setInventoryParam, this
	 * method does not write the power register; descriptor 0 keeps its last value.
	 */
	private void setTagAccessParam(boolean isContinuousMode, EpcMatchParam epcParam) throws ATRfidReaderException {

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam(%s) ", isContinuousMode);
		}

		if (isContinuousMode) {
			mInvCfg.setMatchRep(0);
		} else {
			mInvCfg.setMatchRep(1);
		}

		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_SEL, 0x00000000);
		// Outside continuous mode this uses one antenna cycle, where setInventoryParam uses 0.
		int antennaCycles = isContinuousMode ? mAntCycles : 0x00000001;
		mProtocol.writeMacRegister(MacRegister.HST_ANT_CYCLES, antennaCycles);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Antenna Cycles : [0x%08X]", antennaCycles);
		}

		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_DWELL, mDWellTime);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - DWell Time : [%d]", mDWellTime);
		}

		int invCount = isContinuousMode ? mInvCount : 0;
		mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_INV_CNT, invCount);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Count : [%d]", invCount);
		}

		mProtocol.writeMacRegister(MacRegister.HST_RFTC_ANTSENSRESTHRSH, 0x000FFFFF);

		// The held algorithm-0 and algorithm-2 parameters are written while the selector is 1. The
		// selector is then switched to 0, which receives the fixed values 4, 0, 2 and 0, and stays
		// at 0 when this method returns.
		mProtocol.writeMacRegister(MacRegister.HST_INV_SEL, 0x00000001);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Sel : [0x%08X]", 0x00000001);
		}

		int iValue = mInvAlg0.getValue();
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_0, iValue);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 0  : [%s] [0x%08X]", mInvAlg0, iValue);
		}

		iValue = 0;
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_1, iValue);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 1 : [0x%08X]", iValue);
		}

		iValue = mInvAlg2.getValue();
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_2, iValue);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 2  : [%s] [0x%08X]", mInvAlg2, iValue);
		}

		iValue = 0;
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_3, iValue);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 3 : [0x%08X]", iValue);
		}

		mProtocol.writeMacRegister(MacRegister.HST_INV_SEL, 0x00000000);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Sel : [0x%08X]", 0x00000000);
		}

		iValue = 0x00000004;
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_0, iValue);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 0 : [0x%08X]", iValue);
		}

		iValue = 0;
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_1, iValue);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 1 : [0x%08X]", iValue);
		}

		iValue = 0x00000002;
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_2, iValue);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 2 : [0x%08X]", iValue);
		}

		iValue = 0;
		mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_3, iValue);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Algorithm 3 : [0x%08X]", iValue);
		}

		iValue = mQueryCfg.getValue();
		mProtocol.writeMacRegister(MacRegister.HST_QUERY_CFG, iValue);
		mProtocol.writeMacRegister(MacRegister.HST_QUERY_CFG, iValue);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Query Config : [%s] [0x%08X]", mQueryCfg, iValue);
		}

		// OEM word 169 is set to 0 on every tag access setup.
		mProtocol.writeOemData(169, 0);

		// EPC matching is configured before the final HST_INV_CFG write. If the EPC data does not
		// decode, the exception leaves HST_INV_CFG unwritten for this call.
		setTagAccessEpcParam(epcParam);

		iValue = mInvCfg.getValue();
		mProtocol.writeMacRegister(MacRegister.HST_INV_CFG, iValue);
		mProtocol.writeMacRegister(MacRegister.HST_INV_CFG, iValue);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. setTagAccessParam() - Inventory Config : [%s] [0x%08X]", mInvCfg, iValue);
		}
	}

	private void setTagAccessEpcParam(EpcMatchParam epcParam) throws ATRfidReaderException {

		if (epcParam != null) {

			// The match configuration is written before the data is decoded. A decode failure then
			// throws InvalidParameter with the new configuration already in place.
			mProtocol.writeMacRegister(MacRegister.HST_INV_EPC_MATCH_CFG, epcParam.getValue());

			if (GlobalData.isLog(LEVEL)) {
				ATLog.i(TAG, "INFO. setTagAccessEpcParam() - EPC Matching Configuration : [%s] [0x%08X]", epcParam, epcParam.getValue());
			}

			byte[] bytes = null;
			try {
				bytes = HexUtil.toBytes(epcParam.getData());
			} catch (Exception e) {
				ATLog.e(TAG, e, "ERROR. setTagAccessEpcParam() - Failed to invalid epc data");
				throw new ATRfidReaderException(ResultCode.InvalidParameter);
			}

			// Rounded up to whole 4-byte registers and zero-filled. Example: "3000AB" decodes to 3
			// bytes, nSize is 4, and HST_INV_EPCDAT_0_3 gets 0x00AB0030.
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

				iValue |= ((data[iIndex] & 0xFF) << ((iIndex % 4) * 8));

				if (iIndex % 4 == 3) {

					MacRegister reg = MacRegister.valueOf((iIndex / 4) + nAddress);

					mProtocol.writeMacRegister(reg, iValue);

					if (GlobalData.isLog(LEVEL)) {
						ATLog.i(TAG, "INFO. setTagAccessEpcParam() - %s : [0x%08X]", reg, iValue);
					}
				}

				iIndex++;
			}

		} else {

			// Without match data, matching is switched off, so the access applies to whichever tag
			// the inventory step reaches.
			mProtocol.writeMacRegister(MacRegister.HST_INV_EPC_MATCH_CFG, 0x00000000);
			mProtocol.writeMacRegister(MacRegister.HST_INV_EPC_MATCH_CFG, 0x00000000);

			if (GlobalData.isLog(LEVEL)) {
				ATLog.i(TAG, "INFO. setTagAccessEpcParam() - EPC Matching Configuration : [0x%08X]", 0x00000000);
			}
		}
	}

	public boolean setCarrierWaveDelay(int nDelay) {

		boolean bRet = false;

		// On the TARGET_R500 build, the delay is not written and the call reports success.
		if (TARGET_R500 == mTargetBuild) {

			if (GlobalData.isLog(LEVEL)) {
				ATLog.i(TAG, "INFO. setCarrierWaveDelay(%d) - Ignore command for target : [%d]", nDelay, mTargetBuild);
			}

			bRet = true;

		} else {

			if (nDelay >= 0x00 && nDelay <= 0xFF) {

				// The delay takes bits 8 to 15 of the register. Example: 10 gives 0x00000A00.
				// Values outside 0 to 255 are refused without touching the register.
				mProtocol.writeMacRegister(MacRegister.HST_TAGCWDELAY, (0x0000FF00 & (nDelay << (8 * 1))));
				// MAC_ERROR is read straight after the write, and a non-zero value turns the
				// result into false.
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

		for (int index = 0; index < MAX_FREQ_CHANNEL_COUNT; index++) {

			mProtocol.writeMacRegister(MacRegister.HST_RFTC_FRQCH_SEL, index);

			int flag = mProtocol.readMacRegister(MacRegister.HST_RFTC_FRQCH_CFG);
			// Only channels whose bit 0 is set are listed, and each keeps its hardware slot
			// number.
			if ((flag & 0x01) > 0) {

				int multRat = 0, divRat = 0, freq = 0;
				flag = mProtocol.readMacRegister(MacRegister.HST_RFTC_FRQCH_DESC_PLLDIVMULT);

				multRat = (flag & 0xFFFF);
				divRat = ((flag >>> 16) & 0xFFFF);
				// The low half of the PLL word is the multiplier and the high half the divider.
				// The division happens before the multiplication. Example: divider 30 and
				// multiplier 4600 give (24000000 / 120) × 4600 = 200000 × 4600 = 920000000.
				freq = (24000000 / (4 * divRat)) * multRat;

				if (GlobalData.isLog(LEVEL)) {
					ATLog.d(TAG, "@@@@ DEBUG. MULT_RAT : %d, DIV_RAT : %d, FREQ : %d", multRat, divRat, freq);
				}

				list.add(new FreqChanItem(index, freq));
			}
		}

		if (list.size() > 0) {

			Collections.sort(list, new Comparator<FreqChanItem>() {

				@Override
				public int compare(FreqChanItem object1, FreqChanItem object2) {
					// Each frequency is padded to nine digits so that both strings have the same
					// width before Collator compares them.
					return Collator.getInstance().compare(String.format(Locale.US, "%09d", object1.getFrequency()),
							String.format(Locale.US, "%09d", object2.getFrequency()));
				}
			});

			// Replaced only when at least one channel is enabled. Otherwise mFreqChannels keeps
			// its previous value, which is null before the first successful scan.
			mFreqChannels = new FreqChanItem[list.size()];
			list.toArray(mFreqChannels);
		}
	}

	private void clearSelectionMasks() throws ATRfidReaderException {

		for (int i = 0; i < MAX_SELECTION_MASK_COUNT; i++) {
			clearSelectionMask(i);
		}

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. clearSelectionMasks()");
		}
	}

	private void clearSelectionMask(int index) throws ATRfidReaderException {

		// Clears config, bank, pointer and length for the slot, where setUseSelectionMask(false)
		// clears only the config.
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, index);
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, 0);
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_BANK, 0);
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_PTR, 0);
		mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_LEN, 0);

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. clearSelectionMask(%d)", index);
		}
	}

	private ActionState getAction(AccessCommand command) {

		ActionState state = ActionState.Stop;

		// Turns the access command reported in a tag-access packet into the action onTagAccess
		// compares with getAction(). Commands without a case give Stop.
		switch (getAccessCommandCases()[command.ordinal()]) {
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

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "EVENT. onCommandBegin([%s])", packet);
		}
		
		// A restarted command also arrives here, so every round starts without an inventory
		// packet, and onTagAccess cannot pair with a tag from an earlier round.
		mTagAccess = null;
		mPrevCommand = mLastCommand;
		mLastCommand = packet.getCommand();
		
		// Sync Command 
		if (mSyncMacCmd.isWaiting()) return;

		// Listeners hear of each begin, restarts included, unless a synchronous exchange is
		// waiting.
		if (mListener != null) {
			mListener.onActionChanged(getAction());
		}
	}

	@Override
	public void onCommandEnd(RfidPacketCommandEnd packet) {

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "EVENT. onCommandEnd([%s])", packet);
		}

		packet.getTime();

		// Clear Error
		int nStatus = packet.getStatus();

		ATLog.i(TAG, "EVENT. RFID_PACKET_TYPE_COMMAND_END [%s]", packet.toString());
		// A non-zero status makes this send CMD_CLRERR before deciding whether to restart.
		if (nStatus != 0) {
			mProtocol.sendCommand(MacCommand.CMD_CLRERR);
			ATLog.i(TAG, "EVENT. RFID_PACKET_TYPE_COMMAND_END - send CLRERR ");
		}

		// Restart rule: a single-shot inventory or any access command is restarted if it was not
		// cancelled and no inventory packet came in this round. Continuous inventory always ends
		// here.
		if (((mLastCommand == MacCommand.CMD_18K6CINV && mIsContinuousMode == false) || mLastCommand == MacCommand.CMD_18K6CREAD
				|| mLastCommand == MacCommand.CMD_18K6CWRITE || mLastCommand == MacCommand.CMD_18K6CLOCK
				|| mLastCommand == MacCommand.CMD_18K6CKILL || mLastCommand == MacCommand.CMD_18K6CBLOCKERASE || mLastCommand == MacCommand.CMD_18K6CBLOCKWRITE)
				&& !mIsCanceled && mTagAccess == null) {

			int elapsedTick = (int) (SystemClock.elapsedRealtime() - mOperationTick);

			// Example: with mOperationTime 2000, an access requested at t that ends without a tag
			// at t + 1500 is restarted; ending at t + 2100, it is cleared and the listener
			// receives the new action. With 0 there is no limit.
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
				return;
			}
		}

		// Shifts the finished command into mPrevCommand and clears the current one, so getAction()
		// returns Stop here and requestCommand accepts new work.
		mPrevCommand = mLastCommand;
		mLastCommand = MacCommand.CMD_NONE;

		if (mListener != null) {
			mListener.onActionChanged(getAction());
		}
	}

	@Override
	public void onInventory(RfidPacketInventory packet) {

		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "EVENT. onInventory([%s])", packet);
		}

		// Without a listener, the packet is dropped before it is stored in mTagAccess.
		if (mListener == null) {
			return;
		}

		// Copying the current command makes getPrevAction() match getAction() while tags are
		// coming in.
		mPrevCommand = mLastCommand;

		// Tags are reported as reads only during an inventory. During a tag access, the packet is
		// just kept so the following onTagAccess can report it with the access result.
		if (mLastCommand == MacCommand.CMD_18K6CINV) {
			mListener.onReadTag(packet.getData(), packet.getRssi(), packet.getPhase());
		}

		mTagAccess = packet;
	}

	@Override
	public void onTagAccess(RfidPacketTagAccess packet) {
		if (GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "EVENT. onTagAccess([%s])", packet);
		}

		if (mListener == null) {
			return;
		}

		// An access result is only reported after an inventory packet in the same round, since the
		// EPC, RSSI and phase passed to the listener come from that packet.
		if (mTagAccess == null) {
			ATLog.e(TAG, "ERROR. onTagAccess([%s]) - Failed to invalid inventory for access", packet);
			return;
		}

		ActionState action = getAction(packet.getAccessCommand());

		// Drops packets whose access command does not match the command now recorded, for example
		// a late read result arriving after a write was begun.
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

		// Combines the EPC, RSSI and phase of the stored inventory packet with the accessed data
		// from this packet.
		mListener.onAccessResult(error, action, mTagAccess.getData(), packet.getData(), mTagAccess.getRssi(), mTagAccess.getPhase());
	}
    
    private void beginOperation() {
		// The watchdog runs only with a positive limit. Any running one is stopped first, so at
		// most one exists.
		if( mOperationTime <= 0 ) return;

    	endOperation();
    	
		mOperationThread = new Thread(procOperation);
		mOperationThread.start();

		if( GlobalData.isLog(LEVEL) ) {
			ATLog.i(TAG, "INFO. beginOperation()");
		}
	}

    private void endOperation() {
		if( mOperationThread == null ) return;
		
		// The flag is cleared before joining; the watchdog sees it within one 100-unit sleep and
		// returns.
		mIsOperationAlive = false;

		try {
			mOperationThread.join();
		} catch (InterruptedException e) {
			ATLog.e(TAG, "ERROR. endOperation() - Failed to end thread", e);
		}

		// Cleared after the join, so a second endOperation returns immediately.
		mOperationThread = null;

		if( GlobalData.isLog(LEVEL) ) {
			ATLog.i(TAG, "INFO. endOperation()");
		}
	}

	private class OptionValues {
		/**
		 * Current option values mirror the last value each setter received, while mDefault holds
		 * the device state captured on the first init(). initDefaultValues copies that snapshot
		 * into the current values only once. On a later init(), loadCurrentValues therefore
		 * replays the values last set by the caller instead of the snapshot.
		 */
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
		
		public void initDefaultValues() {
			// Runs only on the first init(). The snapshot is then copied into the current values,
			// which loadCurrentValues writes back right after.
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
		 * Replays each value through the outer setters, which also write registers and call the
		 * setCurrent methods here again with the same value. Power goes last and is clamped
		 * against mPowerRange.
		 */
		public void loadCurrentValues() {

			ModuleATX00S1.this.setOperationTime(mOperationTime);
			if (GlobalData.isLog(LEVEL)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setPowerLevel mOperationTime:%d", mOperationTime);
			}

			try {
				ModuleATX00S1.this.setInventoryTime(mInventoryTime);
				if (GlobalData.isLog(LEVEL)) {
					ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mInventoryTime:%d", mInventoryTime);
				}
			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, "ERROR. OptionValues.loadCurrentValues setInventoryTime(%d) failed!", mInventoryTime);
			}

			try {
				ModuleATX00S1.this.setIdleTime(mIdleTime);
				if (GlobalData.isLog(LEVEL)) {
					ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mIdleTime:%d", mIdleTime);
				}

			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, "ERROR. OptionValues.loadCurrentValues setIdleTime(%d) failed!", mIdleTime);
			}

			try {
				ModuleATX00S1.this.setInventorySession(mInventorySession);
				if (GlobalData.isLog(LEVEL)) {
					ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mInventorySession:%s", mInventorySession);
				}
			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, "ERROR. OptionValues.loadCurrentValues setInventorySession(%s) failed!", mInventorySession);
			}

			try {
				ModuleATX00S1.this.setInventoryTarget(mInventoryTarget);
				if (GlobalData.isLog(LEVEL)) {
					ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mInventoryTarget:%s", mInventoryTarget);
				}
			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, "ERROR. OptionValues.loadCurrentValues setInventoryTarget(%s) failed!", mInventoryTarget);
			}

			try {
				ModuleATX00S1.this.setQValue(mQValue);
				if (GlobalData.isLog(LEVEL)) {
					ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mQValue:%s", mQValue);
				}
			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, "ERROR. OptionValues.loadCurrentValues setQValue(%s) failed!", mQValue);
			}

			ModuleATX00S1.this.setPowerLevel(mPowerLevel);
			if (GlobalData.isLog(LEVEL)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setPowerLevel mPowerLevel:%d", mPowerLevel);
			}

		}

		public void setCurrentOperationTime(int value) {
			mOperationTime = value;
			if (GlobalData.isLog(LEVEL)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setCurrentOperationTime mOperationTime:%d", mOperationTime);
			}
		}

		public void setCurrentInventoryTime(int value) {
			mInventoryTime = value;
			if (GlobalData.isLog(LEVEL)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setCurrentInventoryTime mInventoryTime:%d", mInventoryTime);
			}
		}

		public void setCurrentIdleTime(int value) {
			mIdleTime = value;
			if (GlobalData.isLog(LEVEL)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setCurrentIdleTime mIdleTime:%d", mIdleTime);
			}
		}

		public void setCurrentInventorySession(InventorySession value) {
			mInventorySession = value;
			if (GlobalData.isLog(LEVEL)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setCurrentInventorySession mInventorySession:%s", mInventorySession);
			}
		}

		public void setCurrentInventoryTarget(InventoryTarget value) {
			mInventoryTarget = value;
			if (GlobalData.isLog(LEVEL)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setCurrentInventoryTarget mInventoryTarget:%s", mInventoryTarget);
			}
		}

		public void setCurrentQValue(QValue value) {
			mQValue = value;
			if (GlobalData.isLog(LEVEL)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setCurrentQValue mQValue:%s", mQValue);
			}
		}

		public void setCurrentPowerLevel(int value) {
			mPowerLevel = value;
			if (GlobalData.isLog(LEVEL)) {
				ATLog.d(TAG, "DEBUG. OptionValues.setCurrentPowerLevel mPowerLevel:%d", mPowerLevel);
			}
		}

		private class Default {
			/**
			 * Field initializers act as fallbacks: a getter that throws in init() leaves its field
			 * at these values, for example session S2 and target AB.
			 */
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

				// Set before the reads, so a partly failed snapshot still counts as taken, and it
				// is never retried.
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

				// Power is read from the register through getPowerLevel and stored unclamped.
				// load() passes it to setPowerLevel, which clamps it.
				mPowerLevel = ModuleATX00S1.this.getPowerLevel();
			}

			/**
			 * Writes the snapshot back through the outer setters. Each setter also records the
			 * value in the current option values, so a later loadCurrentValues replays the
			 * defaults.
			 */
			public void load() {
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
	
	private class ReadMemory6cExThread implements Runnable {

		/**
		 * Value written to HST_TAGACC_DESC_CFG on each pass; the other access methods write the
		 * same 7 as a literal.
		 */
		private static final int retryAccessCount = 7;

		private boolean mIsContinuousMode;
		private BankType mBank;
		private int mOffset;
		private int mLength;
		private String mPassword;
		private EpcMatchParam mEpc;
		private int mDelay;
		/**
		 * Result of the last protocol read. It starts true; a false result keeps the loop running
		 * even after a stop is requested.
		 */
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
			// Each pass rewrites the access parameters and registers, then reads once. The loop
			// stops when the read guard is cleared by stop(), by the stop handshake below, or by a
			// bad password.
			while (ModuleATX00S1.this.mIsReadSensor) {

				try {
					setTagAccessParam(mIsContinuousMode, mEpc);
				} catch (ATRfidReaderException e) {
					// A failed parameter setup is only logged here; the pass continues with the
					// registers as they stand.
					ATLog.e(TAG, e,
							"ERROR. ReadMemory6cExThread(%s, %d, %d, [%s], [%s]) - Failed to set tag access parameter [%s]",
							mBank, mOffset, mLength, StringUtil.toString(mPassword, "NULL"), mEpc != null ? mEpc
									: "NULL", e.getCode());
				}

				mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, retryAccessCount);
				mProtocol.writeMacRegister(MacRegister.HST_TAGACC_BANK, mBank.getValue());
				mProtocol.writeMacRegister(MacRegister.HST_TAGACC_PTR, mOffset);
				mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, mLength);

				try {
					// If the password cannot be parsed, the read ends here rather than going ahead
					// with the previous ACCPWD.
					mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD, HexUtil.toInteger(mPassword));
				} catch (Exception e) {
					ATLog.e(TAG, e, "ERROR. ReadMemory6cExThread(%s, %d, %d, [%s], [%s]) - Invalid password Fomat",
							mBank, mOffset, mLength, StringUtil.toString(mPassword, "NULL"), mEpc != null ? mEpc
									: "NULL");
					mIsReadSensor = false;
					break;
				}

				// Sets the current command directly, without requestCommand's busy check. This
				// lets getAction() report ReadMemory6c during the loop.
				mLastCommand = MacCommand.CMD_18K6CREAD;
				isResult = mProtocol.readMemory6cEx(MacCommand.CMD_18K6CREAD);
				mOperationTick = SystemClock.elapsedRealtime();

				if (GlobalData.isLog(LEVEL)) {
					ATLog.i(TAG, "INFO. ReadMemory6cExThread(%s, %d, %d, [%s], [%s])", mBank, mOffset, mLength,
							StringUtil.toString(mPassword, "NULL"), mEpc != null ? mEpc : "NULL");
				}

				if (mIsStopSensor) {
					// The loop ends only when a stop has been asked for, the last read returned
					// true and the protocol reports the stop done. Otherwise it reads again.
					if (isResult && mProtocol.isStopReadMemory6cExDone()) {
						mIsReadSensor = false;
					}
				}

				SysUtil.sleep(10);
			}

			// Clears the command on every exit path so requestCommand accepts new work afterwards.
			mLastCommand = MacCommand.CMD_NONE;
		}
	}

	/**
	 * A one-slot handshake: setCommand arms the wait, setResponse fills mRes and wakes the waiter,
	 * and waitResponse returns mRes.
	 */
	private class SyncMacCommand {

		private MacCommand mCmd = MacCommand.CMD_NONE;
		private MacError mRes;
		/**
		 * mAddr and mValue are only stored and returned for the caller; nothing in this class
		 * reads them.
		 */
		private int mAddr = 0;
		private int mValue = 0;
		private boolean mIsWait = false;

		/**
		 * mRes is cleared before arming, so a response from an earlier exchange cannot satisfy
		 * this one.
		 */
		public void setCommand(MacCommand cmd) {
			mCmd = cmd;
			mRes = null;
			mIsWait = true;
		}

		/**
		 * An elapsed timeout does not throw. It returns null, as setCommand cleared mRes. Only an
		 * interrupt throws Timeout. As with Object.wait,
		 * a timeout of 0 waits until notified.
		 */
		public MacError waitResponse(int timeout) throws ATRfidReaderException {
			if (GlobalData.isLog(LEVEL)) {
				ATLog.d(TAG, "DEBUG. waitResponse([%s], %d)", mCmd, timeout);
			}

			// When not armed, it returns whatever mRes holds at once, without waiting.
			if (mIsWait) {
				try {

					synchronized (this) {
						// a response set before this point has already notified
						if (mRes == null) {
							wait(timeout);
						}
					}

				} catch (InterruptedException e) {
					mIsWait = false;
					throw new ATRfidReaderException(ResultCode.Timeout);
				}

				// Disarms after the wait, so a response arriving later is ignored by setResponse.
				mIsWait = false;
			}

			if (GlobalData.isLog(LEVEL)) {
				ATLog.d(TAG, "DEBUG. waitResponse([%s], %d) - [%s]", mCmd, timeout, mRes);
			}

			return mRes;
		}

		public void setResponse(MacError res) {
			// A response with no armed wait is dropped, and mRes is left unchanged.
			if (!mIsWait) {
				return;
			}

			mRes = res;

			if (GlobalData.isLog(LEVEL)) {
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
