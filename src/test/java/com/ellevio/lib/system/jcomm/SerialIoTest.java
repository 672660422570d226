/*
 * Tests JSerialPort and DevSerialPort over a PtyPair, with the test reading and writing the far
 * end's device path. setUp calls route(PORT) on a fresh pair and opens that path twice, once for
 * reading and once for writing. tearDown closes both streams and the pair, so each test starts on
 * a new line. Bytes cross the pseudo-terminal asynchronously, so the tests poll with readDevice or
 * waitAvailable, each giving up after three seconds, before asserting counts.
 */
package com.ellevio.lib.system.jcomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellevio.emu.PtyPair;
import com.ellevio.lib.dev.rfid.device.DevSerialPort;
import com.ellevio.lib.dev.rfid.device.event.IConnectionStateListener;
import com.ellevio.lib.dev.rfid.type.ConnectionState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's serial ports on a pseudo-terminal; the test plays the device on the far end.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialIoTest {

	private static final String PORT = "/dev/ttyS1";

	private PtyPair mPty;
	private FileInputStream mDeviceIn;
	private FileOutputStream mDeviceOut;
	/**
	 * Records every state the listener reports, in order, for the failed-connect test to compare
	 * whole.
	 */
	private final List<ConnectionState> mStates = new ArrayList<ConnectionState>();
	private final IConnectionStateListener mListener = new IConnectionStateListener() {
		@Override
		public void onStateChanged(ConnectionState state) {
			mStates.add(state);
		}
	};

	@Before
	public void setUp() throws IOException {
		mPty = new PtyPair();
		mPty.route(PORT);
		mDeviceIn = new FileInputStream(mPty.getDevicePath());
		mDeviceOut = new FileOutputStream(mPty.getDevicePath());
	}

	@After
	public void tearDown() throws IOException {
		mDeviceIn.close();
		mDeviceOut.close();
		mPty.close();
	}

	@Test
	public void jSerialPortWritesReadsAndDisconnects() throws Exception {
		JSerialPort port = new JSerialPort(PORT, 115200);
		assertTrue(port.isAvailable());
		assertTrue(port.connect());

		// Offset 2 and length 4 send only "ping" out of "xxping".
		port.write(ByteBuffer.wrap("xxping".getBytes()), 2, 4);
		assertEquals("ping", readDevice(4));

		mDeviceOut.write("pong!".getBytes());
		waitAvailable(port, 5);
		assertEquals(5, port.available());
		byte[] buf = new byte[8];
		// Only 5 bytes are waiting, so the read returns 5 of the 7 allowed, stored from index 1;
		// buf[0] stays zero.
		assertEquals(5, port.read(ByteBuffer.wrap(buf), 1, 7));
		assertEquals("pong!", new String(buf, 1, 5));
		// nothing waiting: the read returns at once
		assertEquals(0, port.read(ByteBuffer.wrap(buf)));
		// a buffer read fills on from its position
		ByteBuffer line = ByteBuffer.allocate(8).put((byte) '>');
		mDeviceOut.write("ok".getBytes());
		waitAvailable(port, 2);
		assertEquals(2, port.read(line));
		// One byte was put before the read and 2 were read, so the position is 1 + 2 = 3.
		assertEquals(3, line.position());
		assertEquals(">ok", new String(line.array(), 0, 3));

		port.disconnect();
		assertFalse(port.isConnected());
		assertEquals(-1, port.available());
	}

	@Test
	public void eachOpenPortCountsItsOwnBytes() throws Exception {
		// the UHF module's port and the barcode module's, open at once as on the ATID device
		PtyPair scanner = new PtyPair();
		scanner.route("/dev/ttySAC1");
		JSerialPort rfid = new JSerialPort(PORT, 115200);
		JSerialPort barcode = new JSerialPort("/dev/ttySAC1", 9600);
		// try-with-resources closes scannerOut; the finally block disconnects both ports and
		// closes the second pair, which tearDown does not close.
		try (FileOutputStream scannerOut = new FileOutputStream(scanner.getDevicePath())) {
			assertTrue(rfid.connect());
			assertTrue(barcode.connect());
			mDeviceOut.write("tag".getBytes());
			scannerOut.write("barcode".getBytes());
			waitAvailable(rfid, 3);
			waitAvailable(barcode, 7);
			assertEquals(3, rfid.available());
			assertEquals(7, barcode.available());
		} finally {
			rfid.disconnect();
			barcode.disconnect();
			scanner.close();
		}
	}

	@Test
	public void portThatCannotBeOpenedFailsToConnect() throws IOException {
		File notATty = File.createTempFile("port", ".txt");
		// Maps /dev/ttyS9 to a plain temporary file, which the asserts below expect cannot be
		// opened as a port; the finally block clears the mapping so later tests do not see it.
		System.setProperty(JSerialPort.PORT_PROPERTY + "/dev/ttyS9", notATty.getPath());
		try {
			DevSerialPort dev = new DevSerialPort("/dev/ttyS9", 115200);
			dev.setListener(mListener);
			assertFalse(dev.isAvailable());
			assertFalse(dev.connect());
			// A failed connect reports Connecting and then Disconnected, with no Connected in
			// between.
			assertEquals(Arrays.asList(ConnectionState.Connecting, ConnectionState.Disconnected), mStates);
		} finally {
			System.clearProperty(JSerialPort.PORT_PROPERTY + "/dev/ttyS9");
			notATty.delete();
		}
	}

	private String readDevice(int count) throws IOException, InterruptedException {
		long deadline = System.currentTimeMillis() + 3000;
		while (mDeviceIn.available() < count && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		byte[] buf = new byte[count];
		// If nothing arrives before the deadline, this returns "" rather than blocking on read.
		// Otherwise a single read may return fewer than count bytes.
		return mDeviceIn.available() == 0 ? "" : new String(buf, 0, mDeviceIn.read(buf));
	}

	private void waitAvailable(JSerialPort port, int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 3000;
		// On timeout this returns without error; the caller's assertEquals then reports the
		// shortfall.
		while (port.available() < count && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
	}
}
