/*
 * Exercises each vendor driver end to end, with the tags that the native managers report listed in
 * the file named by the rfid.tags.file property: one tag id per line, optionally followed by user
 * data after a space or comma. readEach and userData turn what a driver delivers into
 * tag-id-to-user-data maps, which are compared with maps built by map. eventsOfReplacedWorker
 * checks that stopping and restarting ends the old reading thread. Settings are JVM-wide system
 * properties, so clearSettings removes them after each test, and one test's tag file or pairing
 * does not carry into the next.
 */
package com.drabevex.android.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.handheld.UHF.UhfManager;
import com.handheld.uhfr.UHFRManager;
import com.pda.uhfm.FreRegion;
import com.pda.uhfm.UHFManager;
import com.rfid.api.ADReaderInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The vendor-SDK drivers, on tags given through the stand-ins' files. */
@RunWith(RobolectricTestRunner.class)
public class VendorReadersTest {

	/**
	 * Two 24-character EPCs used as tag ids in the UHF tests.
	 */
	private static final String E1 = "E20000000000000000000001", E2 = "E20000000000000000000002";
	/**
	 * User-data lines of 32 hex characters; tests expect prefixes of them, such as the first 16
	 * characters for an 8-byte read.
	 */
	private static final String M1 = "00112233445566778899AABBCCDDEEFF", M2 = "FFEEDDCCBBAA99887766554433221100";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearSettings() {
		System.clearProperty("rfid.tags.file");
		System.clearProperty("andea.paired");
	}

