/*
 * Drives the ATX00S1 module behind the generic ATRfidReader API. connect() powers the module,
 * opens the serial port and starts the module. The port's state change then reaches
 * onStateChanged, which runs the module's init on a new thread and only afterwards reports
 * Connected, while connect() polls until the state leaves Connecting. Commands and most settings
 * go through ready(), which requires a connected, idle module; the other settings need only live
 * objects. The 6b operations, LBT channels and 6b masks answer NotSupported.
 */
package com.ellevio.lib.dev.rfid;

import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.rfid.device.DevSerialPort;
import com.ellevio.lib.dev.rfid.device.event.IConnectionStateListener;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.ModuleATX00S1;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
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
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.dev.rfid.type.SelectFlagType;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.device.type.RfidModuleType;
import com.ellevio.lib.util.SysUtil;

/**
 * RFID reader for the ATX00S1 module on a serial device: the generic reader API over
 * ModuleATX00S1. The module talks to the port on the caller's thread, so calls that reach the
 * module answer Busy unless it is connected and idle. Module events arrive on the protocol's
 * parse thread, where the module ends single operations by itself.
 */
public class ATRfidATX00S1Reader extends ATRfidReader implements IConnectionStateListener, IModuleEventListener {

    private static final String TAG = ATRfidATX00S1Reader.class.getSimpleName();
    /**
     * Serial speed handed to DevSerialPort in the constructor.
     */
    private static final int BAUDRATE = 115200;
    /**
     * Level passed to GlobalData.isLog; the INFO lines of check, connect and disconnect are
     * written only when that level is enabled.
     */
    private static final int LEVEL = 1;

    /**
     * Both fields are set in the constructor and nulled by destroy(). Each API method that touches
     * the module tests them first, so a destroyed reader answers InvalidInstance.
     */
    private DevSerialPort mDevice;
    private ModuleATX00S1 mModule;

    /**
     * Binds the module to a serial device on getPortName(). Throws InvalidInstance if the device
     * is not available; nothing is powered or connected here.
     */
    public ATRfidATX00S1Reader() throws ATRfidReaderException {
        // ProtocolATX00S1 uses the JSerialPort itself
        GlobalData.setUseJSerial(true);

        mDevice = new DevSerialPort(getPortName(), BAUDRATE);
        // The reader listens for the port's connection state; onStateChanged is where init starts.
        mDevice.setListener(this);
        mModule = new ModuleATX00S1(mDevice);

        if (!mDevice.isAvailable()) {
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }
    }

