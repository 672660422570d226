package com.ellevio.lib.system.device.type;

/**
 * UHF modules, probed in declaration order; None (not configured) comes last.
 */
public enum RfidModuleType {
	I900MA,
	AT6EM_1,
	AT9200P_1,
	ATX00S_1,
	None
}
