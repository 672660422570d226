/*
 * Tests drive ATRfidATX00S1Reader, and also ModuleATX00S1 and ProtocolATX00S1 on their own, over a
 * pseudo-terminal with an ATX00S1Emulator on /dev/ttyS1 and two tags read from a temporary tag
 * file. Unlike the 900MA test, setUp attaches the emulator and connects, so each test starts with
 * a connected reader. Listener events go into a synchronized list: await checks that list every 10
 * ms for up to ten seconds without removing anything, and ended waits for Stop, takes the last
 * access result and clears the list. moduleAlone disconnects the reader and puts a bare module on
 * the same port, with its events still reaching the list through the reader.
 */
package com.ellevio.lib.dev.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellevio.emu.ATX00S1Emulator;
import com.ellevio.emu.PtyPair;
import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.event.RfidReaderEventListener;
import com.ellevio.lib.dev.rfid.device.DevSerialPort;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.ModuleATX00S1;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.LockParam;
import com.ellevio.lib.dev.rfid.param.SelectionMask6c;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.dev.rfid.type.FreqRegionType;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.InventoryTarget;
import com.ellevio.lib.dev.rfid.type.MaskActionType;
import com.ellevio.lib.dev.rfid.type.MaskTargetType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.dev.rfid.type.SelectFlagType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The ATX00S1 reader on the module emulator, with two tags in the field (user memory on the
 * first only).
 */
@RunWith(RobolectricTestRunner.class)
public class ATRfidATX00S1ReaderTest {

