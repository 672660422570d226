/*
 * Abstract UHF RFID reader: subclasses implement the module commands declared abstract here, and
 * call the protected send* methods to record the connection state and hand events to the single
 * registered listener. The listener and the state are volatile, so a change made on one thread is
 * seen by a driver thread reporting on another. Events are not queued: with no listener set they
 * are dropped, though sendStateChanged still records the new state for getState. powerControl
 * picks the power call from the handheld's device type.
 */
package com.ellevio.lib.dev;

import com.ellevio.lib.dev.event.RfidReaderEventListener;
import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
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
import com.ellevio.lib.system.ModuleControl;
import com.ellevio.lib.system.device.ATDeviceManager;
import com.ellevio.lib.system.device.type.RfidModuleType;
import com.ellevio.lib.util.SysUtil;

/**
 * UHF reader base: keeps the connection state and passes events to one listener. Subclasses
 * drive a module and report through the send* methods, from any thread.
 */
public abstract class ATRfidReader {

	private static final String TAG = ATRfidReader.class.getSimpleName();

	/** Serial device of the RFID module */
	private static final String PORT_NAME = "/dev/ttyS1";

	/**
	 * At most one listener is held. Setting another replaces it, and null means events are
	 * dropped.
	 */
	private volatile RfidReaderEventListener mListener;
	/**
	 * Starts as Disconnected and changes only through sendStateChanged.
	 */
	private volatile ConnectionState mState;

	public ATRfidReader() {
		mListener = null;
		mState = ConnectionState.Disconnected;
	}

	public ConnectionState getState() {
		return mState;
	}

	/**
	 * Subclasses open this fixed serial device, which is the same for every device type.
	 */
	protected String getPortName() {
		return PORT_NAME;
	}

	public void setEventListener(RfidReaderEventListener l) {
		mListener = l;
	}

	public void removeEventListener() {
		mListener = null;
	}

	/**
	 * Only drops the listener. The state is left as it was, and no disconnect happens here.
	 */
	public void destroy() {
		mListener = null;
	}

	protected void sendStateChanged(ConnectionState state) {
		// The state is stored before notifying, so a listener that calls getState inside its
		// callback sees the new value. It is stored even when no listener is set.
		mState = state;
		// The volatile field is read once into a local. A removeEventListener on another thread
		// between the null check and the call therefore cannot cause a NullPointerException.
		RfidReaderEventListener l = mListener;
		if (l != null) {
			l.onReaderStateChanged(this, state);
		}
	}

	protected void sendActionChanged(ActionState action) {
		// Same single read of the listener as in sendStateChanged.
		RfidReaderEventListener l = mListener;
		if (l != null) {
			l.onReaderActionChanged(this, action);
		}
	}

	protected void sendReadTag(String tag, float rssi, float phase) {
		RfidReaderEventListener l = mListener;
		if (l != null) {
			l.onReaderReadTag(this, tag, rssi, phase);
		}
	}

	protected void sendAccessResult(ResultCode code, ActionState action, String epc, String data, float rssi,
			float phase) {
		RfidReaderEventListener l = mListener;
		if (l != null) {
			l.onReaderResult(this, code, action, epc, data, rssi, phase);
		}
	}

	protected abstract boolean check();

	protected abstract void wakeUp();

	protected abstract void sleep();

	/** Switches the module's power the way the device type needs */
	public void powerControl(boolean power) {
		// Each case list below groups the models that share one power call.
		switch (ATDeviceManager.getDeviceType()) {
		case AT311:
		case AT312:
		case XCRF1003:
			// Switches the module off first. On these devices power(true) is therefore a power
			// cycle with a 10 ms gap, and power(false) just leaves it off.
			ModuleControl.powerRfidModule(false);
			if (power) {
				SysUtil.sleep(10);
				ModuleControl.powerRfidModule(true);
			}
			break;

		case AT911:
		case AT911N:
		case AT511:
		case AT911_HILTI_US:
		case AT911_HILTI_EU:
		case AT911N_HILTI_US:
		case AT911N_HILTI_EU:
		case AT870A:
			// These models switch the whole RFID device in one call, on or off, with no forced
			// power cycle.
			ModuleControl.powerRfidDevice(power);
			break;

		// Unsupported devices get no power switching and no info log. connect still goes on to
		// open the serial device.
		default:
			ATLog.e(TAG, "ERROR. powerControl(%s) - Not supported RFID module", power);
			return;
		}

		// Logged only for a supported model, and only when GlobalData.isLog(1) holds.
		if (GlobalData.isLog(1)) {
			ATLog.i(TAG, "INFO. powerControl(%s)", power);
		}
	}

	public abstract boolean connect();

	public abstract void disconnect();

	public abstract ActionState getAction();

