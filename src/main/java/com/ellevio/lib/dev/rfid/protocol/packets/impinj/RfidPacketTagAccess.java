package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import com.ellevio.lib.dev.rfid.protocol.type.AccessCommand;
import com.ellevio.lib.util.BitConvert;
import com.ellevio.lib.util.HexUtil;

import java.util.Arrays;
import java.util.Locale;

/**
 * 18K6C_TAG_ACCESS body: module time in ms (LE int), access command code, tag (backscatter) error
 * code, MAC access error code (LE short), words written (LE short), words read (LE short), then
 * the words read, big-endian, zero-padded to whole 32-bit words.
 */
public class RfidPacketTagAccess {

	private static final int DATA_OFFSET = 12;

	private final byte mFlags;
	private final AccessCommand mCommand;
	private final int mBackscatterError;
	private final int mMacAccessError;
	private final int mWriteWordCount;
	private final String mData;

	public RfidPacketTagAccess(byte flags, byte[] body) {
		mFlags = flags;
		mCommand = AccessCommand.valueOf(body[4] & 0xFF);
		mBackscatterError = body[5] & 0xFF;
		mMacAccessError = BitConvert.toShort(body, 6) & 0xFFFF;
		mWriteWordCount = BitConvert.toShort(body, 8) & 0xFFFF;
		int readWords = BitConvert.toShort(body, 10) & 0xFFFF;
		byte[] data = Arrays.copyOfRange(body, DATA_OFFSET, DATA_OFFSET + readWords * 2);
		mData = HexUtil.toHexString(data, data.length);
	}

	public AccessCommand getAccessCommand() {
		return mCommand;
	}

	public int getBackscatterErrorCode() {
		return mBackscatterError;
	}

	public int getMacAccessErrorCode() {
		return mMacAccessError;
	}

	public int getWriteWordCount() {
		return mWriteWordCount;
	}

	/**
	 * The words read, in hex.
	 */
	public String getData() {
		return mData;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%s, %d, %d, %d, [%s], 0x%02X", mCommand, mBackscatterError,
				mMacAccessError, mWriteWordCount, mData, mFlags);
	}
}
