package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import com.ellevio.lib.dev.rfid.protocol.type.HostPacketType;
import com.ellevio.lib.util.BitConvert;
import com.ellevio.lib.util.HexUtil;

import java.util.LinkedList;

/**
 * Packets handed from ProtocolATX00S1's receive thread to its parse thread.
 */
public class PacketQueue {

	public static class PacketData {
		private final short mType;
		private final byte mFlags;
		private final byte[] mData;

		PacketData(short type, byte flags, byte[] data) {
			mType = type;
			mFlags = flags;
			mData = data;
		}

		public HostPacketType getType() {
			return HostPacketType.valueOf(mType);
		}

		public byte getFlags() {
			return mFlags;
		}

		public byte[] getData() {
			return mData;
		}

		@Override
		public String toString() {
			return getType() + ", " + mFlags + ", [" + (mData == null ? "" : HexUtil.dump(mData)) + "]";
		}
	}

	private final LinkedList<PacketData> mPackets = new LinkedList<PacketData>();

	public synchronized void clear() {
		mPackets.clear();
	}

	public synchronized int size() {
		return mPackets.size();
	}

	public synchronized PacketData popPacket() {
		return mPackets.poll();
	}

	public synchronized void pushPacket(short type, byte flags, byte[] body) {
		mPackets.add(new PacketData(type, flags, body));
	}

	/**
	 * Ends the command after a receive error: a COMMAND_END whose status is id, so the parse
	 * thread leaves its loop.
	 */
	public synchronized void pushPacket(int id) {
		byte[] body = new byte[8];
		BitConvert.fromInteger(id, body, 4);
		mPackets.add(new PacketData(HostPacketType.RFID_PACKET_TYPE_COMMAND_END.getValue(), (byte) 0, body));
	}
}
