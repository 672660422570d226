/*
 * Tests drive an ATRfid900MAReader over a pseudo-terminal routed to /dev/ttyS1, with a
 * Module900MAEmulator or a wrapper around one as the device, and two tags listed in a temporary
 * file named by the rfid.tags.file property. The listener turns each reader callback into a string
 * on a blocking queue, and await drains that queue until a given string arrives or five seconds
 * pass. setUp routes the line but attaches nothing, so each test attaches its own device before
 * connecting, through start or directly. After each memory access, idle waits for Stop and clears
 * the queue, so the next await sees only the next access's events.
 */
package com.ellevio.lib.dev.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellevio.emu.Module900MAEmulator;
import com.ellevio.emu.PtyPair;
import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.event.RfidReaderEventListener;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.LockParam;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.dev.rfid.type.FreqRegionType;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.ResultCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The 900MA reader on the module emulator, with two tags in its field.
 */
@RunWith(RobolectricTestRunner.class)
public class ATRfid900MAReaderTest {

	/**
	 * The two EPCs differ only in their last digit, so a match on one never selects the other.
	 */
	private static final String EPC1 = "E2801160600002040000A1B1";
	private static final String EPC2 = "E2801160600002040000A1B2";

	private PtyPair mPty;
	private File mTags;
	private ATRfid900MAReader mReader;
	/**
	 * Callbacks add here from the reader's side, and await takes from here; a blocking queue lets
	 * await wait with a timeout instead of spinning.
	 */
	private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		mTags = File.createTempFile("tags", ".txt");
		// Each line is an EPC and then its user memory in hex: two words, 0000 0000 for the first
		// tag and 1111 2222 for the second.
		Files.write(mTags.toPath(), (EPC1 + " 00000000\n" + EPC2 + " 11112222\n").getBytes());
		System.setProperty("rfid.tags.file", mTags.getPath());
		mPty = new PtyPair();
		// The line must be routed before the reader is built and connected, because the reader
		// talks to /dev/ttyS1.
		mPty.route("/dev/ttyS1");
		mReader = new ATRfid900MAReader();
		mReader.setEventListener(new RfidReaderEventListener() {
			@Override
			public void onReaderStateChanged(ATRfidReader r, ConnectionState state) {
				mEvents.add("state " + state);
			}

			@Override
			public void onReaderReadTag(ATRfidReader r, String tag, float rssi, float phase) {
				// A float joined to a string keeps its decimal part, so an RSSI of -450 tenths
				// shows as -450.0.
				mEvents.add("tag " + tag + " " + rssi);
			}

			@Override
			public void onReaderResult(ATRfidReader r, ResultCode code, ActionState action, String epc, String data,
					float rssi, float phase) {
				// An access with no data shows as the word null, and the memory tests expect that
				// for writes and failed reads.
				mEvents.add("result " + code + " " + action + " " + data);
			}

			@Override
			public void onReaderActionChanged(ATRfidReader r, ActionState action) {
				mEvents.add("action " + action);
			}
		});
	}

	@After
	public void tearDown() {
		// The reader is destroyed before its line is closed, and the version property is cleared
		// so that rail firmware from one test does not reach the next.
		mReader.destroy();
		mPty.close();
		System.clearProperty("rfid.tags.file");
		System.clearProperty(Module900MAEmulator.VERSION_PROPERTY);
		mTags.delete();
	}

	@Test
	public void checkNeedsABootedModuleThenConnectReadsItsVersion() throws Exception {
		// nothing on the line: no boot within 3 s, no version
		assertFalse(mReader.check());
		assertEquals(ConnectionState.Disconnected, mReader.getState());

		// From here a module answers on the line, so the same check that failed above now
		// succeeds.
		mPty.attach(new Module900MAEmulator());
		assertTrue(mReader.check());
		connect();
		assertEquals("1.0.0", mReader.getFirmwareVersion());
	}

	@Test
	public void inventoryReportsTagsWithRssiUntilStopped() throws Exception {
		start();
		// With nothing running, stop answers Busy instead of NoError.
		assertEquals(ResultCode.Busy, mReader.stop());
		// Firmware 1.0.0 has no rail reads; the rail test switches the emulator's version to get
		// them.
		assertEquals(ResultCode.NotSupported, mReader.readEpcRailTag());
		assertEquals(ResultCode.NoError, mReader.inventory6cTag());
		assertEquals(ActionState.Inventory6cMulti, mReader.getAction());
		// A second read cannot start while the inventory owns the module.
		assertEquals(ResultCode.Busy, mReader.readEpc6cTag());
		// the PC word comes first; RSSI -45 and -47 dBm, in tenths
		await("tag 3000" + EPC1 + " -450.0");
		await("tag 3000" + EPC2 + " -470.0");
		// The first tag shows up again, so the inventory keeps cycling until it is stopped.
		await("tag 3000" + EPC1 + " -450.0");
		assertEquals(ResultCode.NoError, mReader.stop());
		await("action Stop");
		assertEquals(ActionState.Stop, mReader.getAction());

		// after the factory settings come back, inventory is still continuous
		assertEquals(ResultCode.NoError, mReader.defaultProperties());
		assertEquals(ResultCode.NoError, mReader.inventory6cTag());
		// await skips any events before its match, so these two lines only need two reports of the
		// second tag, with other reports in between.
		await("tag 3000" + EPC2 + " -470.0");
		await("tag 3000" + EPC2 + " -470.0");
		assertEquals(ResultCode.NoError, mReader.stop());
		await("action Stop");

		// a single read stops by itself after the first tag
		assertEquals(ResultCode.NoError, mReader.readEpc6cTag());
		// Comparing the whole list shows that exactly one tag report comes between the start and
		// the stop.
		assertEquals(Arrays.asList("action Inventory6cSingle", "tag 3000" + EPC1 + " -450.0", "action Stop"),
				await("action Stop"));
		assertEquals(ActionState.Stop, mReader.getAction());
	}

	@Test
	public void railFirmwareReadsRailTagsButDoesNotLock() throws Exception {
		// The property is set before start builds the emulator, so the module reports rail
		// firmware R2.0.
		System.setProperty(Module900MAEmulator.VERSION_PROPERTY, "R2.0");
		start();
		// the first tag ends the read
		assertEquals(ResultCode.NoError, mReader.readEpcRailTag());
		// Rail reads report an RSSI of 0.
		assertEquals(Arrays.asList("action InventoryRailMulti", "tag 3000" + EPC1 + " 0.0", "action Stop"),
				await("action Stop"));
		// Rail firmware refuses the lock outright instead of starting it.
		assertEquals(ResultCode.NotSupported, mReader.lock6c(new LockParam(0x002, 0x002), "0", null));
	}

	@Test
	public void memoryWritesChangeLaterReadsOfTheMatchedTag() throws Exception {
		start();
		EpcMatchParam second = new EpcMatchParam(0, EPC2);
		// Word 1 of the second tag's user memory goes from 2222 to CAFE, so reading words 0 and 1
		// afterwards gives 1111CAFE.
		assertEquals(ResultCode.NoError, mReader.writeMemory6c(BankType.User, 1, "CAFE", "0", second));
		await("result NoError WriteMemory6c null");
		idle();
		assertEquals(ResultCode.NoError, mReader.readMemory6c(BankType.User, 0, 2, "0", second));
		await("result NoError ReadMemory6c 1111CAFE");
		idle();
		// With no match, the first tag answers, and a word count of 0 returns both of its user
		// words.
		assertEquals(ResultCode.NoError, mReader.readMemory6c(BankType.User, 0, 0, "0", null));
		await("result NoError ReadMemory6c 00000000");
		idle();
		// PC and EPC: words 1 to 7 of the EPC bank
		assertEquals(ResultCode.NoError, mReader.readMemory6c(BankType.EPC, 1, 7, "0", second));
		await("result NoError ReadMemory6c 3000" + EPC2);
		idle();
		// Words 1 and 2 of two-word user memory run past the end, so the module reports
		// MemoryOverrun with no data.
		assertEquals(ResultCode.NoError, mReader.readMemory6c(BankType.User, 1, 2, "0", null));
		await("result MemoryOverrun ReadMemory6c null");
		idle();
		// No EPC equals 3000, so no tag matches and the access ends in Timeout.
		assertEquals(ResultCode.NoError, mReader.readMemory6c(BankType.User, 0, 1, "0", new EpcMatchParam(0, "3000")));
		await("result Timeout ReadMemory6c null");
		idle();
	}

	@Test
	public void lockedMemoryNeedsTheAccessPassword() throws Exception {
		start();
		EpcMatchParam first = new EpcMatchParam(0, EPC1);
		// access password into reserved words 2-3, then a write lock on user memory
		assertEquals(ResultCode.NoError, mReader.writeMemory6c(BankType.Reserved, 2, "12345678", "0", first));
		await("result NoError WriteMemory6c null");
		idle();
		assertEquals(ResultCode.NoError, mReader.lock6c(new LockParam(0x002, 0x002), "12345678", first));
		await("result NoError Lock null");
		idle();
		// With the write lock set, the zero password is refused with MemoryLocked, but the same
		// write with the access password then succeeds.
		assertEquals(ResultCode.NoError, mReader.writeMemory6c(BankType.User, 0, "BEEF", "0", first));
		await("result MemoryLocked WriteMemory6c null");
		idle();
		assertEquals(ResultCode.NoError, mReader.writeMemory6c(BankType.User, 0, "BEEF", "12345678", first));
		await("result NoError WriteMemory6c null");
		idle();
		// This module refuses kill outright.
		assertEquals(ResultCode.NotSupported, mReader.kill6c("12345678", first));
	}

	@Test
	public void propertiesAreWrittenReadBackAndDefaulted() throws Exception {
		start();
		// 300 is the power before any change; defaultProperties later brings it back.
		assertEquals(300, mReader.getPower());
		mReader.setPower(270);
		assertEquals(270, mReader.getPower());

		assertTrue(mReader.setGlobalBand(GlobalBandType.Europe));
		assertEquals(GlobalBandType.Europe, mReader.getGlobalBand());
		assertEquals(FreqRegionType.Normal, mReader.getFreqRegionType());
		// the Asian bands share one module region
		mReader.setGlobalBand(GlobalBandType.Thailand);
		assertEquals(GlobalBandType.Singapore, mReader.getGlobalBand());
		mReader.setGlobalBand(GlobalBandType.Japan1W);
		assertEquals(FreqRegionType.Japan, mReader.getFreqRegionType());
		// Peru is refused with an exception, and the band stays at the last one set.
		try {
			mReader.setGlobalBand(GlobalBandType.Peru);
			fail();
		} catch (ATRfidReaderException e) {
			assertEquals(GlobalBandType.Japan1W, mReader.getGlobalBand());
		}

		mReader.setInventorySession(InventorySession.S2);
		assertEquals(InventorySession.S2, mReader.getInventorySession());
		// inventory and dwell time are one setting
		mReader.setInventoryTime(300);
		assertEquals(300, mReader.getDWellTime());
		mReader.setIdleTime(5000);
		assertEquals(5000, mReader.getIdleTime());
		mReader.setLbtChannel(new boolean[] { true, false, true });
		// Three channels were set, and asking for four fills the extra slot with false.
		assertArrayEquals(new boolean[] { true, false, true, false }, mReader.getLbtChannel(4));

		// Even after a save, defaultProperties returns the factory values (power 300, Korea, S1)
		// instead of the saved ones.
		assertEquals(ResultCode.NoError, mReader.saveProperties());
		assertEquals(ResultCode.NoError, mReader.defaultProperties());
		assertEquals(300, mReader.getPower());
		assertEquals(GlobalBandType.Korea, mReader.getGlobalBand());
		assertEquals(InventorySession.S1, mReader.getInventorySession());
	}

	@Test
	public void shortPacketsAreDroppedAndDisconnectEndsAWaitingRequest() throws Exception {
		// Once set, the wrapper drops everything the emulator writes, so requests get no answer.
		final AtomicBoolean mute = new AtomicBoolean();
		// a bare '>' line before each of the module's answers, and none once muted
		mPty.attach(new PtyPair.DeviceStandIn() {
			@Override
			public void serve(InputStream in, final OutputStream out) throws IOException {
				new Module900MAEmulator().serve(in, new OutputStream() {
					@Override
					public void write(int b) throws IOException {
						// Single bytes go through the array write as well, so every write is
						// prefixed.
						write(new byte[] { (byte) b }, 0, 1);
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						if (!mute.get()) {
							// The bare line before each answer must be dropped by the reader; the
							// version read below shows the answers still come through.
							out.write(">\r\n".getBytes());
							out.write(b, off, len);
						}
					}

					@Override
					public void flush() throws IOException {
						out.flush();
					}
				});
			}
		});
		connect();
		assertEquals("1.0.0", mReader.getFirmwareVersion());

		mute.set(true);
		Thread request = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Without an answer, this call waits until something ends it.
					mReader.getPower();
				} catch (ATRfidReaderException e) {
					// no answer
				}
			}
		});
		request.setDaemon(true);
		request.start();
		// The pause gives the request time to be sent and to start waiting before the disconnect.
		Thread.sleep(300);
		mReader.disconnect();
		request.join(2000);
		// The request thread has ended within two seconds, so disconnect ends a waiting request.
		assertFalse(request.isAlive());
	}

	private void start() throws Exception {
		mPty.attach(new Module900MAEmulator());
		connect();
	}

	private void connect() throws Exception {
		// Events from before are cleared, so a Connected event from an earlier connection cannot
		// satisfy await.
		mEvents.clear();
		assertTrue(mReader.connect());
		await("state Connected");
	}

	/** Waits for the reader to come back to Stop after an access */
	private void idle() throws Exception {
		await("action Stop");
		mEvents.clear();
	}

	/** The events up to the given one */
	private List<String> await(String event) throws InterruptedException {
		List<String> seen = new ArrayList<String>();
		// One deadline covers all polls; once it has passed, poll gets zero or less, returns null
		// at once, and the loop ends in the error.
		long deadline = System.currentTimeMillis() + 5000;
		String next;
		while ((next = mEvents.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			seen.add(next);
			if (next.equals(event)) {
				return seen;
			}
		}
		throw new AssertionError("no " + event + " in " + seen);
	}
}