    /**
     * The module counts as present when init read its serial number, i.e. the version is set.
     */
    @Override
    protected boolean check() {
        // connect() includes power-up and the wait for init, so check() costs a full connect and
        // disconnect cycle.
        if (!connect()) {
            ATLog.e(TAG, "ERROR. check() - Failed to connect rfid reader");
            return false;
        }

        // connect() returns true even when init failed and the state ended Disconnected, so the
        // version string is what decides the result.
        String version = mModule.getVersion();
        // Disconnecting before the test leaves the port closed and the module unpowered, whatever
        // check() returns.
        disconnect();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. check() - [%s]", version);
        }
        return !version.isEmpty();
    }

    @Override
    protected void wakeUp() {
        // A failure is only logged; callers learn nothing, because wakeUp() returns void.
        if (!connect()) {
            ATLog.e(TAG, "ERROR. wakeUp() - Failed to connect rfid reader");
        }
    }

    @Override
    protected void sleep() {
        // Sleep is a full disconnect with power off, so the next wakeUp() runs init again.
        disconnect();
    }

    @Override
    public void destroy() {
        // Disconnect runs before the fields are nulled, because disconnect() returns early once
        // they are null.
        disconnect();

        mDevice = null;
        mModule = null;

        // The base class's destroy runs last, after the module and the port are closed.
        super.destroy();
    }

    /**
     * Opens the port and waits for the module's init, run on the state thread, to report Connected
     * (or Disconnected when it fails): callers send commands right after connecting.
     */
    @Override
    public boolean connect() {
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. connect() - Invalid reader instance");
            return false;
        }
        // An already connected reader returns at once without powering or reopening anything.
        if (getState() == ConnectionState.Connected) {
            return true;
        }

        // Power goes on before the port opens; the failure path below runs disconnect(), which
        // cuts the power again.
        powerControl(true);

        if (!mDevice.connect()) {
            ATLog.e(TAG, "ERROR. connect() - Failed to connect device");
            disconnect();
            return false;
        }

        // The module is started only after the port is open, with this reader as its event
        // listener.
        mModule.start(this);
        // The polling has no timeout. It ends when the init thread in onStateChanged moves the
        // state to Connected or Disconnected, and it is skipped entirely if the state is not
        // Connecting when the loop is reached.
        while (getState() == ConnectionState.Connecting) {
            SysUtil.sleep(10);
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. connect() - [%s]", getState());
        }
        // Returns true whatever state the wait ended in; callers that need a working module must
        // check getState() or, like check(), the version.
        return true;
    }

    @Override
    public void disconnect() {
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. disconnect() - Invalid reader instance");
            return;
        }

        // The module's stop waits for the running command to end, so it is cancelled first.
        if (mModule.getAction() != ActionState.Stop) {
            mModule.stopOperation();
        }
        // The order is module first, then port, then power, so the module's stop runs while the
        // port is still open.
        mModule.stop();
        mDevice.disconnect();

        powerControl(false);

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. disconnect()");
        }
    }

    @Override
    public ActionState getAction() {
        // A destroyed reader reports Stop instead of throwing.
        if (mModule == null) {
            return ActionState.Stop;
        }
        return mModule.getAction();
    }

    @Override
    public RfidModuleType getModuleType() {
        return RfidModuleType.ATX00S_1;
    }

    /**
     * NoError when the module may take a command now: initialized and idle.
     */
    private ResultCode ready(String method) {
        // This test comes first, so a destroyed reader gets InvalidInstance even when it would
        // also count as busy.
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s - Invalid reader instance", method);
            return ResultCode.InvalidInstance;
        }
        // Connecting counts as busy, and so does any running action. For example, a call made
        // during an inventory returns Busy without touching the module.
        if (getState() != ConnectionState.Connected || mModule.getAction() != ActionState.Stop) {
            ATLog.e(TAG, "ERROR. %s - Not connected or not idle [%s, %s]", method, getState(), mModule.getAction());
            return ResultCode.Busy;
        }
        return ResultCode.NoError;
    }

    /**
     * Throwing form of ready(), for methods whose result is a value rather than a ResultCode.
     */
    private void checkReady(String method) throws ATRfidReaderException {
        ResultCode code = ready(method);
        if (code != ResultCode.NoError) {
            throw new ATRfidReaderException(code);
        }
    }

    /**
     * Checks only that the objects exist, so methods guarded by it run while disconnected or
     * during an operation, unlike those that use checkReady.
     */
    private void checkInstance() throws ATRfidReaderException {
        if (mModule == null || mDevice == null) {
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }
    }

    @Override
    public ResultCode readEpc6cTag() {
        ResultCode code = ready("readEpc6cTag()");
        // Makes the same module call as inventory6cTag() but passes false; that flag alone
        // separates the two.
        return code != ResultCode.NoError ? code : mModule.inventory(false);
    }

    @Override
    public ResultCode readEpc6bTag() {
        // The 6b calls answer NotSupported without any instance check, so they do so even after
        // destroy().
        return ResultCode.NotSupported;
    }

    @Override
    public ResultCode inventory6cTag() {
        ResultCode code = ready("inventory6cTag()");
        return code != ResultCode.NoError ? code : mModule.inventory(true);
    }

    @Override
    public ResultCode inventory6bTag() {
        return ResultCode.NotSupported;
    }

    @Override
    public ResultCode readMemory6c(BankType bank, int address, int length, String password, EpcMatchParam match) {
        ResultCode code = ready("readMemory6c()");
        // All access calls share this guard: the module runs only when ready() gives NoError, and
        // otherwise ready()'s code is returned.
        return code != ResultCode.NoError ? code : mModule.readMemory(bank, address, length, password, match);
    }

    @Override
    public ResultCode readMemory6b(int address, int length) {
        return ResultCode.NotSupported;
    }

    @Override
    public ResultCode writeMemory6c(BankType bank, int address, String data, String password, EpcMatchParam match) {
        ResultCode code = ready("writeMemory6c()");
        return code != ResultCode.NoError ? code : mModule.writeMemory(bank, address, data, password, match);
    }

    @Override
    public ResultCode writeMemory6b(int address, String data) {
        return ResultCode.NotSupported;
    }

    @Override
    public ResultCode lock6c(LockParam lockParam, String password, EpcMatchParam match) {
        ResultCode code = ready("lock6c()");
        return code != ResultCode.NoError ? code : mModule.lock(lockParam, password, match);
    }

    @Override
    public ResultCode kill6c(String password, EpcMatchParam match) {
        ResultCode code = ready("kill6c()");
        return code != ResultCode.NoError ? code : mModule.kill(password, match);
    }

    /**
     * Stopping an idle reader returns Busy, as on the 900MA reader. Must not be called from a
     * module event: the stop waits for the thread that delivers them.
     */
    @Override
    public ResultCode stop() {
        // stop() bypasses ready(), because a running action, which ready() rejects as Busy, is
        // exactly what stop() must reach.
        if (mModule == null || mDevice == null) {
            return ResultCode.InvalidInstance;
        }
        if (mModule.getAction() == ActionState.Stop) {
            ATLog.e(TAG, "ERROR. Ignore to execute stop, because status is idle.");
            return ResultCode.Busy;
        }
        // Returns the module's own result of cancelling the running action.
        return mModule.stopOperation();
    }

    /**
     * The module keeps no settings of its own; they are applied again on every init.
     */
    @Override
    public ResultCode saveProperties() {
        // Only the instance is checked; nothing is sent to the module.
        return mModule == null ? ResultCode.InvalidInstance : ResultCode.NoError;
    }

    @Override
    public ResultCode defaultProperties() {
        // Unlike saveProperties(), restoring the defaults needs a connected, idle module.
        ResultCode code = ready("defaultProperties()");
        return code != ResultCode.NoError ? code : mModule.defaultProperties();
    }

    /**
     * Japan for the Japanese bands, Normal for the others; null when the module is not ready.
     */
    @Override
    public FreqRegionType getFreqRegionType() {
        try {
            // getGlobalBand() throws when the module is not ready, and that exception becomes the
            // null return. For example, a call during an inventory yields null, not Normal.
            switch (getGlobalBand()) {
            case Japan1W:
            case Japan250mW:
            case Japan125mW:
                return FreqRegionType.Japan;
            default:
                return FreqRegionType.Normal;
            }
        } catch (ATRfidReaderException e) {
            return null;
        }
    }

    @Override
    public String getFirmwareVersion() throws ATRfidReaderException {
        checkInstance();
        // Only the instance is checked; check() takes an empty version to mean that no module
        // answered.
        return mModule.getVersion();
    }

    @Override
    public int getOperationTime() throws ATRfidReaderException {
        // This accessor and the cycle count, dwell time and round count accessors below use
        // checkInstance only, so they work while the reader is disconnected or busy.
        checkInstance();
        return mModule.getOperationTime();
    }

    @Override
    public void setOperationTime(int msec) throws ATRfidReaderException {
        checkInstance();
        mModule.setOperationTime(msec);
    }

    @Override
    public RangeValue getPowerRange() throws ATRfidReaderException {
        checkInstance();
        return mModule.getPowerRange();
    }

    /**
     * In tenths of dBm, as the module keeps it.
     */
    @Override
    public int getPower() throws ATRfidReaderException {
        // Power needs a ready module, unlike getPowerRange() just above.
        checkReady("getPower()");
        return mModule.getPowerLevel();
    }

    @Override
    public void setPower(int power) throws ATRfidReaderException {
        checkReady("setPower()");
        mModule.setPowerLevel(power);
    }

    @Override
    public int getAntennaCycleCount() throws ATRfidReaderException {
        checkInstance();
        return mModule.getAntennaCycleCount();
    }

    @Override
    public void setAntennaCycleCount(int count) throws ATRfidReaderException {
        checkInstance();
        mModule.setAntennaCycleCount(count);
    }

    @Override
    public int getDWellTime() throws ATRfidReaderException {
        checkInstance();
        return mModule.getDWellTime();
    }

    @Override
    public void setDWellTime(int msec) throws ATRfidReaderException {
        checkInstance();
        mModule.setDWellTime(msec);
    }

    @Override
    public int getInventoryRoundCount() throws ATRfidReaderException {
        checkInstance();
        return mModule.getInventoryRoundCount();
    }

    @Override
    public void setInventoryRoundCount(int round) throws ATRfidReaderException {
        checkInstance();
        mModule.setInventoryRoundCount(round);
    }

    @Override
    public boolean[] getLbtChannel(int region) throws ATRfidReaderException {
        // LBT channels are not supported; both calls throw NotSupported without checking the
        // instance.
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setLbtChannel(boolean[] channel) throws ATRfidReaderException {
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public int getInventoryTime() throws ATRfidReaderException {
        // Reading or writing the inventory and idle times needs a connected, idle module.
        checkReady("getInventoryTime()");
        return mModule.getInventoryTime();
    }

    @Override
    public void setInventoryTime(int time) throws ATRfidReaderException {
        checkReady("setInventoryTime()");
        mModule.setInventoryTime(time);
    }

    @Override
    public int getIdleTime() throws ATRfidReaderException {
        checkReady("getIdleTime()");
        return mModule.getIdleTime();
    }

    @Override
    public void setIdleTime(int time) throws ATRfidReaderException {
        checkReady("setIdleTime()");
        mModule.setIdleTime(time);
    }

    /**
     * Every inventory packet carries the RSSI, so reporting is always on.
     */
    @Override
    public boolean getReportRssi() throws ATRfidReaderException {
        checkInstance();
        return true;
    }

    @Override
    public void setReportRssi(boolean enable) throws ATRfidReaderException {
        // The flag is ignored; the only effect of the call is to throw InvalidInstance after
        // destroy().
        checkInstance();
    }

    @Override
    public InventorySession getInventorySession() throws ATRfidReaderException {
        // Session, target and select flag use checkInstance only, like the timing accessors.
        checkInstance();
        return mModule.getInventorySession();
    }

    @Override
    public void setInventorySession(InventorySession session) throws ATRfidReaderException {
        checkInstance();
        mModule.setInventorySession(session);
    }

    @Override
    public InventoryTarget getInventoryTarget() throws ATRfidReaderException {
        checkInstance();
        return mModule.getInventoryTarget();
    }

    @Override
    public void setInventoryTarget(InventoryTarget target) throws ATRfidReaderException {
        checkInstance();
        mModule.setInventoryTarget(target);
    }

    @Override
    public SelectFlagType getSelectFlag() throws ATRfidReaderException {
        checkInstance();
        return mModule.getSelectFlag();
    }

    @Override
    public void setSelectFlag(SelectFlagType flag) throws ATRfidReaderException {
        checkInstance();
        mModule.setSelectFlag(flag);
    }

    @Override
    public boolean getUseSelectionMask() throws ATRfidReaderException {
        // Reading the mask flag needs only the instance, but setting it needs a ready module.
        checkInstance();
        return mModule.getUseSelectionMask();
    }

    @Override
    public void setUseSelectionMask(boolean use) throws ATRfidReaderException {
        checkReady("setUseSelectionMask()");
        mModule.setUseSelectionMask(use);
    }

    @Override
    public SelectionMask6c getSelectionMask6c(int index) throws ATRfidReaderException {
        // Every 6c mask accessor, get or set, requires a connected, idle module.
        checkReady("getSelectionMask6c()");
        return mModule.getSelectionMask(index);
    }

    @Override
    public void setSelectionMask6c(int index, SelectionMask6c mask) throws ATRfidReaderException {
        checkReady("setSelectionMask6c()");
        mModule.setSelectionMask(index, mask);
    }

    @Override
    public SelectionMask6cList getSelectionMask6cList() throws ATRfidReaderException {
        checkReady("getSelectionMask6cList()");
        return mModule.getSelectionMaskList();
    }

    @Override
    public void setSelectionMask6cList(SelectionMask6cList masks) throws ATRfidReaderException {
        checkReady("setSelectionMask6cList()");
        mModule.setSelectionMaskList(masks);
    }

    @Override
    public SelectionMask6b getSelectionMask6b(int index) throws ATRfidReaderException {
        // 6b masks are not supported; each accessor throws NotSupported regardless of state.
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

    @Override
    public GlobalBandType getGlobalBand() throws ATRfidReaderException {
        // The band and channel accessors all require a ready module, and getFreqRegionType()
        // depends on this one.
        checkReady("getGlobalBand()");
        return mModule.getGlobalBand();
    }

    @Override
    public boolean setGlobalBand(GlobalBandType band) throws ATRfidReaderException {
        checkReady("setGlobalBand()");
        // Returns the module's own success flag for the band change.
        return mModule.setGlobalBand(band);
    }

    @Override
    public int getFreqChannelCount() throws ATRfidReaderException {
        checkReady("getFreqChannelCount()");
        return mModule.getFreqChannelCount();
    }

    @Override
    public boolean isUseFreqChannel(int index) throws ATRfidReaderException {
        checkReady("isUseFreqChannel()");
        return mModule.isUseFreqChannel(index);
    }

    @Override
    public void setUseFreqChannel(int index, boolean use) throws ATRfidReaderException {
        checkReady("setUseFreqChannel()");
        mModule.setUseFreqChannel(index, use);
    }

    @Override
    public int getChannelFreq(int index) throws ATRfidReaderException {
        checkReady("getChannelFreq()");
        return mModule.getChannelFreq(index);
    }

    /**
     * Connected is passed on only after the module's init, run on a worker thread; until then the
     * state stays Connecting. A failed init reports Disconnected.
     */
    @Override
    public void onStateChanged(ConnectionState state) {
        // Every state except Connected passes straight through; only Connected is held back until
        // init finishes.
        if (state != ConnectionState.Connected) {
            sendStateChanged(state);
            return;
        }

        // Init runs on its own thread so that this callback returns at once; connect() keeps
        // polling until that thread reports.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mModule.init();
                } catch (ATRfidReaderException e) {
                    ATLog.e(TAG, e, "ERROR. onStateChanged(%s) - Failed to initialize module", ConnectionState.Connected);
                    // Reporting Disconnected ends connect()'s wait, and connect() still returns
                    // true.
                    sendStateChanged(ConnectionState.Disconnected);
                    return;
                }
                sendStateChanged(ConnectionState.Connected);
            }
        }).start();
    }

    @Override
    public void onActionChanged(ActionState state) {
        // Module events are forwarded unchanged to the base class's send methods.
        sendActionChanged(state);
    }

    @Override
    public void onReadTag(String epc, int rssi, int phase) {
        // RSSI and phase arrive here as ints, while the listener interface declares them as
        // floats.
        sendReadTag(epc, rssi, phase);
    }

    @Override
    public void onAccessResult(ResultCode result, ActionState action, String epc, String data, int rssi, int phase) {
        sendAccessResult(result, action, epc, data, rssi, phase);
    }
}
