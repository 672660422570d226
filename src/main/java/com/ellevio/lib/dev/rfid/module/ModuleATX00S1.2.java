package com.ellevio.lib.dev.rfid.module;

import android.annotation.SuppressLint;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.device.Device;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg0Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg2Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstQueryCfgParam;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.RangeValue;
import com.ellevio.lib.dev.rfid.param.SelectionMask6cList;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketInventory;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.InventoryTarget;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.dev.rfid.type.SelectFlagType;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.HexUtil;
import com.ellevio.lib.util.StringUtil;

@SuppressLint("NewApi")
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

    // Ordinal lookup tables for enum switches
    private static int[] $SWITCH_TABLE$com$atid$lib$dev$rfid$protocol$type$MacCommand;
    private static int[] $SWITCH_TABLE$com$atid$lib$dev$rfid$type$GlobalBandType;
    private static int[] $SWITCH_TABLE$com$atid$lib$dev$rfid$type$InventorySession;
    private static int[] $SWITCH_TABLE$com$atid$lib$dev$rfid$type$InventoryTarget;
    private static int[] $SWITCH_TABLE$com$atid$lib$dev$rfid$type$SelectFlagType;

    // ////////////////////////////////////////////////////////////////
    // Static Variable
    // ////////////////////////////////////////////////////////////////
    private static final String TAG;
    // /////////////////////////////////////////////////////////////////
    // Member variable
    // /////////////////////////////////////////////////////////////////
    private IModuleEventListener mListener;
    private ProtocolATX00S1 mProtocol;

    private String mSerialNo;
    private String mVersion;
    private RangeValue mPowerRange;

    private int mAntCycles;
    private int mInvCount;
    private int mDWellTime;
    private int mPowerLevel;
    private int mOperationTime;

    private HstQueryCfgParam mQueryCfg;
    private HstInvCfgParam mInvCfg;
    private HstInvAlg0Param mInvAlg0;
    private HstInvAlg2Param mInvAlg2;

    private MacCommand mPrevCommand;
    private MacCommand mLastCommand;
    private SyncMacCommand mSyncMacCmd;

    private boolean mIsContinuousMode;
    private RfidPacketInventory mTagAccess;
    private boolean mIsCanceled;

    private Thread mOperationThread;
    private boolean mIsOperationAlive;
    private long mOperationTick;

    private FreqChanItem[] mFreqChannels;

    private int mTargetBuild;
    
    private boolean mIsReadSensor;
	private boolean mIsStopSensor;
    private OptionValues mOptionValues;

    /**
     * Lazily builds and caches a table from each GlobalBandType ordinal to a fixed case number, so
     * switches keep working if the enum is reordered. Each entry has its own try so a constant
     * missing at runtime (NoSuchFieldError) only leaves its slot at 0, and the rest still fill in.
     */
    static int[] $SWITCH_TABLE$com$atid$lib$dev$rfid$type$GlobalBandType() {
        int[] table = $SWITCH_TABLE$com$atid$lib$dev$rfid$type$GlobalBandType;
        if (table != null) {
            return table;
        }
        // Sized by values() so every ordinal has a slot. Any constant not listed below stays 0 and
        // matches no numbered case.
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
        // Not synchronized: concurrent first calls may each build a table, but they build
        // identical arrays and the last one stored is kept.
        $SWITCH_TABLE$com$atid$lib$dev$rfid$type$GlobalBandType = newTable;
        return newTable;
    }

    /**
     * Same lazy ordinal-to-case table for InventorySession, with S0..S3 mapped to 1..4.
     */
    static int[] $SWITCH_TABLE$com$atid$lib$dev$rfid$type$InventorySession() {
        int[] table = $SWITCH_TABLE$com$atid$lib$dev$rfid$type$InventorySession;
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
        $SWITCH_TABLE$com$atid$lib$dev$rfid$type$InventorySession = newTable;
        return newTable;
    }

    /**
     * Case numbers do not follow declaration order: A is 1, B is 2 and AB is 3.
     */
    static int[] $SWITCH_TABLE$com$atid$lib$dev$rfid$type$InventoryTarget() {
        int[] table = $SWITCH_TABLE$com$atid$lib$dev$rfid$type$InventoryTarget;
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
        $SWITCH_TABLE$com$atid$lib$dev$rfid$type$InventoryTarget = newTable;
        return newTable;
    }

    /**
     * Case numbers: All is 1, Deassert is 2, Assert is 3.
     */
    static int[] $SWITCH_TABLE$com$atid$lib$dev$rfid$type$SelectFlagType() {
        int[] table = $SWITCH_TABLE$com$atid$lib$dev$rfid$type$SelectFlagType;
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
        $SWITCH_TABLE$com$atid$lib$dev$rfid$type$SelectFlagType = newTable;
        return newTable;
    }

    public ModuleATX00S1(Device device) {

        mProtocol = new ProtocolATX00S1(device);

        // Empty rather than null, so getSerialNo() and getVersion() return "" until something
        // assigns them.
        mSerialNo = "";
        mVersion = "";
        mPowerRange = new RangeValue(100, 300);

        mAntCycles = 0xFFFF;
        mInvCount = 0x2000;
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

        mTargetBuild = 2;
        
        mIsReadSensor = false;
		// True means no synchronous sensor read is running. The read methods clear it on entry,
		// and the retry loop in readMemory6cSync stops once it is set again.
		mIsStopSensor = true;
        mOptionValues = new OptionValues();
    }

    /**
     * Resets per-run command and operation state, so nothing from an earlier session carries over
     * once the protocol starts delivering events.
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

        // The listener is stored before mProtocol.start(this), so events raised as soon as the
        // protocol starts already have somewhere to go.
        mListener = listener;
        mProtocol.start(this);

        ATLog.i(TAG, "INFO. start()");
    }

    /**
     * Clears only the busy flag; mIsStopSensor is left as it is.
     */
    public void stop() {
        mProtocol.stop();
        if(mIsReadSensor)
        	mIsReadSensor = false;

        ATLog.i(TAG, "INFO. stop()");
    }

    /**
     * Order matters: the protocol must be initialised before module, antenna and inventory info
     * are queried. Option defaults are set before current values are loaded, so loaded values take
     * precedence. Any exception propagates and skips the remaining steps.
     */
    public void init() throws ATRfidReaderException {

        mProtocol.init();

        getModuleInfo();
        getAntennaInfo();
        getInventoryInfo();

        mOptionValues.initDefaultValues();
        mOptionValues.loadCurrentValues();
        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. init()");
    }

    /**
     * Case numbers come from the MacCommand lookup table, not from raw ordinals. Inventory reports
     * Multi or Single depending on the mode last passed to inventory(). Any command without a
     * listed case reports Stop.
     */
    public ActionState getAction() {
        int index = $SWITCH_TABLE$com$atid$lib$dev$rfid$protocol$type$MacCommand()[mLastCommand.ordinal()];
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
     * Uses the same case-to-state mapping as getAction().
     */
    public ActionState getPrevAction() {
        int index = $SWITCH_TABLE$com$atid$lib$dev$rfid$protocol$type$MacCommand()[mLastCommand.ordinal()];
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
        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. getSerialNo() - [%s]", mSerialNo);

        return mSerialNo;
    }

    public String getVersion() {
        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. getVersion() - [%s]", mVersion);

        return mVersion;
    }

    public RangeValue getPowerRange() {
        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. getPowerRange() - [%s]", mPowerRange);

        return mPowerRange;
    }

    public int getOperationTime() {
        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. getOperationTime() - [%d]", mOperationTime);

        return mOperationTime;
    }

    /**
     * Stored both locally and in mOptionValues. The value is not range-checked here.
     */
    public void setOperationTime(int operationTime) {
        mOperationTime = operationTime;
        mOptionValues.setCurrentOperationTime(operationTime);

        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. setOperationTime(%d)", operationTime);
    }

    public ResultCode inventory(boolean isContinuousMode) {
        // Stored before the parameters are set, so setInventoryParam and getAction see the new
        // mode. It stays stored even if setup fails.
        mIsContinuousMode = isContinuousMode;
        // Cleared so a cancel from an earlier run does not end this one.
        mIsCanceled = false;

        try {
            setInventoryParam(mIsContinuousMode);
        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e,
                            "ERROR. inventory(%s) - Failed to set inventory parameter [%s]",
                            isContinuousMode, e.getCode());

            return e.getCode();
        }

        // The command is requested only after the parameters are accepted. A failure at either
        // step returns the exception's code and skips beginOperation().
        try {
            requestCommand(MacCommand.CMD_18K6CINV);
        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e,
                            "ERROR. inventory(%s) - Failed to request command [%s]",
                            isContinuousMode, e.getCode());

            return e.getCode();
        }
        
        beginOperation();
        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. inventory(%s)", isContinuousMode);

        return ResultCode.NoError;
    }

    public ResultCode readMemory6cEx(boolean isEpcForMatchMode, BankType bankId,
            int startAddressId, int length, String password, EpcMatchParam epcMatch, int carrierWaveDelay) {

        // mIsReadSensor works as a busy flag: a second call while it is set returns InOperation
        // instead of starting another read.
        if(mIsReadSensor)
            return ResultCode.InOperation;
        else
        	mIsReadSensor = true;

        mIsStopSensor = false;
        mTagAccess = null;
        mIsCanceled = false;
        
        // A null or empty password becomes "00000000". Any other length except 8 goes through
        // PadRight.
        if (StringUtil.isNullOrEmpty(password))
        {
        	password = "00000000";
        }
        else
        {
            if(password.length() != 8)
            {
            	password = PadRight(password);
            }
        }

        // A failed carrier-wave delay is only logged; the read still goes ahead.
        if (setCarrierWaveDelay(carrierWaveDelay) == false){
            ATLog.i(TAG, "ERROR. readMemory6cEx() - Failed to set cw(%d)",
                    carrierWaveDelay);
        }

        try {
            // Set TagAccess Parameter
            setTagAccessParam(isEpcForMatchMode, epcMatch);
        } catch (ATRfidReaderException e) {
            // The password is logged only as "********".
            ATLog.e(
                    TAG,
                    e,
                    "ERROR. readMemory6cEx(%s, %d, %d, [%s], [%s])"
                            + " - Failed to set tag access parameter [%s]",
                    bankId, startAddressId, length, "********",
                    epcMatch == null ? "NULL" : epcMatch, e.getCode());

            // Any failure to set tag access is reported as InvalidParameter, whatever code the
            // exception carried.
            return ResultCode.InvalidParameter;
        }
        
        // The read runs on its own thread. NoError means the read was started, not that it
        // finished; data arrives later.
        new Thread(new ReadMemory6cExThread(isEpcForMatchMode, bankId, startAddressId, length, password, 
                epcMatch, carrierWaveDelay)).start();

        mProtocol.startReadMemory6cEx();
        return ResultCode.NoError;
    }
    
    /**
     * Blocking read. It returns "" when another read is busy or when setting tag access or the
     * password fails. Otherwise it returns the last read result, which may be null or empty if all
     * attempts failed.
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
        	password = "00000000";
        }
        else
        {
            if(password.length() != 8)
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
        
        // Up to 3 attempts. The loop ends early once data comes back or mIsStopSensor is set.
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

	            return "";
	        } 

            // All tag-access registers are rewritten on every attempt: config, bank, pointer,
            // count, then password. The read command is issued only after all of them are written.
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG,
                    7);
            if (GlobalData.isLog(2))
                ATLog.i(TAG,
                        "INFO. readMemory6cSync() - TAG Access Config : [0x%08X]",
                        7);

            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_BANK,
                    bankId.getValue());
            if (GlobalData.isLog(2))
                ATLog.i(TAG,
                        "INFO. readMemory6cSync() - TAG Access Bank : [0x%08X]",
                        bankId.getValue());

            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_PTR, startAddressId);
            if (GlobalData.isLog(2))
                ATLog.i(TAG,
                        "INFO. readMemory6cSync() - TAG Access Pointer : [0x%08X]",
                        startAddressId);

            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, length);
            if (GlobalData.isLog(2))
                ATLog.i(TAG,
                        "INFO. readMemory6cSync() - TAG Access Length : [0x%08X]",
                        length);

            // HexUtil.toInteger parses the 8-character password. Any exception here aborts the
            // whole call with "".
            try {
            	mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD,
                        HexUtil.toInteger(password));
                if (GlobalData.isLog(2))
                    ATLog.i(TAG,
                            "INFO. readMemory6cSync() - TAG Access Passwd : [********]");
            }
            catch(Exception e) {
            	ATLog.e(TAG, e, "ERROR. readMemory6cSync(%s, %d, %d, [%s], [%s]) - Invalid password Fomat",
                        bankId, startAddressId, length, "********",
                        epcMatch == null ? "NULL" : epcMatch);
            	
            	return "";
            }

            readData = mProtocol.readMemory6cSync(MacCommand.CMD_18K6CREAD);
            	
            // Only a non-null, non-empty result counts as success. Anything else triggers another
            // attempt.
            if((readData != null) && !readData.isEmpty())   
            	break;
            
            if (GlobalData.isLog(2))
                ATLog.i(TAG, "INFO. readMemory6cSync()- Count[%d]", count);
        }

        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. readMemory6cSync(%s, %d, %d, [%s], [%s])",
                    bankId, startAddressId, length, "********",
                    epcMatch == null ? "NULL" : epcMatch);

        // The busy and stop flags are restored only on this path, after the loop ends.
        mIsReadSensor = false;
		mIsStopSensor = true;
		
        return readData;
    }

}
