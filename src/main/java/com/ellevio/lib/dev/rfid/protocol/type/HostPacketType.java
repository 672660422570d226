package com.ellevio.lib.dev.rfid.protocol.type;

/**
 * Packet types in bytes 2-3 of a module packet header. COMMAND_END is 1, as ProtocolATX00S1's
 * receive thread compares the raw type with 1.
 */
public enum HostPacketType {
	RFID_PACKET_TYPE_UNKNOWN(0xFFFF),
	RFID_PACKET_TYPE_COMMAND_BEGIN(0x0000),
	RFID_PACKET_TYPE_COMMAND_END(0x0001),
	RFID_PACKET_TYPE_18K6C_INVENTORY(0x0005),
	RFID_PACKET_TYPE_18K6C_TAG_ACCESS(0x0006),
	RFID_PACKET_TYPE_OEMCFG_READ(0x0007);

	private final short mValue;

	HostPacketType(int value) {
		mValue = (short) value;
	}

	public short getValue() {
		return mValue;
	}

	/**
	 * The type with this code; RFID_PACKET_TYPE_UNKNOWN for any other code.
	 */
	public static HostPacketType valueOf(short value) {
		for (HostPacketType item : values()) {
			if (item.mValue == value) {
				return item;
			}
		}
		return RFID_PACKET_TYPE_UNKNOWN;
	}
}