	/**
	 * Writes the lines into a fresh file that the rule deletes after the test, and points the
	 * property at its path.
	 */
	private void setFile(String property, String... lines) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		System.setProperty(property, file.getPath());
	}

	/**
	 * Pairs up ids and values, so map(E1, null) expects E1 to be read with no user data; an odd
	 * count throws ArrayIndexOutOfBoundsException on the last pair.
	 */
	private static Map<String, String> map(String... idsAndData) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < idsAndData.length; i += 2) {
			map.put(idsAndData[i], idsAndData[i + 1]);
		}
		return map;
	}

	/**
	 * Keyed by EPC, so a tag listed twice keeps the user data of its last entry.
	 */
	private static Map<String, String> userData(List<Tag> tags) {
		Map<String, String> map = new HashMap<>();
		for (Tag tag : tags) {
			map.put(tag.getEpc(), tag.getUserData());
		}
		return map;
	}

	/** Reads until each id has been delivered (at most 5 s), then stops; gives id to user data. */
	private static Map<String, String> readEach(Reader reader, boolean withUserData, int length, String... ids)
			throws Exception {
		// Synchronized because the listener runs on the driver's worker thread while this thread
		// polls the keys.
		final Map<String, String> seen = Collections.synchronizedMap(new HashMap<String, String>());
		TagListener listener = new TagListener() {
			@Override
			public void onTagReadEvent(Tag tag) {
				seen.put(tag.getEpc(), tag.getUserData());
			}

			@Override
			public void onReaderError(Exception ex) {
				// Stored under the key error, so any reader error makes the result differ from the
				// expected map and fails the comparison.
				seen.put("error", ex.toString());
			}
		};
		// withUserData picks the three-argument start, which passes length on as the user-data
		// amount; either start must return true.
		assertTrue(withUserData ? reader.startReadingTags(listener, true, length) : reader.startReadingTags(listener));
		for (int i = 0; i < 500 && !seen.keySet().containsAll(Arrays.asList(ids)); i++) {
			Thread.sleep(10);
		}
		reader.stopReadingTags();
		// Gives a worker that outlives stopReadingTags time to finish its last event before the
		// map is copied.
		Thread.sleep(100);
		return new HashMap<>(seen);
	}

	/** Stops and restarts reading while the first worker is held in its first tag event; gives that listener's events. */
	private static int eventsOfReplacedWorker(Reader reader) throws Exception {
		// restarted holds the first listener inside its first event until the second start has
		// returned.
		final CountDownLatch restarted = new CountDownLatch(1);
		final AtomicInteger events = new AtomicInteger();
		assertTrue(reader.startReadingTags(new TagListener() {
			@Override
			public void onTagReadEvent(Tag tag) {
				events.incrementAndGet();
				while (restarted.getCount() > 0) {
					try {
						restarted.await();
					} catch (InterruptedException e) {
						// the restart may interrupt this worker; it stays held until the restart returns
					}
				}
			}

			@Override
			public void onReaderError(Exception ex) {
			}
		}));
		// Up to 500 polls of 10 ms wait for the first event, so the stop below happens while that
		// worker is held.
		for (int i = 0; i < 500 && events.get() == 0; i++) {
			Thread.sleep(10);
		}
		reader.stopReadingTags();
		assertTrue(reader.startReadingTags(new TagListener() {
			@Override
			public void onTagReadEvent(Tag tag) {
			}

			@Override
			public void onReaderError(Exception ex) {
			}
		}));
		// Released only now, so the old worker resumes after the new one has started; a count
		// above 1 then means it kept delivering.
		restarted.countDown();
		// A 300 ms window in which a surviving old worker would add further events.
		Thread.sleep(300);
		reader.stopReadingTags();
		Thread.sleep(100);
		return events.get();
	}

	@Test
	public void factoryGivesTheDriverForEachCodeIgnoringCase() {
		// Each row is a code and the driver class expected for it, and the code serves as the
		// assertion message so a failure names it. Codes match in any case, as
		// LightPioneer-LP006-Std-External shows; that code gives the standard driver, while
		// lightpioneer-lp006-INPINJ gives the external one.
		String[][] drivers = {
				{ "andea", "AndeaReader" }, { "ATID", "ATID911NUHFReader" },
				{ "lightpioneer-lp006-std", "LightPionnerLP006UHFReader" },
				{ "LightPioneer-LP006-Std-External", "LightPionnerLP006UHFReader" },
				{ "lightpioneer-lp006-thingmagic", "LightPionnerThingMagicUHFReader" },
				{ "LightPionnerLP006ExternalUHF", "LightPioneerLP006ExternalUHFReader" },
				{ "lightpioneer-lp006-INPINJ", "LightPioneerLP006ExternalUHFReader" } };
		for (String[] driver : drivers) {
			assertEquals(driver[0], driver[1], RfidReaderFactory.getInstance(driver[0]).getClass().getSimpleName());
		}
		// Unknown codes and null both give null rather than throwing.
		assertNull(RfidReaderFactory.getInstance("zebra"));
		assertNull(RfidReaderFactory.getInstance(null));
	}

	@Test
	public void andeaReadsHfTagsThroughAPairedPanDevice() throws Exception {
		String u1 = "E004010000000001", u2 = "E004010000000002", u3 = "E004010000000003";
		// Two 96-character user-data lines; the third tag has only four characters of data.
		String m1 = "0123456789ABCDEF".repeat(6), m2 = "FEDCBA9876543210".repeat(6);
		setFile("rfid.tags.file", u1 + " " + m1, u2 + "," + m2, u3 + " 0123");
		AndeaReader reader = new AndeaReader();
		System.setProperty("andea.paired", "Headset");
		// The paired list names only Headset, so starting must fail; once RPAN-0042 is added,
		// reading succeeds.
		assertFalse(reader.startReadingTags(null));

		System.setProperty("andea.paired", "Headset,RPAN-0042");
		assertEquals(map(u1, null, u2, null, u3, null), readEach(reader, false, 0, u1, u2, u3));
		// With user data and length 0, the expected data is the first 80 characters of each
		// 96-character line, and u3, with four characters, is expected to have none.
		assertEquals(map(u1, m1.substring(0, 80), u2, m2.substring(0, 80), u3, null),
				readEach(reader, true, 0, u1, u2, u3));

		// the link drops while reading: the worker ends and tells the listener once
		final List<Exception> errors = Collections.synchronizedList(new ArrayList<Exception>());
		// Closing the native reader from inside a tag event cuts the link while the worker is
		// running.
		assertTrue(reader.startReadingTags(new TagListener() {
			@Override
			public void onTagReadEvent(Tag tag) {
				((ADReaderInterface) reader.getNativeReaderManager()).RDR_Close();
			}

			@Override
			public void onReaderError(Exception ex) {
				errors.add(ex);
			}
		}));
		for (int i = 0; i < 500 && errors.isEmpty(); i++) {
			Thread.sleep(10);
		}
		// Waiting 100 ms more after the first error gives a second report time to arrive, so a
		// count of 1 shows the listener is told only once.
		Thread.sleep(100);
		assertEquals(1, errors.size());
		reader.destroy();
	}

	@Test
	public void aRestartEndsTheWorkerItReplaces() throws Exception {
		setFile("rfid.tags.file", E1, E2);
		System.setProperty("andea.paired", "RPAN-0042");
		AndeaReader andea = new AndeaReader();
		// Each driver runs the same restart check on the two-tag file and must show exactly the
		// one event of its held first worker.
		assertEquals(1, eventsOfReplacedWorker(andea));
		andea.destroy();

		LightPioneerLP006ExternalUHFReader external = new LightPioneerLP006ExternalUHFReader();
		// The external driver needs a Context, taken from the Robolectric application.
		external.initialize(RuntimeEnvironment.getApplication());
		assertEquals(1, eventsOfReplacedWorker(external));
		external.destroy();

		LightPionnerLP006UHFReader standard = new LightPionnerLP006UHFReader();
		standard.initialize();
		assertEquals(1, eventsOfReplacedWorker(standard));
		standard.destroy();

		LightPionnerThingMagicUHFReader thingMagic = new LightPionnerThingMagicUHFReader();
		thingMagic.initialize();
		assertEquals(1, eventsOfReplacedWorker(thingMagic));
		thingMagic.destroy();
	}

	@Test
	public void lp006StandardReadsListsWritesAndClampsPower() throws Exception {
		setFile("rfid.tags.file", E1 + " " + M1, E2 + "," + M2);
		LightPionnerLP006UHFReader reader = new LightPionnerLP006UHFReader();
		reader.initialize();
		UhfManager manager = (UhfManager) reader.getNativeReaderManager();
		// After initialize the power is 26, the same value a request of 40 is later clamped to.
		assertEquals(26, manager.getOutputPower());
		assertEquals(UhfManager.WorkArea_China1, manager.getWorkArea());

		assertEquals(map(E1, null, E2, null), readEach(reader, false, 0, E1, E2));
		// listTags(true, 8) reads 8 bytes, so each expected value is the first 16 hex characters
		// of its line.
		assertEquals(map(E1, M1.substring(0, 16), E2, M2.substring(0, 16)), userData(reader.listTags(true, 8)));
		assertTrue(reader.writeUserDataForEpc(E2, "CAFEBABE01020304"));
		// Reading 8 bytes from offset 0 gives back the 16 characters just written.
		assertEquals("CAFEBABE01020304", reader.readUserData(E2, 0, 8));

		// Pairs of requested and expected power: 40 is lowered to 26, 3 is raised to 16 and 20 is
		// kept, so this driver holds power within 16 to 26.
		int[][] powers = {{40, 26}, {3, 16}, {20, 20}};
		for (int[] power : powers) {
			reader.setPower(power[0]);
			assertEquals(power[1], manager.getOutputPower());
		}
		reader.destroy();
	}

	@Test
	public void thingMagicReadsWithAndWithoutUserDataAndClampsPower() throws Exception {
		setFile("rfid.tags.file", E1 + " " + M1, E2 + "," + M2);
		LightPionnerThingMagicUHFReader reader = new LightPionnerThingMagicUHFReader();
		reader.initialize();
		UHFManager manager = (UHFManager) reader.getNativeReaderManager();
		// initialize leaves the read power at 30 and the region at Australia.
		assertEquals(30, manager.getReadPower());
		assertEquals(FreRegion.TMR_REGION_Australia, manager.getFreBand());

		assertEquals(map(E1, null, E2, null), readEach(reader, false, 0, E1, E2));
		assertEquals(map(E1, M1.substring(0, 16), E2, M2.substring(0, 16)), readEach(reader, true, 8, E1, E2));
		// Offset 4 and length 6 count bytes, so they skip 8 hex characters and take 12, which
		// makes the expected value M2 from character 8 to 20.
		assertEquals(M2.substring(8, 20), reader.readUserData(E2, 4, 6));

		// Here the range is 0 to 30: 45 becomes 30, -5 becomes 0 and 12 is kept.
		int[][] powers = {{45, 30}, {-5, 0}, {12, 12}};
		for (int[] power : powers) {
			reader.setPower(power[0]);
			assertEquals(power[1], manager.getReadPower());
		}
		reader.destroy();

		// With no tag file set, initialize must throw ReaderException rather than return.
		System.clearProperty("rfid.tags.file");
		try {
			new LightPionnerThingMagicUHFReader().initialize();
			fail("no module answered, yet initialize returned");
		} catch (ReaderException expected) {
		}
	}

	@Test
	public void lp006ExternalNeedsAContextThenReadsListsWritesAndClampsPower() throws Exception {
		setFile("rfid.tags.file", E1 + " " + M1, E2 + "," + M2);
		LightPioneerLP006ExternalUHFReader reader = new LightPioneerLP006ExternalUHFReader();
		// The no-argument initialize must refuse with ReaderException, since this driver needs a
		// Context.
		try {
			reader.initialize();
			fail("initialize without a Context returned");
		} catch (ReaderException expected) {
		}
		reader.initialize(RuntimeEnvironment.getApplication());

		assertEquals(map(E1, null, E2, null), readEach(reader, false, 0, E1, E2));
		assertEquals(map(E1, M1.substring(0, 16), E2, M2.substring(0, 16)), userData(reader.listTags(true, 8)));
		assertTrue(reader.writeUserDataForEpc(E1, "CAFEBABE01020304"));
		// Offset 4 and length 4, in bytes, pick the last 8 characters of what was written.
		assertEquals("01020304", reader.readUserData(E1, 4, 4));

		UHFRManager manager = (UHFRManager) reader.getNativeReaderManager();
		// The range here is 5 to 30, and both entries of getPower must carry the clamped value, so
		// 2 gives 5 in each.
		int[][] powers = {{40, 30}, {2, 5}, {17, 17}};
		for (int[] power : powers) {
			reader.setPower(power[0]);
			assertEquals(List.of(power[1], power[1]), List.of(manager.getPower()[0], manager.getPower()[1]));
		}
		reader.destroy();
	}
}
