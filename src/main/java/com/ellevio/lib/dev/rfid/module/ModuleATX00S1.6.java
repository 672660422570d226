package com.ellevio.lib.dev.rfid.module;

import android.annotation.SuppressLint;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg0Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg2Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstQueryCfgParam;
import com.ellevio.lib.dev.rfid.param.RangeValue;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.device.ATDeviceManager;
import com.ellevio.lib.system.device.type.ATDeviceType;
import com.ellevio.lib.util.SysUtil;
import java.util.Locale;

/**
 * Module-level state for the ATX00S1 reader. It caches values read from MAC registers at start-up
 * (profile count, power range, antenna and inventory settings) and tracks the one command in
 * flight.
 */
@SuppressLint("NewApi")
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

	// ===========================================================
	// Constants
	// ===========================================================
  private static int[] $SWITCH_TABLE$com$atid$lib$dev$rfid$type$GlobalBandType;
  private static final String TAG;


  // ===========================================================
	// Fields
	// ===========================================================
	
  private boolean mIsUseLinkPrfile;
  private int mMaxLinkPrfile;

  private int mAntCycles;
  private int mDWellTime;
  private int mInvCount;

  private String mVersion;

  private String mSerialNo;

  private int mTargetBuild;
  private int mPowerLevel;
  private RangeValue mPowerRange;

  private HstQueryCfgParam mQueryCfg;
  private HstInvCfgParam mInvCfg;
  private HstInvAlg0Param mInvAlg0;
  private HstInvAlg2Param mInvAlg2;

  private MacCommand mLastCommand;
  private MacCommand mPrevCommand;

  private ProtocolATX00S1 mProtocol;

  // ===========================================================
	// Devices Method
	// ===========================================================
  
  public void dumpLinkProfileInfo(int value) throws ATRfidReaderException { 
    // The valid range is 0 to mMaxLinkPrfile - 1. That count is 0 until getModuleInfo runs, so
    // every index is rejected before then.
    if (value < 0 || value >= mMaxLinkPrfile) {
      ATLog.e(TAG, "ERROR. dumpLinkProfileInfo(%d) - Invalid Parameter(%d)", value, mMaxLinkPrfile);
      throw new ATRfidReaderException(ResultCode.InvalidParameter);
    }
    
    int buffer = 0;
    
    // The profile selector is written before the reads, and the MAC_RFTC_PROF_* values below are
    // all read after it.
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
    // Masked fields are logged without shifting. A set TRext bit prints as 2, and narrow-band bits
    // 0x38 holding 3 print as 24.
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
  
  public boolean isUseLinkProfile() throws ATRfidReaderException {
    return mIsUseLinkPrfile;
  }
  
  public int getLinkProfileCount() throws ATRfidReaderException {
    return mMaxLinkPrfile;
  }
  
  public int getActiveLinkProfile() throws ATRfidReaderException {
    // Read from the module on every call, never from a cached field.
    int value = mProtocol.readMacRegister(MacRegister.HST_RFTC_ACTIVE_PROFILE);
    
    if (GlobalData.isLog(2)) {
      ATLog.i(TAG, "INFO. getActiveLinkProfile() - [%d]", value);
    }
    
    return value;
  }

  public boolean setActiveLinkProfile(int value) throws ATRfidReaderException {    
    if (value < 0 || value >= mMaxLinkPrfile) {
      ATLog.e(TAG, "ERROR. setActiveLinkProfile(%d) - Invalid Parameter(%d)", value, mMaxLinkPrfile);
      throw new ATRfidReaderException(ResultCode.InvalidParameter);    
    }
    
    boolean result = false;
    
    // Success needs three steps in order: write the current profile, run the update command, then
    // read the active profile back and get the same value. A failed step makes the result false
    // without throwing.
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
    
    if (GlobalData.isLog(2)) {
      ATLog.i(TAG, "INFO. setActiveLinkProfile(%d) - [%s]", value, result);
    }
    
    return result;
  }
  
  public int getUseDefaultLinkProfile(int index) throws ATRfidReaderException {
    
    if (index < 0 || index >= mMaxLinkPrfile) {
      ATLog.e(TAG, "ERROR. getIsUseDefaultLinkProfile(%d) - Invalid Parameter(%d)", index, mMaxLinkPrfile);
      throw new ATRfidReaderException(ResultCode.InvalidParameter);    
    }
    
    // Returns only bit 0 of the OEM word at 0x008C.
    int value = mProtocol.readOemData(0x008C);
    int result = ((value & 0x01) >> 0);

    if (GlobalData.isLog(2)) {
      ATLog.i(TAG, "INFO. getIsUseDefaultLinkProfile(%d) - [%d]", index, result);
    }
    
    return result;
  }

  public boolean setDefaultLinkProfile(int index, int value) throws ATRfidReaderException {
    
    if (index < 0 || index >= mMaxLinkPrfile) {
      ATLog.e(TAG, "ERROR. setDefaultLinkProfile(%d, %d) - Invalid Parameter(%d)", index, value, mMaxLinkPrfile);
      throw new ATRfidReaderException(ResultCode.InvalidParameter);
    }
    
    // The index goes in the high byte and the value in the low byte. For example, index 2 and
    // value 1 give 0x0201 = 513. A value above 0xFF carries into the index byte.
    int out = (index << 8) + value;
    boolean result = mProtocol.writeOemData(0x008C, out);
    if (result == true) {
      // The OEM word is read back, and anything other than the exact packed word counts as a
      // failed update.
      int in = mProtocol.readOemData(0x008C);
      if (out != in) {
        ATLog.e(TAG, "ERROR. setDefaultLinkProfile(%d, %d) - Failed to update profile [%d, %d]", index, value, out, in);
        result = false;
      }      
    } else {
      ATLog.e(TAG, "ERROR. setDefaultLinkProfile(%d , %d) - Failed to write profile [%d, %d]", index, value, out, 0);      
    }
    
    if (GlobalData.isLog(2)) {
      ATLog.i(TAG, "INFO. setDefaultLinkProfile(%d) - [%s]", index, result);
    }
    
    return result;
  }
  
  // ===========================================================
  // Private Methods
  // ===========================================================

  private void requestCommand(MacCommand command) throws ATRfidReaderException {
    // Only one command may be in flight. mLastCommand must be back to CMD_NONE before a new one
    // starts, otherwise Busy is thrown.
    if (mLastCommand != MacCommand.CMD_NONE) {
      ATLog.e(TAG, "ERROR. requestCommand(%s) - Failed to buzy [%s]", command, mLastCommand);
      throw new ATRfidReaderException(ResultCode.Busy);
    }
    
    mPrevCommand = mLastCommand;
    mLastCommand = command;
    
    synchronized (mProtocol) {
      mProtocol.beginCommand(mLastCommand);	
    }
    
    if (GlobalData.isLog(2)) {
      ATLog.i(TAG, "INFO. requestCommand(%s)", mLastCommand);
    }
  }
  
  private void retryCommand() throws ATRfidReaderException {
    // Retrying re-sends the current command and needs one to be in flight. It throws Busy when
    // none is.
    if (mLastCommand == MacCommand.CMD_NONE) {
      ATLog.e(TAG, "ERROR. retryCommand() - Failed to retry [%s]", mLastCommand);
      throw new ATRfidReaderException(ResultCode.Busy);
    }
    
    synchronized (mProtocol) {
      mProtocol.beginCommand(mLastCommand);
    }
    
    if (GlobalData.isLog(2)) {
      ATLog.i(TAG, "INFO. retryCommand() - [%s]", mLastCommand);
    }
  }

  /**
   * Appends '0' until the string is 8 characters long. "1A3" becomes "1A300000". Strings of 8 or
   * more characters come back unchanged.
   */
  private String PadRight(String value) {
    String result = value;
    int padLen = 8 - value.length();
    for (int i = 0; i < padLen; i++) {
      result += "0";
    }
    return result;
  }
  
  private int getMaxRfPower(int defaultPower) {
    int result = defaultPower;

    try {
      GlobalBandType band = getGlobalBand();
      // The switch table maps the band's ordinal to its case index
      switch ($SWITCH_TABLE$com$atid$lib$dev$rfid$type$GlobalBandType()[band.ordinal()]) {
        // These case labels are switch-table indices, not band ordinals. A band with no case keeps
        // defaultPower.
        case 11:
          result = 240;
          break;

        case 14:
          result = 210;
          break;

        case 18:
        case 24:
        case 27:
          result = 270;
          break;

        case 25:
          result = 200;
          break;
      }
    } catch (ATRfidReaderException e) {
      ATLog.e(TAG, e, "ERROR. getMaxRfPower() - Failed to load global band");
    }
    
    // A band limit can only lower the maximum, never raise it. With a default of 300, a 270 case
    // gives 270.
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
    
    SysUtil.sleep(500L);
    
    {
      info = mProtocol.readMacRegister(MacRegister.MAC_ACTIVE_FW);
      ATLog.i(TAG, "INFO. getModuleInfo() - MAC ACTIVE : [x%04X]", info);
    }

    int n = 0;
    mSerialNo = "";
    // The serial number is read up to 6 times with 500 ms pauses between reads. After that,
    // InvalidResponse is thrown.
    while (mSerialNo.equals("")) {
      n++;
      mSerialNo = mProtocol.getSerialNo();
      if (mSerialNo.equals("")) {
        if (n <= 5) {
          SysUtil.sleep(500L);
        } else {
          ATLog.e(TAG, "ERROR. getModuleInfo() - Failed to get serial number [%d]", n);
          throw new ATRfidReaderException(ResultCode.InvalidResponse);
        }
      }
    }

    int version = mProtocol.readMacRegister(MacRegister.MAC_VER);
    // Only the low 4 bits of MAC_INFO select the build type.
    mTargetBuild = mProtocol.readMacRegister(MacRegister.MAC_INFO) & 0x0F;
    ATLog.i(TAG, "INFO. getModuleInfo() - Target Info : [%d]", mTargetBuild);

    // Either the serial prefix or the build number picks the module. If neither branch matches,
    // module stays empty and mPowerRange and mMaxLinkPrfile are not set here.
    if (mSerialNo.startsWith("IDRO900MI") || 2 == mTargetBuild) {
      module = "AT900MI";
      maxRfPower = getMaxRfPower(300);
      mPowerRange = new RangeValue(100, maxRfPower);

      // Only this module reports more than one link profile and sets link profiles as in use.
      mMaxLinkPrfile = 4;
      mIsUseLinkPrfile = true;
    } else if (mSerialNo.startsWith("ImpinjSerialNum01") || mSerialNo.startsWith("ATM500S-1") || 3 == mTargetBuild) {

      // The device type changes only the reported name. Power and profile limits match the
      // AT500S-1.
      if (ATDeviceManager.getDeviceType() == ATDeviceType.XCRF1003) {
        module = "XC1003-1";
      } else {
        module = "AT500S-1";
      }
      maxRfPower = getMaxRfPower(300);
      mPowerRange = new RangeValue(100, maxRfPower);

      mMaxLinkPrfile = 1;
      mIsUseLinkPrfile = false;

    }

    ATLog.i(TAG, "INFO. getModuleInfo() - Module Name : [%s]", module);
    // Uses the top three bytes of MAC_VER and drops the low byte. 0x01020300 on an AT900MI gives
    // "AT900MI v1.2.3".
    mVersion = String.format(Locale.US, "%s v%d.%d.%d",
      module,
      ((version >> 24) & 0xFF),
      ((version >> 16) & 0xFF),
      ((version >> 8) & 0xFF)
    );
    if (GlobalData.isLog(2)) {
      ATLog.i(TAG, "INFO. getModuleInfo() - Version : [%s]", mVersion);
    }
  }

  private void getAntennaInfo() throws ATRfidReaderException {
    // The antenna cycle count is fixed at 0xFFFF, not read from the module.
    mAntCycles = 0xFFFF;
    ATLog.i(TAG, "INFO. getAntennaInfo() - Antenna Cycles : [0x%08X]", mAntCycles);
    mDWellTime = mProtocol.readMacRegister(MacRegister.HST_ANT_DESC_DWELL);
    ATLog.i(TAG, "INFO. getAntennaInfo() - DWell Time : [%d]", mDWellTime);
    mInvCount = mProtocol.readMacRegister(MacRegister.HST_ANT_DESC_INV_CNT);
    ATLog.i(TAG, "INFO. getAntennaInfo() - Inventory Count : [0x%08X]", mInvCount);
    mPowerLevel = mProtocol.readMacRegister(MacRegister.HST_ANT_DESC_RFPOWER);

    // The stored power is clamped into mPowerRange, so getModuleInfo must run first. With a range
    // of 100..270, a read of 300 becomes 270.
    if (mPowerLevel > mPowerRange.getMax()) {
      mPowerLevel = mPowerRange.getMax();
    }
    if (mPowerLevel < mPowerRange.getMin()) {
      mPowerLevel = mPowerRange.getMin();
    }

    if (GlobalData.isLog(2)) {
      ATLog.i(TAG, "INFO. getAntennaInfo() - Power Level : [%d]", mPowerLevel);
    }
  }

  private void getInventoryInfo() throws ATRfidReaderException {
  	
    int value = mProtocol.readMacRegister(MacRegister.HST_QUERY_CFG);
    mQueryCfg.setValue(value);
    if (GlobalData.isLog(2)) {
      ATLog.i(TAG, "INFO. getInventoryInfo() - Query Config : [%s] [0x%08X]", mQueryCfg, mQueryCfg.getValue());
    }

    value = mProtocol.readMacRegister(MacRegister.HST_INV_CFG);
    mInvCfg.setValue(value);
    if (GlobalData.isLog(2)) {
      ATLog.i(TAG, "INFO. getInventoryInfo() - Inventory Config : [%s] [0x%08X]", mInvCfg, mInvCfg.getValue());
    }


    // The inventory select register is only logged, never stored.
    int sel = mProtocol.readMacRegister(MacRegister.HST_INV_SEL);
    if (GlobalData.isLog(2)) {
      ATLog.i(TAG, "INFO. getInventoryInfo() - Inventory Sel : [%s] [0x%08X]", sel, sel);
    }


    value = mProtocol.readMacRegister(MacRegister.HST_INV_ALG_PARM_0);
    mInvAlg0.setValue(value);
    if (GlobalData.isLog(2)) {
      ATLog.i(TAG, "INFO. getInventoryInfo() - Inventory Algorithm 0 : [%s] [0x%08X]", mInvAlg0, mInvAlg0.getValue());
    }

    value = mProtocol.readMacRegister(MacRegister.HST_INV_ALG_PARM_2);
    mInvAlg2.setValue(value);
    if (GlobalData.isLog(2)) {
      ATLog.i(TAG, "INFO. getInventoryInfo() - Inventory Algorithm 2 : [%s] [0x%08X]", mInvAlg2, mInvAlg2.getValue());
    }
  }
}
