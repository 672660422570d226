package com.ellevio.lib.system.device;

import static org.junit.Assert.assertEquals;

import com.ellevio.lib.system.device.type.BarcodeModuleType;
import com.ellevio.lib.system.device.type.RfidModuleType;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeviceConfigManagerTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Before
	public void setUp() {
		System.setProperty(DeviceConfigManager.CONFIG_PROPERTY, new File(mFolder.getRoot(), "device.properties").getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty(DeviceConfigManager.CONFIG_PROPERTY);
	}

	@Test
	public void savedModuleTypesOutliveTheInstance() {
		DeviceConfigManager config = new DeviceConfigManager();
		// fresh: auto-detection must run for both
		assertEquals(RfidModuleType.None, config.getRfidType());
		assertEquals(BarcodeModuleType.None, config.getBarcodeType());

		config.setRfidType(RfidModuleType.ATX00S_1);
		config.setBarcodeType(BarcodeModuleType.AT1D955M_1);
		config.save();

		DeviceConfigManager later = new DeviceConfigManager();
		assertEquals(RfidModuleType.ATX00S_1, later.getRfidType());
		assertEquals(BarcodeModuleType.AT1D955M_1, later.getBarcodeType());
	}
}
