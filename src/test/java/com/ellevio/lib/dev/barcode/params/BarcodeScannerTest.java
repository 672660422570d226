/*
 * Exercises ATScanManager, ATScanner, ModuleSE955 and ATScanSE4710Parameter against an emulated
 * SSI engine attached to a pseudo-terminal pair, or through the software decoder when mSWDecoder
 * is set. setUp writes a two-line barcode file, so successive decodes yield 12345678, then
 * BIN-0042, then a no-read. The listener turns every callback into a string in mEvents.
 * awaitEvents runs the main looper until enough events have come. tearDown finishes the manager
 * and clears the static flag so no test sees another's state.
 */
package com.ellevio.lib.dev.barcode.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ellevio.emu.PtyPair;
import com.ellevio.emu.SsiScanner;
import com.ellevio.lib.dev.ATScanManager;
import com.ellevio.lib.dev.ATScanner;
import com.ellevio.lib.dev.barcode.ModuleSE955;
import com.ellevio.lib.dev.barcode.motorola.param.SSIParamName;
import com.ellevio.lib.dev.barcode.motorola.param.SSIParamValue;
import com.ellevio.lib.dev.barcode.motorola.param.SSIParamValueList;
import com.ellevio.lib.dev.barcode.motorola.type.SSIBeepVolumeType;
import com.ellevio.lib.dev.barcode.motorola.type.SSIScanAngleType;
import com.ellevio.lib.dev.barcode.motorola.type.SSITriggerMode;
import com.ellevio.lib.dev.barcode.type.BarcodeType;
import com.ellevio.lib.dev.barcode.type.EventType;
import com.ellevio.lib.dev.event.BarcodeEventListener;
import com.ellevio.lib.system.device.DeviceConfigManager;
import com.ellevio.lib.system.device.type.BarcodeModuleType;

import java.io.File;
import java.io.IOException;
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
import org.robolectric.RuntimeEnvironment;

