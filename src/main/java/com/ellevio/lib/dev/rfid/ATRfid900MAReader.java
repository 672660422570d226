/*
 * Drives a serial-attached RFID module through the generic reader interface. It opens the port,
 * powers the module up or down, and forwards inventory, memory, lock, power, timing and region
 * calls to Module900MA. It relays the module's connection, action, tag and access events to the
 * base class. connect() returns only after a background init thread has read the firmware version,
 * chosen standard or rail behaviour and sent Connected or Disconnected. Continuous mode and the
 * access password are cached here, so the module is written only when a value changes. After a
 * single read or an access result, the event handlers stop the module themselves and report Stop.
 */
package com.ellevio.lib.dev.rfid;

import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.rfid.device.DevSerialPort;
import com.ellevio.lib.dev.rfid.device.event.IConnectionStateListener;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.Module900MA;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MARegionType;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.LockParam;
import com.ellevio.lib.dev.rfid.param.RangeValue;
import com.ellevio.lib.dev.rfid.param.SelectionMask6b;
import com.ellevio.lib.dev.rfid.param.SelectionMask6bList;
import com.ellevio.lib.dev.rfid.param.SelectionMask6c;
import com.ellevio.lib.dev.rfid.param.SelectionMask6cList;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.dev.rfid.type.FreqRegionType;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.InventoryTarget;
import com.ellevio.lib.dev.rfid.type.MaskMatchingType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.dev.rfid.type.SelectFlagType;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.device.type.RfidModuleType;
import com.ellevio.lib.util.SysUtil;

import java.util.Locale;

/**
 * Receives the device's connection-state events and the module's action, tag and access events.
 * Most operations first check that both mDevice and mModule are set, which stops being true after
 * destroy().
 */
