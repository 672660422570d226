package com.ellevio.lib.dev.rfid.module.i900ma.type;

/**
 * Property character of a frame: the settings, then the module's notifications.
 */
public enum I900MAPropertyCode {
	Version('v'),
	PowerGain('p'),
	AccessPassword('w'),
	GlobalBand('g'),
	LbtChannel('l'),
	ContinuousMode('c'),
	AntennaSwitchingCount('n'),
	AntennaSwitchingTime('t'),
	PowerIdleTime('i'),
	PacketOption('o'),
	MaskBank('b'),
	MaskOffset('f'),
	MaskAction('m'),
	MaskTarget('e'),
	// The module's boot line "start" also begins with 's', so it reads as a Save frame
	Save('s'),
	Default('d'),
	Action('A'),
	Tag('T'),
	Result('R'),
	Rssi('S'),
	Unknown('?');

	private final char mCode;

	I900MAPropertyCode(char code) {
		mCode = code;
	}

	public char getCode() {
		return mCode;
	}

	/**
	 * Unknown for a character that names no property.
	 */
	public static I900MAPropertyCode valueOf(char code) {
		for (I900MAPropertyCode item : values()) {
			if (item.mCode == code) {
				return item;
			}
		}
		return Unknown;
	}
}
