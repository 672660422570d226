/*
 * Drives the atid reader, obtained from RfidReaderFactory, against emulated UHF modules on a
 * pseudo-terminal routed to /dev/ttyS1. setUp writes a two-tag file named by rfid.tags.file.
 * tearDown resets the shared DeviceConfigManager to None and saves it, so the next test has to
 * probe again. The tests cover a configured 900MA module, auto-detection and saving of an ATX00S1
 * module with shared ownership and wake-up counting, and an unsupported configured module.
 */
package com.drabevex.android.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ellevio.emu.ATX00S1Emulator;
import com.ellevio.emu.Module900MAEmulator;
import com.ellevio.emu.PtyPair;
import com.ellevio.lib.dev.ATRfidManager;
import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.rfid.ATRfid900MAReader;
import com.ellevio.lib.dev.rfid.ATRfidATX00S1Reader;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.system.device.DeviceConfigManager;
import com.ellevio.lib.system.device.type.RfidModuleType;

import java.io.File;
import java.nio.file.Files;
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

/** The ATID driver through ATRfidManager, on either UHF module's emulator. */
@RunWith(RobolectricTestRunner.class)
public class ATID911NUHFReaderTest {

	/**
	 * E2 sorts before E1 because '3' comes before 'E', so sorted results read [E2, E1].
	 */
	private static final String E1 = "E20000000000000000000001", E2 = "300833B2DDD9014000000002";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The same singleton the driver reads, so setting its module type here decides which reader
	 * gets built.
	 */
	private final DeviceConfigManager mConfig = DeviceConfigManager.getInstance();
	private PtyPair mPty;

	@Before
	public void setUp() throws Exception {
		File tags = tmp.newFile();
		// E1's line carries extra data after a space, yet only its bare EPC is expected back.
		Files.write(tags.toPath(), Arrays.asList(E1 + " 00112233", E2));
		System.setProperty("rfid.tags.file", tags.getPath());
		mPty = new PtyPair();
		mPty.route("/dev/ttyS1");
	}

	@After
	public void tearDown() {
		mConfig.setRfidType(RfidModuleType.None);
		mConfig.save();
		mPty.close();
		System.clearProperty("rfid.tags.file");
	}

	/**
	 * Collects distinct EPCs until both tags are seen or 10 s pass, then stops the reader and
	 * sorts, so the result does not depend on read order. The list is synchronized because the
	 * listener may be called from a thread other than the test's.
	 */
	private List<String> readTags(Reader reader) throws Exception {
		final List<String> epcs = Collections.synchronizedList(new ArrayList<String>());
		assertTrue(reader.startReadingTags(new TagListener() {
			@Override
			public void onTagReadEvent(Tag tag) {
				if (!epcs.contains(tag.getEpc())) {
					epcs.add(tag.getEpc());
				}
			}

			@Override
			public void onReaderError(Exception ex) {
			}
		}));
		long deadline = System.currentTimeMillis() + 10000;
		// Polls every 10 ms. If fewer than two tags arrive in time, the shorter list makes the
		// caller's assertEquals fail.
		while (epcs.size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		reader.stopReadingTags();
		Collections.sort(epcs);
		return epcs;
	}

	@Test
	public void readsTagsWithoutThePcWordOnTheConfiguredModule() throws Exception {
		// Config names the 900MA, so the factory should build that reader without probing.
		mPty.attach(new Module900MAEmulator());
		mConfig.setRfidType(RfidModuleType.I900MA);
		Reader reader = RfidReaderFactory.getInstance("atid");
		reader.initialize();
		assertTrue(reader.getNativeReaderManager() instanceof ATRfid900MAReader);
		// The expected values are the file's EPCs exactly, so any PC word prefix would fail the
		// comparison.
		assertEquals(Arrays.asList(E2, E1), readTags(reader));
		reader.destroy();
	}

	@Test
	public void managerFindsAndSavesTheModuleThenSharesAndCountsIt() throws Exception {
		// The config is None after tearDown, so the manager has to probe and then record ATX00S_1.
		mPty.attach(new ATX00S1Emulator());
		Reader reader = RfidReaderFactory.getInstance("atid");
		reader.initialize();
		ATRfidReader found = (ATRfidReader) reader.getNativeReaderManager();
		assertTrue(found instanceof ATRfidATX00S1Reader);
		assertEquals(RfidModuleType.ATX00S_1, mConfig.getRfidType());
		assertEquals(Arrays.asList(E2, E1), readTags(reader));

		// a second holder shares the reader; it lives until both have let go
		assertSame(found, ATRfidManager.getInstance());
		// One release out of two holders must leave the reader connected.
		ATRfidManager.onDestroy();
		assertEquals(ConnectionState.Connected, found.getState());

		// the module sleeps only when the last wake-up is released
		ATRfidManager.wakeUp();
		ATRfidManager.wakeUp();
		// Two wake-ups then one sleep keep the module connected; only the second sleep disconnects
		// it.
		ATRfidManager.sleep();
		assertEquals(ConnectionState.Connected, found.getState());
		ATRfidManager.sleep();
		assertEquals(ConnectionState.Disconnected, found.getState());

		reader.destroy();
	}

	@Test
	public void anUnsupportedModuleGivesNoReader() throws Exception {
		// AT6EM_1 is a listed type, but no reader is expected for it.
		mConfig.setRfidType(RfidModuleType.AT6EM_1);
		assertNull(ATRfidManager.getInstance());
	}
}