/**
 * ATScanManager, SE955 and SE4710 on an SSI engine emulator (or the Zebra decoder
 * stand-in), scanning the barcodes 12345678 and BIN-0042.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Created and routed for each test; tests that leave it without an attached engine get no
	 * answer.
	 */
	private PtyPair mPty;
	/**
	 * Shared singleton, so the module type stored by one test stays visible unless setUp resets
	 * it.
	 */
	private final DeviceConfigManager mConfig = DeviceConfigManager.getInstance();
	/**
	 * Synchronized because awaitEvents reads the list on the test thread while callbacks may be
	 * delivered on another.
	 */
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
	private final BarcodeEventListener mListener = new BarcodeEventListener() {
		@Override
		public void onDecodeEvent(BarcodeType type, String data) {
			// A decode is recorded as type, space, data, so an empty no-read gives "NoRead " with
			// a trailing space.
			mEvents.add(type + " " + data);
		}

		@Override
		public void onStateChanged(EventType type) {
			mEvents.add(type.toString());
		}
	};

	@Before
	public void setUp() throws IOException {
		File barcodes = mFolder.newFile("barcodes.txt");
		// Two barcodes per session: the third decode finds none left.
		Files.write(barcodes.toPath(), Arrays.asList("12345678", "BIN-0042"));
		System.setProperty("scanner.barcodes.file", barcodes.getPath());
		// the type a probe saved earlier may be loaded from the config file
		mConfig.setBarcodeType(BarcodeModuleType.None);
		mPty = new PtyPair();
		// Routes /dev/ttySAC1 to the pair; nothing answers until a test attaches an emulator.
		mPty.route("/dev/ttySAC1");
	}

	@After
	public void tearDown() {
		ATScanManager.finish();
		// The flag is static, so a test that turns it on would otherwise switch every later test
		// to software decoding.
		ATScanManager.mSWDecoder = false;
		// Closed after the manager has finished, so the scanner is done with the pair before it
		// goes.
		mPty.close();
		System.clearProperty("scanner.barcodes.file");
	}

	@Test
	public void managerBuildsTheConfiguredScannerAndCountsWakeUps() throws IOException {
		// The type is set explicitly, so getInstance builds that scanner instead of probing.
		mPty.attach(new SsiScanner(SsiScanner.SE955));
		mConfig.setBarcodeType(BarcodeModuleType.AT1D955M_1);
		ATScanner scanner = ATScanManager.getInstance();
		assertNotNull(scanner);
		assertSame(scanner, ATScanManager.getInstance());
		// Each getInstance call counts one reference, so two calls give 2.
		assertEquals(2, ATScanManager.getRefCount());
		scanner.setEventListener(mListener);

		// a sleeping engine would lose the START_DECODE: only the last sleep may reach it
		ATScanManager.wakeUp();
		ATScanManager.wakeUp();
		ATScanManager.sleep();
		assertTrue(scanner.startDecode());
		// Two events: DeviceConnect and the first barcode.
		awaitEvents(2);
		ATScanManager.sleep();
		ATScanManager.wakeUp();
		scanner.startDecode();
		awaitEvents(3);
		ATScanManager.sleep();
		assertFalse(scanner.isDecoding());

		ATScanManager.onDestroy();
		// The first onDestroy only drops the count from 2 to 1; the second drops it to 0 and
		// produces the disconnect and power-down events, five in all.
		assertEquals(1, ATScanManager.getRefCount());
		ATScanManager.onDestroy();
		awaitEvents(5);
		assertEquals(Arrays.asList("DeviceConnect", "Code128 12345678", "Code128 BIN-0042", "DeviceDisconnect",
				"SystemPowerDown"), mEvents);
	}

	@Test
	public void managerProbesTheModulesAndKeepsTheOneFound() throws IOException {
		mPty.attach(new SsiScanner(SsiScanner.SE955));
		ATScanner scanner = ATScanManager.getInstance();
		assertNotNull(scanner);
		// With the type reset to None, getInstance probes, and the type of the module that
		// answered is saved in the config.
		assertEquals(BarcodeModuleType.AT1D955M_1, mConfig.getBarcodeType());
		scanner.setEventListener(mListener);
		scanner.startDecode();
		awaitEvents(2);
		assertEquals(Arrays.asList("DeviceConnect", "Code128 12345678"), mEvents);
	}

	@Test
	public void managerHasNoScannerWhenNoModuleAnswers() {
		assertNull(ATScanManager.getInstance());
		assertEquals(BarcodeModuleType.None, mConfig.getBarcodeType());
		// Asking for a specific type still gives null when no engine answers, and nothing is
		// counted.
		assertNull(ATScanManager.getInstance(BarcodeModuleType.AT2D5X80I_1));
		assertEquals(0, ATScanManager.getRefCount());
	}

	@Test
	public void se955DecodesAndReportsANoRead() throws Exception {
		mPty.attach(new SsiScanner(SsiScanner.SE955));
		ATScanner scanner = new ATScanner(BarcodeModuleType.AT1D955M_1);
		scanner.setEventListener(mListener);
		assertTrue(scanner.connect());
		scanner.startDecode();
		awaitEvents(2);
		scanner.startDecode();
		// The second decode yields BIN-0042, the last line in the file.
		awaitEvents(3);
		// nothing left to scan: the session ends when the key is let go
		scanner.startDecode();
		assertTrue(scanner.isDecoding());
		// The no-read arrives only after stopDecode, once the session has ended.
		scanner.stopDecode();
		awaitEvents(4);
		assertEquals(Arrays.asList("DeviceConnect", "Code128 12345678", "Code128 BIN-0042", "NoRead "), mEvents);
		scanner.destroy();
	}

	@Test
	public void se955KeepsParametersUntilDefaults() throws IOException {
		mPty.attach(new SsiScanner(SsiScanner.SE955));
		// Drives the module directly, without ATScanner, to check the parameter exchange.
		ModuleSE955 module = new ModuleSE955(new ATScanSE955Parameter(mListener));
		assertTrue(module.connect());
		assertEquals("SSIEMU-N152", module.getRevision());

		assertTrue(module.paramSend(new SSIParamValueList(new SSIParamValue(SSIParamName.BeeperVolume, SSIBeepVolumeType.Low),
				new SSIParamValue(SSIParamName.Code39_Length_Min, 4), new SSIParamValue(SSIParamName.LaserOnTime, 2.5f),
				new SSIParamValue(SSIParamName.ScanAngle, SSIScanAngleType.Wide), new SSIParamValue(SSIParamName.RSS_14, true))));
		// TriggerMode was not among the parameters sent; it is requested anyway to see what
		// connect set.
		SSIParamValueList params = module.paramRequest(new SSIParamName[] { SSIParamName.BeeperVolume, SSIParamName.Code39_Length_Min,
				SSIParamName.LaserOnTime, SSIParamName.ScanAngle, SSIParamName.RSS_14, SSIParamName.TriggerMode });
		assertEquals(SSIBeepVolumeType.Low, params.getValueAt(SSIParamName.BeeperVolume));
		assertEquals(4, params.getValueAt(SSIParamName.Code39_Length_Min));
		assertEquals(2.5f, params.getValueAt(SSIParamName.LaserOnTime));
		assertEquals(SSIScanAngleType.Wide, params.getValueAt(SSIParamName.ScanAngle));
		assertEquals(true, params.getValueAt(SSIParamName.RSS_14));
		assertEquals(SSITriggerMode.Host, params.getValueAt(SSIParamName.TriggerMode));

		// the defaults drop what was set; connect's own settings are sent again
		assertTrue(module.paramDefaults());
		params = module.paramRequest(new SSIParamName[] { SSIParamName.BeeperVolume, SSIParamName.TriggerMode });
		// After the defaults, BeeperVolume is absent from the reply instead of keeping Low.
		assertNull(params.getAt(SSIParamName.BeeperVolume));
		assertEquals(SSITriggerMode.Host, params.getValueAt(SSIParamName.TriggerMode));
		module.disconnect();
	}

	@Test
	public void se955RefusesAnotherEngine() throws Exception {
		mPty.attach(new SsiScanner(SsiScanner.SE4710));
		// An SE4710 engine is attached, so an SE955 scanner refuses to connect.
		assertFalse(new ATScanner(BarcodeModuleType.AT1D955M_1).connect());
		// the refused module is not left connected, so connecting again asks the engine again
		ModuleSE955 module = new ModuleSE955(new ATScanSE955Parameter(mListener));
		assertFalse(module.connect());
		assertFalse(module.connect());
	}

	@Test
	public void se4710DecodesInItsEngineAndKeepsParameters() throws IOException {
		// The SE4710 is driven without the manager, so it decodes in the engine itself.
		mPty.attach(new SsiScanner(SsiScanner.SE4710));
		ATScanSE4710Parameter scanner = new ATScanSE4710Parameter(mListener);
		assertTrue(scanner.connect());
		assertTrue(scanner.startDecode());
		awaitEvents(2);

		assertTrue(scanner.setParams(new SSIParamValueList(new SSIParamValue(SSIParamName.QRCode, false),
				new SSIParamValue(SSIParamName.Data_Matrix_Inverse, 2))));
		SSIParamValueList params = scanner.getParams(new SSIParamName[] { SSIParamName.QRCode, SSIParamName.Data_Matrix_Inverse });
		assertEquals(false, params.getValueAt(SSIParamName.QRCode));
		assertEquals(2, params.getValueAt(SSIParamName.Data_Matrix_Inverse));
		// After the defaults, QRCode is absent from the reply instead of keeping false.
		assertTrue(scanner.defaultParams());
		assertNull(scanner.getParams(new SSIParamName[] { SSIParamName.QRCode }).getAt(SSIParamName.QRCode));

		scanner.destroy();
		// destroy adds SystemPowerDown after the decode, with no disconnect event recorded.
		assertEquals(Arrays.asList("DeviceConnect", "Code128 12345678", "SystemPowerDown"), mEvents);
	}

	@Test
	public void se4710DecodesInSoftwareAlsoAfterAWakeUp() {
		ATScanManager.mSWDecoder = true;
		// No engine is attached, yet with software decoding the manager settles on AT2D4710M_1 and
		// saves it.
		ATScanner scanner = ATScanManager.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(BarcodeModuleType.AT2D4710M_1, mConfig.getBarcodeType());
		scanner.setEventListener(mListener);
		scanner.startDecode();
		awaitEvents(2);
		// A software decode ends its session once it reports, so nothing stays decoding.
		assertFalse(scanner.isDecoding());

		// waking opens the decoder again, and it sees the barcodes from the first
		ATScanManager.wakeUp();
		scanner.startDecode();
		awaitEvents(3);
		scanner.startDecode();
		awaitEvents(4);
		scanner.startDecode();
		awaitEvents(5);
		ATScanManager.sleep();
		// Five events: 12345678 before the sleep, then from the top of the file again after
		// waking, 12345678, BIN-0042 and a no-read.
		assertEquals(Arrays.asList("DeviceConnect", "Code128 12345678", "Code128 12345678", "Code128 BIN-0042",
				"NoRead "), mEvents);
	}

	@Test
	public void se4710SoftwareDecoderKeepsNumbersAndSleeps() {
		ATScanManager.mSWDecoder = true;
		ATScanSE4710Parameter scanner = new ATScanSE4710Parameter(mListener, RuntimeEnvironment.getApplication());
		assertTrue(scanner.connect());
		// A numeric parameter is kept and read back by the software decoder.
		assertTrue(scanner.setParams(new SSIParamValueList(new SSIParamValue(SSIParamName.Code39_Length_Min, 4))));
		assertEquals(4, scanner.getParams(new SSIParamName[] { SSIParamName.Code39_Length_Min })
				.getValueAt(SSIParamName.Code39_Length_Min));

		// asleep, the decoder is released until woken
		assertTrue(scanner.sleep());
		// After sleep the scanner counts as disconnected and refuses to decode until wakeUp.
		assertFalse(scanner.isConnected());
		assertFalse(scanner.startDecode());
		assertTrue(scanner.wakeUp());
		assertTrue(scanner.startDecode());
		awaitEvents(2);
		scanner.destroy();
		assertEquals(Arrays.asList("DeviceConnect", "Code128 12345678"), mEvents);
	}

	@Test
	public void se4710SoftwareDecoderJoinsTheParts() {
		ATScanManager.mSWDecoder = true;
		ATScanSE4710Parameter scanner = new ATScanSE4710Parameter(mListener, RuntimeEnvironment.getApplication());
		// Code 128 in parts: per part two bytes, its length, one byte, then the text
		byte[] one = { 3, 1, 0, 0, 5, 0, 'P', '1', '0', '0' };
		// The same type code and a null last argument are passed for both buffers, and each
		// buffer's parts are expected to be joined into one Code128 event.
		scanner.onDecodeComplete(153, one.length, one, null);
		byte[] two = { 3, 2, 0, 0, 3, 0, 'B', '1', 0, 0, 4, 0, '-', '4', '2' };
		scanner.onDecodeComplete(153, two.length, two, null);
		// The two buffers yield two separate joined texts, not one.
		assertEquals(Arrays.asList("Code128 P100", "Code128 B1-42"), mEvents);
	}

	/** Runs the main thread's posts until count events have come */
	private void awaitEvents(int count) {
		// Waits at most 5000 ms, polling every 10 ms.
		long deadline = System.currentTimeMillis() + 5000;
		// Returns without failing on timeout or interrupt, so a short event list shows up in the
		// caller's next assertEquals.
		while (mEvents.size() < count && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
