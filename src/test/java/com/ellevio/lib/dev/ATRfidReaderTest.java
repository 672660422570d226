package com.ellevio.lib.dev;

import static org.junit.Assert.assertEquals;

import com.ellevio.lib.dev.event.RfidReaderEventListener;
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
import com.ellevio.lib.system.device.type.RfidModuleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ATRfidReaderTest {

	@Test
	public void listenerGetsSubclassEventsUntilRemoved() {
		final ModuleReader reader = new ModuleReader();
		final List<String> events = new ArrayList<String>();
		reader.setEventListener(new RfidReaderEventListener() {
			@Override
			public void onReaderStateChanged(ATRfidReader r, ConnectionState state) {
				events.add((r == reader) + " state " + state);
			}

			@Override
			public void onReaderReadTag(ATRfidReader r, String tag, float rssi, float phase) {
				events.add((r == reader) + " tag " + tag + " " + rssi + " " + phase);
			}

			@Override
			public void onReaderResult(ATRfidReader r, ResultCode code, ActionState action, String epc, String data,
					float rssi, float phase) {
				events.add((r == reader) + " result " + code + " " + action + " " + epc + " " + data);
			}

			@Override
			public void onReaderActionChanged(ATRfidReader r, ActionState action) {
				events.add((r == reader) + " action " + action);
			}
		});
		assertEquals(ConnectionState.Disconnected, reader.getState());

		// the argument types of ATRfid900MAReader's calls (int rssi and count)
		reader.sendStateChanged(ConnectionState.Connected);
		reader.sendActionChanged(ActionState.Inventory6cMulti);
		reader.sendReadTag("3000E2801160", -550, 0);
		reader.sendAccessResult(ResultCode.NoError, ActionState.ReadMemory6c, null, "1234ABCD", 0, 0);

		assertEquals(Arrays.asList("true state Connected", "true action Inventory6cMulti",
				"true tag 3000E2801160 -550.0 0.0", "true result NoError ReadMemory6c null 1234ABCD"), events);
		assertEquals(ConnectionState.Connected, reader.getState());

		reader.removeEventListener();
		reader.sendStateChanged(ConnectionState.Disconnected);
		reader.sendActionChanged(ActionState.Stop);
		reader.sendReadTag("3000E2801160", -550, 0);
		reader.sendAccessResult(ResultCode.Timeout, ActionState.Stop, null, null, 0, 0);

		assertEquals(4, events.size());
		assertEquals(ConnectionState.Disconnected, reader.getState());
	}

	/** A module reader that only reports; its module operations do nothing */
	private static class ModuleReader extends ATRfidReader {
		@Override protected boolean check() { return false; }
		@Override protected void wakeUp() { }
		@Override protected void sleep() { }
		@Override public void powerControl(boolean power) { }
		@Override public boolean connect() { return false; }
		@Override public void disconnect() { }
		@Override public ActionState getAction() { return null; }
		@Override public RfidModuleType getModuleType() { return null; }
		@Override public ResultCode readEpc6cTag() { return null; }
		@Override public ResultCode readEpc6bTag() { return null; }
		@Override public ResultCode inventory6cTag() { return null; }
		@Override public ResultCode inventory6bTag() { return null; }
		@Override public ResultCode readMemory6c(BankType bank, int address, int length, String password, EpcMatchParam match) { return null; }
		@Override public ResultCode readMemory6b(int address, int length) { return null; }
		@Override public ResultCode writeMemory6c(BankType bank, int address, String data, String password, EpcMatchParam match) { return null; }
		@Override public ResultCode writeMemory6b(int address, String data) { return null; }
		@Override public ResultCode lock6c(LockParam lockParam, String password, EpcMatchParam match) { return null; }
		@Override public ResultCode kill6c(String password, EpcMatchParam match) { return null; }
		@Override public ResultCode stop() { return null; }
		@Override public ResultCode saveProperties() { return null; }
		@Override public ResultCode defaultProperties() { return null; }
		@Override public FreqRegionType getFreqRegionType() { return null; }
		@Override public String getFirmwareVersion() { return null; }
		@Override public int getOperationTime() { return 0; }
		@Override public void setOperationTime(int msec) { }
		@Override public RangeValue getPowerRange() { return null; }
		@Override public int getPower() { return 0; }
		@Override public void setPower(int power) { }
		@Override public int getAntennaCycleCount() { return 0; }
		@Override public void setAntennaCycleCount(int count) { }
		@Override public int getDWellTime() { return 0; }
		@Override public void setDWellTime(int msec) { }
		@Override public int getInventoryRoundCount() { return 0; }
		@Override public void setInventoryRoundCount(int round) { }
		@Override public boolean[] getLbtChannel(int region) { return null; }
		@Override public void setLbtChannel(boolean[] channel) { }
		@Override public int getInventoryTime() { return 0; }
		@Override public void setInventoryTime(int time) { }
		@Override public int getIdleTime() { return 0; }
		@Override public void setIdleTime(int time) { }
		@Override public boolean getReportRssi() { return false; }
		@Override public void setReportRssi(boolean enable) { }
		@Override public InventorySession getInventorySession() { return null; }
		@Override public void setInventorySession(InventorySession session) { }
		@Override public InventoryTarget getInventoryTarget() { return null; }
		@Override public void setInventoryTarget(InventoryTarget target) { }
		@Override public SelectFlagType getSelectFlag() { return null; }
		@Override public void setSelectFlag(SelectFlagType flag) { }
		@Override public boolean getUseSelectionMask() { return false; }
		@Override public void setUseSelectionMask(boolean use) { }
		@Override public SelectionMask6c getSelectionMask6c(int index) { return null; }
		@Override public void setSelectionMask6c(int index, SelectionMask6c mask) { }
		@Override public SelectionMask6cList getSelectionMask6cList() { return null; }
		@Override public void setSelectionMask6cList(SelectionMask6cList masks) { }
		@Override public SelectionMask6b getSelectionMask6b(int index) { return null; }
		@Override public void setSelectionMask6b(int index, SelectionMask6b mask) { }
		@Override public SelectionMask6bList getSelectionMaskList6b() { return null; }
		@Override public void setSelectionMaskList6b(SelectionMask6b masks) { }
		@Override public GlobalBandType getGlobalBand() { return null; }
		@Override public boolean setGlobalBand(GlobalBandType band) { return false; }
		@Override public int getFreqChannelCount() { return 0; }
		@Override public boolean isUseFreqChannel(int index) { return false; }
		@Override public void setUseFreqChannel(int index, boolean use) { }
		@Override public int getChannelFreq(int index) { return 0; }
	}
}