public class ATRfid900MAReader extends ATRfidReader implements
        IConnectionStateListener, IModuleEventListener {

    private final static String TAG = ATRfid900MAReader.class.getSimpleName();
    private final static int BAUDRATE = 115200;
    /**
     * Log level passed to GlobalData.isLog; every informational log line here is gated on it.
     */
    private final static int LEVEL = 1;
    /**
     * Bit offset added to a caller's EPC-relative mask offset, so the mask is placed on the EPC
     * itself inside the EPC bank. For example, a match offset of 16 is sent to the module as 48.
     */
    private final static int START_OF_EPC = 32;

    /**
     * Firmware families told apart in onStateChanged. Rail firmware enables the rail inventory
     * methods and rejects lock6c.
     */
    private final static int FIRMWARE_TYPE_STANDARD = 0;
    private final static int FIRMWARE_TYPE_RAIL = 1;

    private DevSerialPort mDevice;
    private Module900MA mModule;
    /**
     * Last action reported by the module. onReadTag uses it to decide whether a tag event should
     * end the operation.
     */
    private ActionState mLastActionState;

    /**
     * Cached copy of the module's continuous-mode flag. setContinuousMode compares against it to
     * skip redundant module writes.
     */
    private boolean continuousMode;
    /**
     * Cached access password last sent to the module. It starts empty, so the first
     * setAccessPassword call always writes to the module.
     */
    private String password;
    /**
     * Password the 6B memory operations send through setAccessPassword().
     */
    private final String DEFAULT_ACCESS_PASSWORD = "0";

    /**
     * Written by the init thread started in onStateChanged and read by lock6c and the rail
     * methods. It stays standard when the firmware version can't be read.
     */
    private int mFirmwareType;

    /**
     * Builds the serial device on the base class's port name at 115200 baud and wraps it in the
     * module. It registers this object for connection events. It throws InvalidInstance when the
     * port is not available, after every field has already been set.
     */
    public ATRfid900MAReader() throws ATRfidReaderException {
        GlobalData.setUseJSerial(false);

        mDevice = new DevSerialPort(getPortName(), BAUDRATE);
        mDevice.setListener(this);

        mModule = new Module900MA(mDevice);
        mLastActionState = ActionState.Stop;

        continuousMode = false;
        password = "";

        mFirmwareType = FIRMWARE_TYPE_STANDARD;

        if (mDevice.isAvailable() == false) {
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }
    }

    /**
     * Probes for a working module with a full connect, firmware read and disconnect cycle. The
     * result is true only when a non-empty firmware version came back.
     */
    @Override
    protected boolean check() {

        String version = "";

        if (connect() == false) {
            ATLog.e(TAG,
                    "ERROR. check() - Failed to connect rfid reader");
            return false;
        }

        // Waits in 10 ms steps until the state leaves Connecting. Without it, the firmware read
        // could run before the init thread has finished.
        while (getState() == ConnectionState.Connecting) {
            SysUtil.sleep(10);
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. check() - [%s]", getState());
        }

        version = mModule.getFirmwareVersion();
        disconnect();

        return (version == null || version.isEmpty()) ? false : true;
    }

    /**
     * Reconnects, which powers the module on again. A failure is only logged.
     */
    @Override
    protected void wakeUp() {
        if (connect() == false) {
            ATLog.e(TAG,
                    "ERROR. wakeUp() - Failed to connect rfid reader");
            return;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. wakeUp()");
        }
    }

    /**
     * Releases the port and switches module power off through disconnect().
     */
    @Override
    protected void sleep() {
        disconnect();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. sleep()");
        }
    }

    /**
     * After the references are cleared, guarded methods return InvalidInstance, null or 0, or
     * throw. Calling connect() again fails.
     */
    @Override
    public void destroy() {
        disconnect();

        // The nulls are what the mModule/mDevice guards in the other methods test.
        mDevice = null;
        mModule = null;

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. destroy()");
        }

        super.destroy();
    }

    /**
     * Returns true at once if already connected. Otherwise it powers the module on, opens the port
     * and starts the module with this object as its event listener. It then waits until the init
     * thread ends the Connecting state. It returns true even when that thread reports
     * Disconnected, so callers that need certainty should check getState().
     */
    @Override
    public boolean connect() {
        if (mModule != null && mDevice != null) {

            if (getState() == ConnectionState.Connected) {
                if (GlobalData.isLog(LEVEL)) {
                    ATLog.i(TAG, "INFO. connect() - Already connected");
                }

                return true;
            }

            // Power Control
            powerControl(true);

            // Connect
            if (mDevice.connect() == false) {
                ATLog.e(TAG,
                        "ERROR. connect() - Faield to connect device");

                // Undoes the power-on and stops the module, so a failed open does not leave the
                // module powered.
                disconnect();
                return false;
            }

            // Initialize Module
            mModule.start(this);
            // Callers send commands right after connect(), so it returns once init is done
            while (getState() == ConnectionState.Connecting) {
                SysUtil.sleep(10);
            }

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. connect().");
            }

            // Success
            return true;
        }

        ATLog.e(TAG,
                "ERROR. connect() - Invalid reader instance");
        return false;
    }

    /**
     * Runs in reverse order of connect(): stop the module's processing, close the port, then cut
     * power.
     */
    @Override
    public void disconnect() {
        if (mModule != null && mDevice != null) {
            mModule.stop();
            mDevice.disconnect();

            powerControl(false);

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. disconnect()");
            }
            return;
        }

        ATLog.e(TAG,
                "ERROR. disconnect() - Invalid reader instance");
    }

    /**
     * Asks the module for its current action each time, rather than using mLastActionState. It
     * reports Stop when there is no instance.
     */
    @Override
    public ActionState getAction() {
        if (mModule != null && mDevice != null) {

            ActionState action = mModule.getAction();

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. getAction() - [%s]", action);
            }

            return action;
        }

        ATLog.e(TAG,
                "ERROR. getAction() - Invalid reader instance");
        return ActionState.Stop;
    }

    @Override
    public RfidModuleType getModuleType() {
        return RfidModuleType.I900MA;
    }

    /**
     * Starts a single 6C inventory with continuous mode off. onReadTag then stops the module after
     * the first tag when the action is Inventory6cSingle.
     */
    @Override
    public ResultCode readEpc6cTag() {
        if (mModule != null && mDevice != null) {
            // Like every operation here, it refuses with Busy unless the module is idle.
            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute readEpc6cTag, because status is not idle.");
                return ResultCode.Busy;
            }

            // Action
            setContinuousMode(false);

            return mModule.inventory6cSingle() ? ResultCode.NoError : ResultCode.OperationFailed;
        }

        ATLog.e(TAG, "ERROR. readEpc6cTag() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    @Override
    public ResultCode readEpc6bTag() {
        if (mModule != null && mDevice != null) {
            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute readEpc6bTag, because status is not idle.");
                return ResultCode.Busy;
            }

            // Action
            setContinuousMode(false);

            return mModule.inventory6bSingle() ? ResultCode.NoError : ResultCode.OperationFailed;
        }

        ATLog.e(TAG, "ERROR. readEpc6bTag() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * Starts a multi-tag 6C inventory with continuous mode on. It keeps running until stop() is
     * called.
     */
    @Override
    public ResultCode inventory6cTag() {
        if (mModule != null && mDevice != null) {
            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute inventory6cTag, because status is not idle.");
                return ResultCode.Busy;
            }

            // Action
            setContinuousMode(true);

            return mModule.inventory6cMulti() ? ResultCode.NoError : ResultCode.OperationFailed;
        }

        ATLog.e(TAG, "ERROR. inventory6cTag() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    @Override
    public ResultCode inventory6bTag() {
        if (mModule != null && mDevice != null) {
            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute inventory6bTag, because status is not idle.");
                return ResultCode.Busy;
            }

            // Action
            setContinuousMode(true);

            return mModule.inventory6bMulti() ? ResultCode.NoError : ResultCode.OperationFailed;
        }

        ATLog.e(TAG, "ERROR. inventory6bTag() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * Reads a 6C memory bank with the given password. With a match, the module first gets an
     * EPC-bank mask at the shifted offset and a Match action, and the read is restricted to tags
     * whose EPC matches match.getData().
     */
    @Override
    public ResultCode readMemory6c(BankType bank, int address, int length, String password, EpcMatchParam match) {
        if (mModule != null && mDevice != null) {
            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute readMemory6c, because status is not idle.");
                return ResultCode.Busy;
            }

            // Action
            setContinuousMode(false);
            setAccessPassword(password);

            boolean result = false;

            // The mask bank, offset and action are set before the read command, because the module
            // applies them to the read that follows.
            if (match != null) {
                mModule.setMaskBank(BankType.EPC);
                mModule.setMaskOffset(match.getOffset() + START_OF_EPC);
                mModule.setMaskAction(MaskMatchingType.Match);

                result = mModule.readMemory6c(bank, address, length, match.getData());
            } else {
                result = mModule.readMemory6c(bank, address, length);
            }

            return result ? ResultCode.NoError : ResultCode.OperationFailed;
        }

        ATLog.e(TAG, "ERROR. readMemory6c() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * 6B reads always use DEFAULT_ACCESS_PASSWORD. Any 6C password set earlier is replaced in the
     * module.
     */
    @Override
    public ResultCode readMemory6b(int address, int length) {
        if (mModule != null && mDevice != null) {
            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute readMemory6b, because status is not idle.");
                return ResultCode.Busy;
            }

            // Action
            setContinuousMode(false);
            setAccessPassword();

            boolean result = mModule.readMemory6b(address, length);
            return result ? ResultCode.NoError : ResultCode.OperationFailed;
        }

        ATLog.e(TAG, "ERROR. readMemory6b() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * Writes data to a 6C bank at a word address. The password and optional EPC match are applied
     * exactly as in readMemory6c.
     */
    @Override
    public ResultCode writeMemory6c(BankType bank, int address, String data, String password, EpcMatchParam match) {
        if (mModule != null && mDevice != null) {
            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute writeMemory6c, because status is not idle.");
                return ResultCode.Busy;
            }

            // Action
            setContinuousMode(false);
            setAccessPassword(password);

            boolean result = false;

            if (match != null) {
                mModule.setMaskBank(BankType.EPC);
                mModule.setMaskOffset(match.getOffset() + START_OF_EPC);
                mModule.setMaskAction(MaskMatchingType.Match);

                result = mModule.writeMemory(bank, address, data, match.getData());
            } else {
                result = mModule.writeMemory(bank, address, data);
            }

            return result ? ResultCode.NoError : ResultCode.OperationFailed;
        }

        ATLog.e(TAG, "ERROR. writeMemory6c() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * 6B write without a selection mask, using DEFAULT_ACCESS_PASSWORD.
     */
    @Override
    public ResultCode writeMemory6b(int address, String data) {
        if (mModule != null && mDevice != null) {
            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute writeMemory6b, because status is not idle.");
                return ResultCode.Busy;
            }

            // Action
            setContinuousMode(true);
            setAccessPassword();

            boolean result = mModule.writeMemory6b(address, data);
            return result ? ResultCode.NoError : ResultCode.OperationFailed;
        }

        ATLog.e(TAG, "ERROR. writeMemory6b() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * Applies lockParam to a 6C tag, optionally matched by EPC as in readMemory6c.
     */
    @Override
    public ResultCode lock6c(LockParam lockParam, String password, EpcMatchParam match) {
        if (mModule != null && mDevice != null) {

            // Rail firmware answers NotSupported before the busy check. The version in the log is
            // read from the module again.
            if (mFirmwareType != FIRMWARE_TYPE_STANDARD) {
                ATLog.e(TAG, String.format(Locale.US, "ERROR. not supported. f/w:%s", mModule.getFirmwareVersion()));
                return ResultCode.NotSupported;
            }

            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute lock6c, because status is not idle.");
                return ResultCode.Busy;
            }

            // Action
            setContinuousMode(false);
            setAccessPassword(password);

            boolean result = false;
            if (match != null) {
                mModule.setMaskBank(BankType.EPC);
                mModule.setMaskOffset(match.getOffset() + START_OF_EPC);
                mModule.setMaskAction(MaskMatchingType.Match);

                result = mModule.lock(lockParam, match.getData());
            } else {
                result = mModule.lock(lockParam);
            }

            return result ? ResultCode.NoError : ResultCode.OperationFailed;
        }

        ATLog.e(TAG, "ERROR. lock6c() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * Kill is never sent to the module; every call returns NotSupported.
     */
    @Override
    public ResultCode kill6c(String password, EpcMatchParam match) {
        return ResultCode.NotSupported;
    }

    /**
     * Asks the module to stop its current operation. When the module is already idle, it returns
     * Busy and sends nothing.
     */
    @Override
    public ResultCode stop() {
        if (mModule != null && mDevice != null) {
            if (mModule.getAction() == ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Ignore to execute stop, because status is idle.");
                return ResultCode.Busy;
            }

            // Action
            mModule.stopOperation();
            return ResultCode.NoError;
        }

        ATLog.e(TAG, "ERROR. stop() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * Asks the module to store its current settings and returns NoError without any result from
     * the module.
     */
    @Override
    public ResultCode saveProperties() {
        if (mModule != null && mDevice != null) {
            mModule.saveProperties();
            return ResultCode.NoError;
        }

        ATLog.e(TAG, "ERROR. stop() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * Returns the module to default settings and brings the local caches into line with it.
     */
    @Override
    public ResultCode defaultProperties(){
        if (mModule != null && mDevice != null) {
            mModule.defaultProperties();
            // The module is back to its factory settings: continuous mode off, password and RSSI
            // reports reset, so the caches start over and RSSI reports go back on as at connect.
            continuousMode = false;
            password = "";
            mModule.setReportRssi(true);
            return ResultCode.NoError;
        }

        ATLog.e(TAG, "ERROR. defaultProperties() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * Reads the version from the module on every call. It returns null when there is no instance.
     */
    @Override
    public String getFirmwareVersion() throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            return mModule.getFirmwareVersion();
        }

        ATLog.e(TAG, "ERROR. getFirmwareVersion() - Invalid reader instance");
        return null;
    }

    /**
     * Only the Japan region is reported as Japan; every other module region, including unknown
     * ones, maps to Normal.
     */
    @Override
    public FreqRegionType getFreqRegionType() {
        if (mModule != null && mDevice != null) {

            if (mModule.getRegion() == I900MARegionType.Japan) {
                return FreqRegionType.Japan;
            }

            return FreqRegionType.Normal;
        }

        ATLog.e(TAG,
                "ERROR. getFreqRegionType() - Invalid reader instance");
        return null;
    }

    /**
     * The operation time is the module's timeout value. It is 0 when there is no instance.
     */
    @Override
    public int getOperationTime() throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            return mModule.getTimeout();
        }

        ATLog.e(TAG,
                "ERROR. getOperationTime() - Invalid reader instance");
        return 0;
    }

    @Override
    public void setOperationTime(int msec) throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            mModule.setTimeout(msec);
            return;
        }

        ATLog.e(TAG,
                "ERROR. setOperationTime() - Invalid reader instance");
    }

    @Override
    public RangeValue getPowerRange() throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            return mModule.getPowerRange();
        }

        ATLog.e(TAG,
                "ERROR. getPowerRange() - Invalid reader instance");
        return null;
    }

    /**
     * Turns the module's step count below maximum back into a caller power value. With
     * getMaxPower() = 300 and a module value of 3, the result is (300 / 10 - 3) * 10 = 270.
     */
    @Override
    public int getPower() throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {

            // The module's power value is a step down from its maximum power
            int power = mModule.getPower();
            // Any remainder of getMaxPower() / 10 is dropped, so the result is always a multiple
            // of 10.
            power = (mModule.getMaxPower() / 10 - power) * 10;

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. getPower() - [%d]", power);
            }

            return power;
        }

        ATLog.e(TAG,
                "ERROR. getPower() - Invalid reader instance");
        throw new ATRfidReaderException(ResultCode.InvalidInstance);
    }

    /**
     * The inverse of getPower. With getMaxPower() = 300, an index of 270 gives dbm 27 and a module
     * value of 30 - 27 = 3. Integer division makes 275 give the same 3, so getPower then returns
     * 270.
     */
    @Override
    public void setPower(int index) throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {

            // Convert the power index into a step down from the module's maximum power
            int dbm = index / 10;
            int power = mModule.getMaxPower() / 10 - dbm;

            mModule.setPower(power);

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. setPower(%d)", power);
            }
            return;
        }

        ATLog.e(TAG,
                "ERROR. setPower(%d) - Invalid reader instance", index);
        throw new ATRfidReaderException(ResultCode.InvalidInstance);
    }

    /**
     * Antenna cycle count and inventory round count (below) have no module setting and always
     * throw NotSupported.
     */
    @Override
    public int getAntennaCycleCount() throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);

    }

    @Override
    public void setAntennaCycleCount(int count) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    /**
     * Dwell time uses the same module inventory time as getInventoryTime, so setDWellTime and
     * setInventoryTime change one shared value.
     */
    @Override
    public int getDWellTime() throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {

            int dwell = mModule.getInventoryTime();
            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. getDWellTime() - [%d]", dwell);
            }

            return dwell;
        }

        ATLog.e(TAG,
                "ERROR. getDWellTime() - Invalid reader instance");
        throw new ATRfidReaderException(ResultCode.InvalidInstance);
    }

    @Override
    public void setDWellTime(int msec) throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            mModule.setInventoryTime(msec);

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. setDWellTime() - [%d]", msec);
            }
            return;
        }

        ATLog.e(TAG,
                "ERROR. setDWellTime() - Invalid reader instance");
        throw new ATRfidReaderException(ResultCode.InvalidInstance);
    }

    @Override
    public int getInventoryRoundCount() throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setInventoryRoundCount(int round) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    /**
     * Both LBT methods pass straight through to the module. With no instance, the getter returns
     * null and the setter only logs.
     */
    @Override
    public boolean[] getLbtChannel(int region) throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            return mModule.getLbtChannel(region);
        }

        ATLog.e(TAG,
                "ERROR. getLbtChannel() - Invalid reader instance");
        return null;
    }

    @Override
    public void setLbtChannel(boolean[] channel) throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            mModule.setLbtChannel(channel);
            return;
        }

        ATLog.e(TAG,
                "ERROR. setLbtChannel() - Invalid reader instance");
    }

    /**
     * Gives the same module value as getDWellTime.
     */
    @Override
    public int getInventoryTime() throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            int time = mModule.getInventoryTime();

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. getInventoryTime() - [%d]", time);
            }

            return time;
        }

        ATLog.e(TAG,
                "ERROR. getInventoryTime() - Invalid reader instance");
        throw new ATRfidReaderException(ResultCode.InvalidInstance);
    }

    @Override
    public void setInventoryTime(int time) throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            mModule.setInventoryTime(time);

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. setInventoryTime() - [%d]", time);
            }

            return;
        }

        ATLog.e(TAG,
                "ERROR. getInventoryTime() - Invalid reader instance");
        throw new ATRfidReaderException(ResultCode.InvalidInstance);
    }

    /**
     * Module idle time between inventory cycles, read each call. It throws InvalidInstance when
     * there is no instance.
     */
    @Override
    public int getIdleTime() throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            int time = mModule.getIdleTime();

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. getInventoryTime() - [%d]", time);
            }

            return time;
        }

        ATLog.e(TAG,
                "ERROR. getIdleTime() - Invalid reader instance");
        throw new ATRfidReaderException(ResultCode.InvalidInstance);

    }

    @Override
    public void setIdleTime(int time) throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            mModule.setIdleTime(time);

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. setIdleTime(%d)", time);
            }

            return;
        }

        ATLog.e(TAG,
                "ERROR. getIdleTime() - Invalid reader instance");
        throw new ATRfidReaderException(ResultCode.InvalidInstance);
    }

    /**
     * The module is not queried; the value is the constant false whenever an instance exists.
     */
    @Override
    public boolean getReportRssi() throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            boolean result = false;

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. getReportRssi() - [%s]", result);
            }

            return result;
        }

        ATLog.e(TAG,
                "ERROR. getReportRssi() - Invalid reader instance");
        throw new ATRfidReaderException(ResultCode.InvalidInstance);
    }

    /**
     * Only logs the request; the module's RSSI setting is not changed here.
     */
    @Override
    public void setReportRssi(boolean enable) throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. setReportRssi(%s)", enable);
            }

            return;
        }

        ATLog.e(TAG,
                "ERROR. setReportRssi() - Invalid reader instance");
        throw new ATRfidReaderException(ResultCode.InvalidInstance);
    }

    /**
     * The inventory session is passed straight to and from the module.
     */
    @Override
    public InventorySession getInventorySession() throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            return mModule.getSession();
        }

        ATLog.e(TAG,
                "ERROR. getInventorySession() - Invalid reader instance");
        throw new ATRfidReaderException(ResultCode.InvalidInstance);
    }

    @Override
    public void setInventorySession(InventorySession session) throws ATRfidReaderException {
        if (mModule != null && mDevice != null) {
            mModule.setSession(session);
            return;
        }

        ATLog.e(TAG,
                "ERROR. setInventorySession() - Invalid reader instance");
        throw new ATRfidReaderException(ResultCode.InvalidInstance);
    }

    /**
     * Inventory target, select flag and all selection-mask getters and setters from here on have
     * no module mapping and always throw NotSupported.
     */
    @Override
    public InventoryTarget getInventoryTarget() throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setInventoryTarget(InventoryTarget target) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public SelectFlagType getSelectFlag() throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setSelectFlag(SelectFlagType flag) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public boolean getUseSelectionMask() throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setUseSelectionMask(boolean use) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public SelectionMask6c getSelectionMask6c(int index) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setSelectionMask6c(int index, SelectionMask6c mask) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public SelectionMask6cList getSelectionMask6cList() throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setSelectionMask6cList(SelectionMask6cList masks) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public SelectionMask6b getSelectionMask6b(int index) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setSelectionMask6b(int index, SelectionMask6b mask) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public SelectionMask6bList getSelectionMaskList6b() throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setSelectionMaskList6b(SelectionMask6b masks) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    /**
     * Reacts to the serial device's state events. A Connected event starts module init on a new
     * thread, so the device callback does not block. Every other state is forwarded at once.
     */
    @Override
    public void onStateChanged(ConnectionState state) {

        if (state == ConnectionState.Connected) {

            // The thread reports Connected to listeners only after init and firmware detection
            // succeed, and Disconnected if init throws. This is what ends the wait loops in
            // connect() and check().
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        mModule.init();

                        String ver = mModule.getFirmwareVersion();
                        if (ver != null && !ver.isEmpty()) {
                            // A firmware version starting with "R" selects rail behaviour, and any
                            // other non-empty version selects standard.
                            if (ver.startsWith("R")) {
                                mFirmwareType = FIRMWARE_TYPE_RAIL;
                            } else {
                                mFirmwareType = FIRMWARE_TYPE_STANDARD;
                            }

                            // RSSI reporting is switched on only when the version was read. An
                            // empty version leaves the type standard and still reports Connected.
                            mModule.setReportRssi(true);

                        } else {
                            ATLog.e(TAG, "ERROR. getFirmwareVersion failed. ver is null or empty.");
                            mFirmwareType = FIRMWARE_TYPE_STANDARD;
                        }

                    } catch (ATRfidReaderException e) {
                        ATLog.e(TAG, e, "ERROR. onStateChanged(%s) - Failed to initialize module",
                                ConnectionState.Connected);

                        // A failed init is reported as Disconnected to the base class, although
                        // the device itself reported Connected.
                        sendStateChanged(ConnectionState.Disconnected);
                        return;
                    }

                    sendStateChanged(ConnectionState.Connected);
                }
            }).start();


        } else {
            sendStateChanged(state);
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "EVENT. onStateChanged(%s)", state);
        }
    }

    /**
     * Maps the module region to the generic band. Regions with no case here, India and Indonesia
     * among them, come back as Unknown. This method does not check for a null module.
     */
    @Override
    public GlobalBandType getGlobalBand() throws ATRfidReaderException {
        GlobalBandType type = GlobalBandType.Unknown;

        switch (mModule.getRegion()) {
            case Korea:
                type = GlobalBandType.Korea;
            break;

            case Euro:
                type = GlobalBandType.Europe;
            break;

            case USA:
                type = GlobalBandType.NorthAmerica;
            break;

            case China:
                type = GlobalBandType.China;
            break;

            case Japan:
                type = GlobalBandType.Japan1W;
            break;

            case Tiwan:
                type = GlobalBandType.Taiwan;
            break;

            case Brazil:
                type = GlobalBandType.Brazil;
            break;

            case Malaysiz:
                type = GlobalBandType.Malaysia;
            break;

            // The module has one Asia region for several bands, so any of them set through
            // setGlobalBand reads back as Singapore. For example, setGlobalBand(Thailand) followed
            // by getGlobalBand() gives Singapore.
            case Asia:
                // Singapore
                // Thailand
                // Vietnam
                // Hong Kong
                // Australia
                // Philippines

                type = GlobalBandType.Singapore;
            break;

            default:
             break;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "EVENT. getGlobalBand(%s)", type);
        }

        return type;
    }

    /**
     * Maps the generic band to a module region and writes it. It returns true on every path that
     * does not throw.
     */
    @Override
    public boolean setGlobalBand(GlobalBandType band) throws ATRfidReaderException {
        // The Korea start value is always replaced, because every non-throwing case assigns type.
        I900MARegionType type = I900MARegionType.Korea;

        switch (band) {
            case Korea:
                type = I900MARegionType.Korea;
            break;

            case Europe:
                type = I900MARegionType.Euro;
            break;

            case NorthAmerica:
                type = I900MARegionType.USA;
            break;

            case China:
                type = I900MARegionType.China;
            break;

            case Japan1W:
                type = I900MARegionType.Japan;
            break;

            case Taiwan:
                type = I900MARegionType.Tiwan;
            break;

            case Brazil:
                type = I900MARegionType.Brazil;
            break;

            case Malaysia:
                type = I900MARegionType.Malaysiz;
            break;

            // These six bands all share the module's single Asia region.
            case Singapore:
            case Thailand:
            case Vietnam:
            case Hongkong:
            case Australia:
            case Philippines:
                type = I900MARegionType.Asia;
            break;

            case India:
                type = I900MARegionType.India;
            break;

            case Indonesia:
                type = I900MARegionType.Indonesia;
            break;

            // Any band without a case throws NotSupported before the module is touched.
            default:
                throw new ATRfidReaderException(ResultCode.NotSupported);
        }

        mModule.setRegion(type);

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "EVENT. setGlobalBand(%s)", type);
        }
        return true;
    }

    /**
     * Frequency channel count, use flags and frequencies from here on are not available on this
     * module and always throw NotSupported.
     */
    @Override
    public int getFreqChannelCount() throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public boolean isUseFreqChannel(int index) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setUseFreqChannel(int index, boolean use) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public int getChannelFreq(int index) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    /**
     * Records the module's action before forwarding it, so onReadTag sees the current action when
     * it decides whether to stop.
     */
    @Override
    public void onActionChanged(ActionState state) {
        mLastActionState = state;
        sendActionChanged(mLastActionState);

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "EVENT. onActionChanged(%s)", mLastActionState);
        }
    }

    /**
     * Forwards each tag first, then may end the operation from the event thread. Stopping takes a
     * 100 ms pause, stopOperation and raiseOnReaderStateChanged, so the caller is blocked for
     * about 300 ms.
     */
    @Override
    public void onReadTag(String epc, int rssi, int phase) {

        sendReadTag(epc, rssi, phase);

        // Actions with no case here, and Stop itself, leave the module running.
        switch (mLastActionState) {
            case Inventory6cSingle:
            case Inventory6bSingle:
                // Single inventories end after the first tag that is reported.
                SysUtil.sleep(100);
                mModule.stopOperation();
                raiseOnReaderStateChanged();
            break;

            case InventoryAnyMulti:
            case InventoryRailMulti:
                // Any and rail multi-inventories run on only when started through the inventory*
                // methods, which turn continuous mode on. The readEpc* variants turn it off, so
                // they stop after the first tag.
                if (getContinuousMode() == false) {
                    SysUtil.sleep(100);
                    mModule.stopOperation();
                    raiseOnReaderStateChanged();
                }
            break;

            // A memory read is finished once its data has arrived as a tag event.
            case ReadMemory6c:
            case ReadMemory6b:
                SysUtil.sleep(100);
                mModule.stopOperation();
                raiseOnReaderStateChanged();
            break;
        }
    }

    /**
     * Every access result ends the operation, whatever its code, and listeners then see Stop.
     */
    @Override
    public void onAccessResult(ResultCode result, ActionState action, String epc, String data, int rssi, int phase) {
        sendAccessResult(result, action, epc, data, rssi, phase);

        SysUtil.sleep(100);
        mModule.stopOperation();
        raiseOnReaderStateChanged();
    }

    /**
     * Reads the local cache; the module is not queried.
     */
    private boolean getContinuousMode() {

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getContinuousMode() - [" + continuousMode + "]");
        }

        return continuousMode;

    }

    /**
     * Writes to the module only on a change. For example, two readEpc6cTag calls in a row send
     * continuous mode once, on the first call, and only if the cache held true.
     */
    private void setContinuousMode(boolean value) {

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setContinuousMode(" + value + ")");
        }

        if (continuousMode == value) {
            return;
        }

        continuousMode = value;
        mModule.setContinuousMode(continuousMode);
    }

    /**
     * Refreshes the cached password from the module and returns it.
     */
    private String getAccessPassword() {
        password = mModule.getPassword();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getAccessPassword() - [****]");
        }

        return password;
    }

    /**
     * Sets the module password to DEFAULT_ACCESS_PASSWORD, skipping the write when the cache
     * already holds it.
     */
    private void setAccessPassword() {

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setAccessPassword()");
        }

        if (password.equals(DEFAULT_ACCESS_PASSWORD)) {
            return;
        }

        password = DEFAULT_ACCESS_PASSWORD;
        mModule.setPassword(password);
    }

    /**
     * Sends the caller's password only when it differs from the cached one. The log masks the
     * value.
     */
    private void setAccessPassword(String value) {

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setAccessPassword(****)");
        }

        if (password.equals(value)) {
            return;
        }

        password = value;
        mModule.setPassword(password);
    }

    /**
     * Waits 200 ms after a stop request, then reports Stop through onActionChanged. This also sets
     * mLastActionState to Stop, so later tag events for the same operation trigger no further
     * stops.
     */
    private void raiseOnReaderStateChanged() {
        SysUtil.sleep(200);

        onActionChanged(ActionState.Stop);
    }

    /**
     * Rail single read: it runs a rail multi-inventory with continuous mode off, so onReadTag
     * stops it after the first tag.
     */
    public ResultCode readEpcRailTag() {
        // The firmware check comes before the instance check, so non-rail firmware gets
        // NotSupported even after destroy().
        if (mFirmwareType != FIRMWARE_TYPE_RAIL) {
            ATLog.e(TAG, "ERROR. readEpcRailTag() - Rail tag is not supported.");
            return ResultCode.NotSupported;
        }

        if (mModule != null && mDevice != null) {
            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute readEpcRailTag, because status is not idle.");
                return ResultCode.Busy;
            }

            // Action
            setContinuousMode(false);

            return mModule.inventoryRailMulti() ? ResultCode.NoError : ResultCode.OperationFailed;
        }

        ATLog.e(TAG, "ERROR. readEpcRailTag() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * Rail inventory with continuous mode on; it keeps reporting tags until stop() is called. On
     * non-rail firmware it returns NotSupported.
     */
    public ResultCode inventoryRailTag() {
        if (mFirmwareType != FIRMWARE_TYPE_RAIL) {
            ATLog.e(TAG, "ERROR. readEpcRailTag() - Rail tag is not supported.");
            return ResultCode.NotSupported;
        }

        if (mModule != null && mDevice != null) {
            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute inventoryRailTag, because status is not idle.");
                return ResultCode.Busy;
            }

            // Action
            setContinuousMode(true);

            return mModule.inventoryRailMulti() ? ResultCode.NoError : ResultCode.OperationFailed;
        }

        ATLog.e(TAG, "ERROR. inventoryRailTag() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * Single read of any tag type, built on the any-type multi-inventory with continuous mode off
     * so the first tag ends it.
     */
    public ResultCode readEpcAnyTag() {
        if (mModule != null && mDevice != null) {
            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute readEpcAnyTag, because status is not idle.");
                return ResultCode.Busy;
            }

            // Action
            setContinuousMode(false);

            return mModule.inventoryAnyMulti() ? ResultCode.NoError : ResultCode.OperationFailed;
        }

        ATLog.e(TAG, "ERROR. readEpcAnyTag() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * Same any-type inventory as readEpcAnyTag, but with continuous mode on so it runs until
     * stop().
     */
    public ResultCode inventoryAnyTag() {
        if (mModule != null && mDevice != null) {
            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute inventoryAnyTag, because status is not idle.");
                return ResultCode.Busy;
            }

            // Action
            setContinuousMode(true);

            return mModule.inventoryAnyMulti() ? ResultCode.NoError : ResultCode.OperationFailed;
        }

        ATLog.e(TAG, "ERROR. inventoryAnyTag() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * 6B read limited by a selection mask. mask must not be null, because getMask() is called on
     * it. The password is forced to DEFAULT_ACCESS_PASSWORD as in the unmasked read.
     */
    public ResultCode readMemory6b(int address, int count, SelectionMask6b mask) {
        if (mModule != null && mDevice != null) {
            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute readMemory6b, because status is not idle.");
                return ResultCode.Busy;
            }

            setContinuousMode(false);
            setAccessPassword();

            boolean result = mModule.readMemory6b(address, count, mask.getMask());
            return result ? ResultCode.NoError : ResultCode.OperationFailed;

        }

        ATLog.e(TAG, "ERROR. readMemory6b() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }

    /**
     * Masked 6B write with the default password. mask must not be null. Like the unmasked 6B
     * write, it turns continuous mode on, and onAccessResult stops the module once the result
     * arrives.
     */
    public ResultCode writeMemory6b(int address, String data, SelectionMask6b mask) {
        if (mModule != null && mDevice != null) {
            if (mModule.getAction() != ActionState.Stop) {
                ATLog.e(TAG, "ERROR. Failed to execute writeMemory6b, because status is not idle.");
                return ResultCode.Busy;
            }

            setContinuousMode(true);
            setAccessPassword();

            boolean result = mModule.writeMemory6b(address, data, mask.getMask());
            return result ? ResultCode.NoError : ResultCode.OperationFailed;
        }

        ATLog.e(TAG, "ERROR. writeMemory6b() - Invalid reader instance");
        return ResultCode.InvalidInstance;
    }
}
