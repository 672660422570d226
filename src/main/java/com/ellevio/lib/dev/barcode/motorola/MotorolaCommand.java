/*
 * Pairs each SSI command with its opcode value, which getCode returns.
 */
package com.ellevio.lib.dev.barcode.motorola;

/**
 * SSI opcodes the host sends.
 */
public enum MotorolaCommand {
	AIM_OFF(0xC4),
	AIM_ON(0xC5),
	BEEP(0xE6),
	LED_ON(0xE7),
	LED_OFF(0xE8),
	PARAM_SEND(0xC6),
	PARAM_REQUEST(0xC7),
	PARAM_DEFAULTS(0xC8),
	REQUEST_REVISION(0xA3),
	SCAN_ENABLE(0xE9),
	SCAN_DISABLE(0xEA),
	SLEEP(0xEB),
	START_DECODE(0xE4),
	STOP_DECODE(0xE5);

	/**
	 * Held as an int in 0-255, so codes above 0x7F stay positive.
	 */
	private final int mCode;

	MotorolaCommand(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