	public abstract RfidModuleType getModuleType();

	/**
	 * Tag operations from here to defaultProperties return a ResultCode. Tag data can reach the
	 * listener only through the send* methods, because mListener is private to this class.
	 */
	public abstract ResultCode readEpc6cTag();

	public abstract ResultCode readEpc6bTag();

	public abstract ResultCode inventory6cTag();

	public abstract ResultCode inventory6bTag();

	public abstract ResultCode readMemory6c(BankType bank, int address, int length, String password,
			EpcMatchParam match);

	public abstract ResultCode readMemory6b(int address, int length);

	public abstract ResultCode writeMemory6c(BankType bank, int address, String data, String password,
			EpcMatchParam match);

	public abstract ResultCode writeMemory6b(int address, String data);

	public abstract ResultCode lock6c(LockParam lockParam, String password, EpcMatchParam match);

	public abstract ResultCode kill6c(String password, EpcMatchParam match);

	public abstract ResultCode stop();

	public abstract ResultCode saveProperties();

	public abstract ResultCode defaultProperties();

	public abstract FreqRegionType getFreqRegionType();

	/**
	 * The getters and setters from here on signal failure by throwing ATRfidReaderException, not
	 * by returning a ResultCode.
	 */
	public abstract String getFirmwareVersion() throws ATRfidReaderException;

	public abstract int getOperationTime() throws ATRfidReaderException;

	public abstract void setOperationTime(int msec) throws ATRfidReaderException;

	public abstract RangeValue getPowerRange() throws ATRfidReaderException;

	public abstract int getPower() throws ATRfidReaderException;

	public abstract void setPower(int power) throws ATRfidReaderException;

	public abstract int getAntennaCycleCount() throws ATRfidReaderException;

	public abstract void setAntennaCycleCount(int count) throws ATRfidReaderException;

	public abstract int getDWellTime() throws ATRfidReaderException;

	public abstract void setDWellTime(int msec) throws ATRfidReaderException;

	public abstract int getInventoryRoundCount() throws ATRfidReaderException;

	public abstract void setInventoryRoundCount(int round) throws ATRfidReaderException;

	public abstract boolean[] getLbtChannel(int region) throws ATRfidReaderException;

	public abstract void setLbtChannel(boolean[] channel) throws ATRfidReaderException;

	public abstract int getInventoryTime() throws ATRfidReaderException;

	public abstract void setInventoryTime(int time) throws ATRfidReaderException;

	public abstract int getIdleTime() throws ATRfidReaderException;

	public abstract void setIdleTime(int time) throws ATRfidReaderException;

	public abstract boolean getReportRssi() throws ATRfidReaderException;

	public abstract void setReportRssi(boolean enable) throws ATRfidReaderException;

	public abstract InventorySession getInventorySession() throws ATRfidReaderException;

	public abstract void setInventorySession(InventorySession session) throws ATRfidReaderException;

	public abstract InventoryTarget getInventoryTarget() throws ATRfidReaderException;

	public abstract void setInventoryTarget(InventoryTarget target) throws ATRfidReaderException;

	public abstract SelectFlagType getSelectFlag() throws ATRfidReaderException;

	public abstract void setSelectFlag(SelectFlagType flag) throws ATRfidReaderException;

	public abstract boolean getUseSelectionMask() throws ATRfidReaderException;

	public abstract void setUseSelectionMask(boolean use) throws ATRfidReaderException;

	public abstract SelectionMask6c getSelectionMask6c(int index) throws ATRfidReaderException;

	public abstract void setSelectionMask6c(int index, SelectionMask6c mask) throws ATRfidReaderException;

	public abstract SelectionMask6cList getSelectionMask6cList() throws ATRfidReaderException;

	public abstract void setSelectionMask6cList(SelectionMask6cList masks) throws ATRfidReaderException;

	public abstract SelectionMask6b getSelectionMask6b(int index) throws ATRfidReaderException;

	public abstract void setSelectionMask6b(int index, SelectionMask6b mask) throws ATRfidReaderException;

	public abstract SelectionMask6bList getSelectionMaskList6b() throws ATRfidReaderException;

	public abstract void setSelectionMaskList6b(SelectionMask6b masks) throws ATRfidReaderException;

	public abstract GlobalBandType getGlobalBand() throws ATRfidReaderException;

	public abstract boolean setGlobalBand(GlobalBandType band) throws ATRfidReaderException;

	public abstract int getFreqChannelCount() throws ATRfidReaderException;

	public abstract boolean isUseFreqChannel(int index) throws ATRfidReaderException;

	public abstract void setUseFreqChannel(int index, boolean use) throws ATRfidReaderException;

	public abstract int getChannelFreq(int index) throws ATRfidReaderException;
}
