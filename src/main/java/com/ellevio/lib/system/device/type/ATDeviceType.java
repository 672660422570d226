package com.ellevio.lib.system.device.type;

/**
 * Handheld models; Unknown stands for any other hardware.
 */
public enum ATDeviceType {
	Unknown,
	AT311,
	AT312,
	XCRF1003,
	AT911,
	AT911N,
	AT511,
	AT911_HILTI_US,
	AT911_HILTI_EU,
	AT911N_HILTI_US,
	AT911N_HILTI_EU,
	AT870A
}
