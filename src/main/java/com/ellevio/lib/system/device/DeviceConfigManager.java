/*
 * Reads the module types once, when the singleton is built, and writes them back only when save is
 * called. Until then the setters change memory only. getInstance synchronizes on the class and the
 * accessors and save synchronize on the instance, so every thread sees one shared copy.
 */
package com.ellevio.lib.system.device;

import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.device.type.BarcodeModuleType;
import com.ellevio.lib.system.device.type.RfidModuleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Module types found on this device, kept in a properties file so that later starts skip probing.
 * The file is named by the system property "ellevio.device.config" (default: ellevio-device.properties
 * in java.io.tmpdir). A fresh config holds None for both, so auto-detection runs.
 */
public class DeviceConfigManager {

	private static final String TAG = DeviceConfigManager.class.getSimpleName();

	public static final String CONFIG_PROPERTY = "ellevio.device.config";
	private static final String KEY_RFID = "rfid";
	private static final String KEY_BARCODE = "barcode";

	/**
	 * Created on the first getInstance call and kept for the rest of the process.
	 */
	private static DeviceConfigManager smInstance = null;

	private final File mFile;
	private RfidModuleType mRfidType = RfidModuleType.None;
	private BarcodeModuleType mBarcodeType = BarcodeModuleType.None;

	public static synchronized DeviceConfigManager getInstance() {
		if (smInstance == null) {
			smInstance = new DeviceConfigManager();
		}
		return smInstance;
	}

	DeviceConfigManager() {
		// The path is resolved only here, so setting the system property after the first
		// getInstance call has no effect.
		mFile = new File(System.getProperty(CONFIG_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "ellevio-device.properties").getPath()));
		// With no file yet, both types stay None and detection runs.
		if (!mFile.exists()) {
			return;
		}
		Properties props = new Properties();
		try {
			InputStream in = new FileInputStream(mFile);
			// The finally block closes the stream even when load throws.
			try {
				props.load(in);
			} finally {
				in.close();
			}
			// Enum.valueOf throws on an unknown name. The catch below then logs it, and any type
			// not yet assigned stays None. For example, a valid rfid entry followed by a bad
			// barcode entry leaves rfid loaded and barcode None.
			mRfidType = RfidModuleType.valueOf(props.getProperty(KEY_RFID, RfidModuleType.None.name()));
			mBarcodeType = BarcodeModuleType.valueOf(props.getProperty(KEY_BARCODE, BarcodeModuleType.None.name()));
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. Failed to load device config [%s]", mFile);
		}
	}

	public synchronized RfidModuleType getRfidType() {
		return mRfidType;
	}

	public synchronized void setRfidType(RfidModuleType t) {
		mRfidType = t;
	}

	public synchronized BarcodeModuleType getBarcodeType() {
		return mBarcodeType;
	}

	public synchronized void setBarcodeType(BarcodeModuleType t) {
		mBarcodeType = t;
	}

	/**
	 * Rewrites the file with both keys each time.
	 */
	public synchronized void save() {
		Properties props = new Properties();
		props.setProperty(KEY_RFID, mRfidType.name());
		props.setProperty(KEY_BARCODE, mBarcodeType.name());
		try {
			// FileOutputStream truncates any existing file first.
			OutputStream out = new FileOutputStream(mFile);
			try {
				props.store(out, null);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// A failed write is only logged, so callers cannot tell that save failed.
			ATLog.e(TAG, e, "ERROR. Failed to save device config [%s]", mFile);
		}
	}
}