	/**
	 * The second EPC starts with 3008, which the EPC-bank mask in the settings test compares
	 * against.
	 */
	private static final String E1 = "E20000000000000000000001", E2 = "300833B2DDD9014000000002";
	/**
	 * Sixteen bytes, eight words, of user memory for the first tag only.
	 */
	private static final String M1 = "00112233445566778899AABBCCDDEEFF";
	private static final EpcMatchParam ON_E1 = new EpcMatchParam(0, E1), ON_E2 = new EpcMatchParam(0, E2);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PtyPair mPty;
	private ATRfidATX00S1Reader mReader;
	/**
	 * ended walks this list while holding its lock, so adds from reader callbacks cannot change it
	 * during the walk.
	 */
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		File tags = tmp.newFile();
		// The second line has only an EPC, so the second tag has no user memory to read or write.
		Files.write(tags.toPath(), Arrays.asList(E1 + " " + M1, E2));
		System.setProperty("rfid.tags.file", tags.getPath());
		mPty = new PtyPair();
		mPty.route("/dev/ttyS1");
		mPty.attach(new ATX00S1Emulator());
		mReader = new ATRfidATX00S1Reader();
		mReader.setEventListener(new RfidReaderEventListener() {
			@Override
			public void onReaderStateChanged(ATRfidReader reader, ConnectionState state) {
				mEvents.add("state " + state);
			}

			@Override
			public void onReaderReadTag(ATRfidReader reader, String tag, float rssi, float phase) {
				mEvents.add("tag " + tag);
			}

			@Override
			public void onReaderResult(ATRfidReader reader, ResultCode code, ActionState action, String epc,
					String data, float rssi, float phase) {
				// Results print as code, action, EPC and data; empty data leaves a trailing space,
				// as in "NoError WriteMemory6c 3000... ".
				mEvents.add(code + " " + action + " " + epc + " " + data);
			}

			@Override
			public void onReaderActionChanged(ATRfidReader reader, ActionState action) {
				mEvents.add("action " + action);
			}
		});
		connect();
	}

	@After
	public void tearDown() {
		mReader.destroy();
		mPty.close();
		System.clearProperty("rfid.tags.file");
	}

	private void connect() throws InterruptedException {
		mEvents.clear();
		assertTrue(mReader.connect());
		await("state Connected");
	}

	private void await(String event) throws InterruptedException {
		// Matched events stay in the list, so a Stop from an earlier operation would still satisfy
		// await; callers clear the list first, or use ended, which clears it.
		long deadline = System.currentTimeMillis() + 10000;
		while (!mEvents.contains(event) && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertTrue(event + " not in " + mEvents, mEvents.contains(event));
	}

	/** Waits for the operation the call started to end; gives its access result, if any */
	private String ended(ResultCode started) throws InterruptedException {
		// An operation that did not start fails here instead of timing out in await.
		assertEquals(ResultCode.NoError, started);
		await("action Stop");
		String result = null;
		synchronized (mEvents) {
			for (String event : mEvents) {
				// Tag and action events are passed over, so for an access the result is the last
				// result line, and null when the operation gave none. For example, [action
				// ReadMemory6c, NoError ReadMemory6c ... 00112233, action Stop] gives the middle
				// event.
				result = event.startsWith("tag ") || event.startsWith("action ") ? result : event;
			}
			mEvents.clear();
		}
		return result;
	}

	@Test
	public void checkFindsTheModuleAndConnectInitializesIt() throws Exception {
		// The emulator reports this version and a power range of 100 to 300.
		assertEquals("AT900MI v1.2.3", mReader.getFirmwareVersion());
		assertEquals(100, mReader.getPowerRange().getMin());
		assertEquals(300, mReader.getPowerRange().getMax());

		mReader.disconnect();
		assertEquals(ConnectionState.Disconnected, mReader.getState());
		// check works while disconnected and leaves the state Disconnected.
		assertTrue(mReader.check());
		assertEquals(ConnectionState.Disconnected, mReader.getState());
	}

	@Test
	public void inventoryReportsTagsUntilStoppedAndASingleReadStopsByItself() throws Exception {
		assertEquals(ResultCode.NoError, mReader.inventory6cTag());
		await("tag 3000" + E1);
		await("tag 3000" + E2);
		assertEquals(ActionState.Inventory6cMulti, mReader.getAction());
		// the port is the inventory's until it stops
		assertEquals(ResultCode.Busy, mReader.readEpc6cTag());
		try {
			mReader.getPower();
			fail("getPower during an inventory");
		} catch (ATRfidReaderException e) {
			// While an inventory runs, getters that need the port throw instead of returning a
			// value, and the exception carries Busy.
			assertEquals(ResultCode.Busy, e.getCode());
		}
		assertEquals(ResultCode.NoError, mReader.stop());
		await("action Stop");
		// A stop with nothing running answers Busy.
		assertEquals(ResultCode.Busy, mReader.stop());

		mEvents.clear();
		assertEquals(ResultCode.NoError, mReader.readEpc6cTag());
		await("action Stop");
		// Unlike the 900MA, a single read here reports both tags once and then stops.
		assertEquals(Arrays.asList("action Inventory6cSingle", "tag 3000" + E1, "tag 3000" + E2, "action Stop"),
				mEvents);
	}

	@Test
	public void memoryIsReadAndWrittenOnTheMatchedTag() throws Exception {
		// With no match, the first tag answers: words 0 and 1 of M1 are 0011 2233.
		assertEquals("NoError ReadMemory6c 3000" + E1 + " 00112233",
				ended(mReader.readMemory6c(BankType.User, 0, 2, "", null)));
		// Words 1 to 7 of the EPC bank are the PC word 3000 followed by the EPC.
		assertEquals("NoError ReadMemory6c 3000" + E2 + " 3000" + E2,
				ended(mReader.readMemory6c(BankType.EPC, 1, 7, "", ON_E2)));

		assertEquals("NoError WriteMemory6c 3000" + E1 + " ",
				ended(mReader.writeMemory6c(BankType.User, 1, "CAFEF00D", "", ON_E1)));
		// The write put CAFE and F00D over words 1 and 2, so words 0 to 3 read 0011 CAFE F00D
		// 6677.
		assertEquals("NoError ReadMemory6c 3000" + E1 + " 0011CAFEF00D6677",
				ended(mReader.readMemory6c(BankType.User, 0, 4, "", ON_E1)));
	}

	@Test
	public void accessErrorsAreReported() throws Exception {
		// no TID is given, and the second tag has no user memory
		assertEquals("MemoryOverrun ReadMemory6c 3000" + E1 + " ",
				ended(mReader.readMemory6c(BankType.TID, 0, 2, "", null)));
		assertEquals("MemoryOverrun WriteMemory6c 3000" + E2 + " ",
				ended(mReader.writeMemory6c(BankType.User, 0, "0001", "", ON_E2)));
		// Empty data is refused at once with InvalidParameter, and no operation starts.
		assertEquals(ResultCode.InvalidParameter, mReader.writeMemory6c(BankType.User, 0, "", "", null));

		// no tag matches: the read is retried until the operation time has passed
		mReader.setOperationTime(500);
		assertEquals(ResultCode.NoError, mReader.readMemory6c(BankType.User, 0, 2, "", new EpcMatchParam(0, "BEEF")));
		Thread.sleep(300);
		// After 300 ms the read is still retrying, because only 500 ms of the operation time must
		// pass.
		assertEquals(ActionState.ReadMemory6c, mReader.getAction());
		// Moving Robolectric's clock on by a second takes the read past its operation time, and it
		// ends with no result line, so ended gives null.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		assertNull(ended(ResultCode.NoError));
	}

	@Test
	public void lockNeedsTheAccessPasswordAndKillTheKillPassword() throws Exception {
		// access password 11112222 into the reserved bank, then the user bank write-locked
		ended(mReader.writeMemory6c(BankType.Reserved, 2, "11112222", "", ON_E1));
		// Once an access password is set, a lock without it gets NoTagReply.
		assertEquals("NoTagReply Lock 3000" + E1 + " ", ended(mReader.lock6c(new LockParam(0x002, 0x002), "", ON_E1)));
		assertEquals("NoError Lock 3000" + E1 + " ",
				ended(mReader.lock6c(new LockParam(0x002, 0x002), "11112222", ON_E1)));
		assertEquals("MemoryLocked WriteMemory6c 3000" + E1 + " ",
				ended(mReader.writeMemory6c(BankType.User, 0, "AAAA", "", ON_E1)));
		// A wrong password is reported as InvalidPassword, unlike the 900MA's MemoryLocked, which
		// here comes from an empty password.
		assertEquals("InvalidPassword WriteMemory6c 3000" + E1 + " ",
				ended(mReader.writeMemory6c(BankType.User, 0, "AAAA", "12345678", ON_E1)));
		assertEquals("NoError WriteMemory6c 3000" + E1 + " ",
				ended(mReader.writeMemory6c(BankType.User, 0, "AAAA", "11112222", ON_E1)));

		// The second tag's kill password is still zero, so kill is refused until words 0 and 1 of
		// its reserved bank are written.
		assertEquals("ZeroKillPassword Kill 3000" + E2 + " ", ended(mReader.kill6c("", ON_E2)));
		ended(mReader.writeMemory6c(BankType.Reserved, 0, "0000BEEF", "", ON_E2));
		assertEquals("InvalidPassword Kill 3000" + E2 + " ", ended(mReader.kill6c("0000BEE0", ON_E2)));
		assertEquals("NoError Kill 3000" + E2 + " ", ended(mReader.kill6c("0000BEEF", ON_E2)));
		ended(mReader.readEpc6cTag());
		// With the second tag killed, the unmatched read reaches the first tag and finds the AAAA
		// written above.
		assertEquals("NoError ReadMemory6c 3000" + E1 + " AAAA", ended(mReader.readMemory6c(BankType.User, 0, 1, "", null)));
	}

	@Test
	public void powerAndTimesAreTheModules() throws Exception {
		mReader.setPower(250);
		assertEquals(250, mReader.getPower());
		mReader.setPower(350);
		// 350 is above the range's maximum, so the power is held at 300.
		assertEquals(300, mReader.getPower());

		mReader.setInventoryTime(300);
		mReader.setIdleTime(50);
		assertEquals(300, mReader.getInventoryTime());
		assertEquals(50, mReader.getIdleTime());
	}

	@Test
	public void bandAndChannels() throws Exception {
		// By default the band is NorthAmerica, with 50 channels and the first one at 902.75 MHz.
		assertEquals(GlobalBandType.NorthAmerica, mReader.getGlobalBand());
		assertEquals(FreqRegionType.Normal, mReader.getFreqRegionType());
		assertEquals(50, mReader.getFreqChannelCount());
		assertEquals(902750000, mReader.getChannelFreq(0));
		assertTrue(mReader.isUseFreqChannel(3));
		mReader.setUseFreqChannel(3, false);
		assertFalse(mReader.isUseFreqChannel(3));

		assertTrue(mReader.setGlobalBand(GlobalBandType.Japan1W));
		assertEquals(GlobalBandType.Japan1W, mReader.getGlobalBand());
		assertEquals(FreqRegionType.Japan, mReader.getFreqRegionType());
	}

	@Test
	public void settingsAndMasksOutliveAReconnectUntilDefaulted() throws Exception {
		// These are the defaults that defaultProperties brings back at the end of this test.
		assertEquals(InventorySession.S2, mReader.getInventorySession());
		assertEquals(InventoryTarget.AB, mReader.getInventoryTarget());
		assertEquals(SelectFlagType.All, mReader.getSelectFlag());
		assertFalse(mReader.getUseSelectionMask());

		mReader.setInventorySession(InventorySession.S1);
		mReader.setInventoryTarget(InventoryTarget.B);
		mReader.setSelectFlag(SelectFlagType.Assert);
		assertEquals(SelectFlagType.Assert, mReader.getSelectFlag());
		mReader.setPower(200);
		// the app's session-2 mask (empty) and one on the first two EPC bytes
		SelectionMask6c any = new SelectionMask6c(MaskTargetType.SL, MaskActionType.Assert_Deassert, BankType.EPC, 0,
				0, "", false);
		SelectionMask6c e2 = new SelectionMask6c(MaskTargetType.S1, MaskActionType.Nothing_Negate, BankType.EPC, 32,
				16, "3008", true);
		// Masks go into slots 0 and 2 and leave slot 1 unused, which the asserts after the
		// reconnect check.
		mReader.setSelectionMask6c(0, any);
		mReader.setSelectionMask6c(2, e2);
		mReader.setUseSelectionMask(true);
		// The settings are saved before the reconnect, and the asserts after it expect the changed
		// values.
		assertEquals(ResultCode.NoError, mReader.saveProperties());

		mReader.disconnect();
		connect();
		assertEquals(InventorySession.S1, mReader.getInventorySession());
		assertEquals(InventoryTarget.B, mReader.getInventoryTarget());
		assertEquals(200, mReader.getPower());
		assertEquals(any.toString(), mReader.getSelectionMask6c(0).toString());
		assertEquals(e2.toString(), mReader.getSelectionMask6c(2).toString());
		assertFalse(mReader.getSelectionMask6c(1).isUsed());
		// The list holds only the used masks, in slot order, and each is the slot's string without
		// its first six characters.
		assertEquals("[" + any.toString().substring(6) + ", " + e2.toString().substring(6) + "]",
				mReader.getSelectionMask6cList().toString());
		mReader.setUseSelectionMask(false);
		// With selection masks turned off, the list is empty although the slots keep their masks.
		assertEquals(0, mReader.getSelectionMask6cList().size());

		assertEquals(ResultCode.NoError, mReader.defaultProperties());
		assertEquals(InventorySession.S2, mReader.getInventorySession());
		assertEquals(InventoryTarget.AB, mReader.getInventoryTarget());
		assertEquals(300, mReader.getPower());
	}

	@Test
	public void moduleReadsRefusedForTheirInputLeaveItFree() throws Exception {
		ModuleATX00S1 module = moduleAlone();
		EpcMatchParam notHex = new EpcMatchParam(0, "XY");
		// A match that is not hex is refused with InvalidParameter before anything is sent.
		assertEquals(ResultCode.InvalidParameter, module.readMemory6cEx(false, BankType.User, 0, 2, "", notHex, 0));
		// Between the refused sync reads, a good read still returns 00112233, so a refusal does
		// not leave the module busy.
		assertEquals("00112233", module.readMemory6cSync(false, BankType.User, 0, 2, null, "", null, 0));
		assertEquals("", module.readMemory6cSync(false, BankType.User, 0, 2, null, "", notHex, 0));
		assertEquals("00112233", module.readMemory6cSync(false, BankType.User, 0, 2, null, "", null, 0));
		// The password that is not hex is refused the same way as the bad match, with an empty
		// result.
		assertEquals("", module.readMemory6cSync(false, BankType.User, 0, 2, null, "XYXYXYXY", null, 0));
		assertEquals("00112233", module.readMemory6cSync(false, BankType.User, 0, 2, null, "", null, 0));
	}

	@Test
	public void moduleTellsThePreviousActionAndStopsDuringAnInventory() throws Exception {
		final ModuleATX00S1 module = moduleAlone();
		// With true, the module starts a continuous inventory, and its events reach the list
		// through the reader passed to start.
		assertEquals(ResultCode.NoError, module.inventory(true));
		await("tag 3000" + E1);
		module.stopOperation();
		await("action Stop");
		assertEquals(ActionState.Stop, module.getAction());
		// After stopOperation, the module still reports the inventory as its previous action.
		assertEquals(ActionState.Inventory6cMulti, module.getPrevAction());

		mEvents.clear();
		assertEquals(ResultCode.NoError, module.inventory(true));
		await("tag 3000" + E1);
		Thread stop = new Thread(new Runnable() {
			@Override
			public void run() {
				// stop runs on another thread, and it must return within five seconds while the
				// inventory runs.
				module.stop();
			}
		});
		stop.setDaemon(true);
		stop.start();
		stop.join(5000);
		assertFalse(stop.isAlive());
	}

	@Test
	public void registerRepliesComingInPiecesAreReadWhole() throws Exception {
		PtyPair line = new PtyPair();
		line.route("/dev/ttyS5");
		// each frame comes as seven bytes, then the last one
		line.attach(new PtyPair.DeviceStandIn() {
			@Override
			public void serve(InputStream in, final OutputStream out) throws IOException {
				new ATX00S1Emulator().serve(in, new OutputStream() {
					@Override
					public void write(int b) throws IOException {
						out.write(b);
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						// Every frame except its last byte is sent and flushed, then comes a 50 ms
						// pause, so the protocol has to join reads before it decodes a reply.
						out.write(b, off, len - 1);
						out.flush();
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							throw new IOException(e);
						}
						out.write(b[off + len - 1]);
					}
				});
			}
		});
		DevSerialPort device = new DevSerialPort("/dev/ttyS5", 115200);
		try {
			assertTrue(device.connect());
			ProtocolATX00S1 protocol = new ProtocolATX00S1(device);
			// The protocol is initialized on the connected port before any register is read.
			protocol.init();
			assertEquals(0x01020300, protocol.readMacRegister(MacRegister.MAC_VER));
			// The power register holds 300, the power the reader reports by default.
			assertEquals(300, protocol.readMacRegister(MacRegister.HST_ANT_DESC_RFPOWER));
		} finally {
			device.disconnect();
			line.close();
		}
	}

	/** The module on the emulator's line without the reader, its events passed on by the reader */
	private ModuleATX00S1 moduleAlone() throws Exception {
		// The reader gives up the port first, so the bare module is the only one using /dev/ttyS1.
		mReader.disconnect();
		final DevSerialPort device = new DevSerialPort("/dev/ttyS1", 115200);
		assertTrue(device.connect());
		ModuleATX00S1 module = new ModuleATX00S1(device);
		// start is given the reader, and the module's events reach this test through the reader's
		// listener.
		module.start(mReader);
		module.init();
		// Events from connecting and initializing are cleared, so a test sees only what it starts.
		mEvents.clear();
		return module;
	}
}
