/*
 * Stand-in for the serial line between the handheld and one of its modules: a pseudo-terminal pair
 * made by Debian's socat. The code's port name is routed to the host end (see
 * JSerialPort.PORT_PROPERTY) and a device stand-in serves the other end.
 */
package com.ellevio.emu;

import com.ellevio.lib.system.jcomm.JSerialPort;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PtyPair implements Closeable {

	/** A device stand-in, served on the device end until the line closes */
	public interface DeviceStandIn {
		void serve(InputStream in, OutputStream out) throws IOException;
	}

	private final File mDir;
	private final File mHost;
	private final File mDevice;
	private final Process mSocat;
	private final List<String> mRoutes = new ArrayList<String>();

	public PtyPair() throws IOException {
		mDir = Files.createTempDirectory("ptypair").toFile();
		mHost = new File(mDir, "host");
		mDevice = new File(mDir, "device");
		mSocat = new ProcessBuilder("socat", "-d", "-d",
				"pty,raw,echo=0,link=" + mHost, "pty,raw,echo=0,link=" + mDevice)
				.redirectErrorStream(true)
				.redirectOutput(new File(mDir, "socat.log"))
				.start();
		long deadline = System.currentTimeMillis() + 5000;
		while (!mHost.exists() || !mDevice.exists()) {
			if (!mSocat.isAlive() || System.currentTimeMillis() > deadline) {
				close();
				throw new IOException("socat made no pty pair, see " + new File(mDir, "socat.log"));
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				close();
				throw new IOException(e);
			}
		}
	}

	/** The end the code's serial port opens */
	public String getHostPath() {
		return mHost.getPath();
	}

	/** The end a device stand-in opens */
	public String getDevicePath() {
		return mDevice.getPath();
	}

	/** Points a serial port name of the code at the host end until close() */
	public void route(String portName) {
		System.setProperty(JSerialPort.PORT_PROPERTY + portName, getHostPath());
		mRoutes.add(portName);
	}

	/** Serves the device end with the stand-in on a daemon thread */
	public Thread attach(final DeviceStandIn device) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new FileInputStream(mDevice);
					OutputStream out = new FileOutputStream(mDevice);
					try {
						device.serve(in, out);
					} finally {
						in.close();
						out.close();
					}
				} catch (IOException e) {
					// the line was closed
				}
			}
		}, "pty-device");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	@Override
	public void close() {
		for (String portName : mRoutes) {
			System.clearProperty(JSerialPort.PORT_PROPERTY + portName);
		}
		mRoutes.clear();
		mSocat.destroy();
		try {
			mSocat.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		new File(mDir, "socat.log").delete();
		mDir.delete();
	}
}
