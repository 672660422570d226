package com.ellevio.lib.dev.rfid.module;

import android.annotation.SuppressLint;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.StringUtil;
import java.util.Random;

/**
 * Module layer over ProtocolATX00S1. Configures the band and frequency channels through OEM data
 * and MAC registers.
 */
@SuppressLint("NewApi")
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

    private static int[] $SWITCH_TABLE$com$atid$lib$dev$rfid$type$GlobalBandType;

    /**
     * Constants
     */
    private static final String TAG;

    /**************************************************************************************************
     * Members
     **************************************************************************************************/

    private ProtocolATX00S1 mProtocol;
    /**
     * Channel table cache. It stays null until first loaded by the accessors below.
     */
    private FreqChanItem[] mFreqChannels;

    /**
     * Writes the channel table into OEM data. Slot n occupies words 188 + 3n .. 190 + 3n, so the
     * 50 slots span words 188 through 337. Returns false if any written word reads back
     * differently.
     */
    public boolean setGlobalBand(GlobalBandType band) throws ATRfidReaderException {

        // Defaults used by every band whose case leaves them unchanged: 4 channels, spacing 2 and
        // fbCount 24.
        int chCount = 4;
        int chSpace = 2;
        int chBase;
        int fbCount = 24;
        // One entry per table slot. Its length must match the 50-slot loops below.
        int[] fbValues = new int[50];

        Random random = new Random();

        // The case labels are positions from the lookup table, not band values. Any band without a
        // case throws InvalidParameter before any OEM word is written.
        switch ($SWITCH_TABLE$com$atid$lib$dev$rfid$type$GlobalBandType()[band.ordinal()]) {
            case 2:
                chBase = 9173;
                chCount = 6;
                chSpace = 6;
                fbCount = 60;
                break;
            case 3:
                chBase = 8657;
                chSpace = 6;
                fbCount = 60;
                break;
            case 4:
                chBase = 3611;
                chCount = 50;
                break;
            case 5:
                chBase = 7365;
                chCount = 16;
                chSpace = 2;
                fbCount = 48;
                break;
            case 6:
                chBase = 3689;
                chCount = 12;
                break;
            case 7:
                chBase = 3611;
                chCount = 50;
                break;
            case 8:
                chBase = 3677;
                chCount = 8;
                break;
            case 9:
                chBase = 3680;
                chCount = 10;
                break;
            case 10:
                chBase = 9168;
                mProtocol.writeOemData(171, 0x3F);
                chCount = 21;
                fbCount = 60;
                break;
            case 11:
                chBase = 9168;
                mProtocol.writeOemData(171, 0x00);
                chCount = 34;
                fbCount = 60;
                break;
            case 12:
                chBase = 8651;
                chSpace = 6;
                fbCount = 60;
                break;
            case 13:
                chBase = 3693;
                break;
            case 14:
                chBase = 9168;
                mProtocol.writeOemData(171, 0x00);
                chCount = 34;
                fbCount = 60;
                break;
            case 15:
                chBase = 3665;
                chCount = 1;
                break;
            case 16:
                chBase = 3681;
                chCount = 12;
                break;
            case 17:
                chBase = 3689;
                chCount = 11;
                break;
            case 18:
                chBase = 3673;
                break;
            case 19:
            case 20:
            case 22:
                chBase = 3681;
                chCount = 10;
                break;
            case 21:
                chBase = 3665;
                chCount = 23;
                break;
            case 23:
                chBase = 9156;
                chCount = 17;
                fbCount = 60;
                break;
            case 24:
                chBase = 8677;
                chCount = 2;
                fbCount = 60;
                break;
            case 25:
                chBase = 8651;
                chCount = 3;
                fbCount = 60;
                break;
            case 26:
                chBase = 8657;
                chCount = 10;
                fbCount = 60;
                break;
            case 27:
                chBase = 8677;
                chCount = 2;
                fbCount = 60;
                break;
            case 28:
                chBase = 3661;
                chCount = 25;
                break;
            default:
                ATLog.e(TAG, String.format("ERROR. setGlobalBand(%s) - Failed to invalid parameter", band));
                throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        // Written after the per-band switch. Some bands also write word 171 inside the switch, so
        // 171 always precedes 172.
        mProtocol.writeOemData(172, band.getValue());

        if (band == GlobalBandType.Europe
                || band == GlobalBandType.Japan125mW
                || band == GlobalBandType.Japan1W
                || band == GlobalBandType.Japan250mW) {
        }

        // A readback mismatch only clears this flag and is logged. Writing carries on through all
        // 50 slots, and the caller learns of the failure from the false return, not from an
        // exception.
        boolean isSuccess = true;

        // Each channel entry takes three OEM words starting at offset 188
        if (band == GlobalBandType.Japan125mW || band == GlobalBandType.Japan1W
                || band == GlobalBandType.Japan250mW) {

            // All 50 slots are rewritten, so no entry from a previously set band is left behind
            // beyond chCount.
            for (int nChannel = 0; nChannel < 50; nChannel++) {

                if (nChannel < chCount) {
                    // Within chCount, only the listed indices get a full three-word entry with
                    // flag 3. Every other index gets flag 1 and nothing more.
                    switch (nChannel) {
                        case 0:
                        case 6:
                        case 12:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                            break;
                        default:
                            // flag only, no frequency entry
                            mProtocol.writeOemData(188 + (3 * nChannel) + 0, 1);
                            {
                                int nValue = mProtocol.readOemData(188 + (3 * nChannel) + 0);
                                if (nValue != 1) {
                                    ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * nChannel) + 0, 1, nValue));
                                    isSuccess = false;
                                }
                            }
                            continue;

                    }

                    mProtocol.writeOemData(188 + (3 * nChannel) + 0, 3);
                    {
                        int nValue = mProtocol.readOemData(188 + (3 * nChannel) + 0);
                        if (nValue != 3) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * nChannel) + 0, 3, nValue));
                            isSuccess = false;
                        }
                    }

                    // Packs the channel number into the low 16 bits and fbCount into the high
                    // bits. For example, with chBase 9173, chSpace 6, nChannel 1 and fbCount 60,
                    // the value is 9179 | (60 << 16) = 9179 + 3932160 = 3941339. Every chBase plus
                    // 49 * chSpace stays below 65536, so the two fields never overlap.
                    int value = (chBase + (chSpace * nChannel)) | (fbCount << 16);
                    mProtocol.writeOemData(188 + (3 * nChannel) + 1, value);
                    {
                        int nValue = mProtocol.readOemData(188 + (3 * nChannel) + 1);
                        if (nValue != value) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * nChannel) + 1, value, nValue));
                            isSuccess = false;
                        }
                    }

                    mProtocol.writeOemData(188 + (3 * nChannel) + 2, 336003328);
                    {
                        int nValue = mProtocol.readOemData(188 + (3 * nChannel) + 2);
                        if (nValue != 336003328) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * nChannel) + 2, 336003328, nValue));
                            isSuccess = false;
                        }
                    }

                } else {

                    mProtocol.writeOemData(188 + (3 * nChannel) + 0, 1);
                    {
                        int nValue = mProtocol.readOemData(188 + (3 * nChannel) + 0);
                        if (nValue != 1) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * nChannel) + 0, 1, nValue));
                            isSuccess = false;
                        }
                    }
                }
            }

        } else {
            // 255 marks a table slot without a channel
            for (int i = 0; i < 50; i++) {
                // Filling every slot first means slots at or beyond chCount keep the marker after
                // the shuffle.
                fbValues[i] = 255;
            }

            // random hopping order of the channels, without duplicates
            for (int i = 0; i < chCount; i++) {
                // Gives a candidate in 0..chCount-1, which can never equal the 255 marker.
                // Rejected duplicates retry the same i, so the loop ends once every index from 0
                // to chCount-1 has been placed exactly once.
                int value = random.nextInt(50) % chCount;
                boolean isDuplicate = false;

                for (int j = 0; j < i; j++) {
                    if (fbValues[j] == value) {
                        isDuplicate = true;
                        break;
                    }
                }

                if (isDuplicate) {
                    i--;
                } else {
                    fbValues[i] = value;
                }
            }

            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. Channel Table");
            }

            if (GlobalData.isLog(2)) {
                for (int i = 0; i < 50; i++) {
                    ATLog.d(TAG, String.format("DEBUG. %2d : %d", i, fbValues[i]));
                }
            }

            if (band == GlobalBandType.Brazil) {
                for (int i = 0; i < 50; i++) {
                    int nAntA;
                    // Shuffled channel indices 10 through 24 get flag 1 and no frequency or third
                    // word. All other slots get flag 3 and a full entry.
                    if (fbValues[i] > 9 && fbValues[i] < 25) {
                        nAntA = 1;
                    } else {
                        nAntA = 3;
                    }
                    {
                        mProtocol.writeOemData(188 + (3 * i) + 0, nAntA);
                        int nValue = mProtocol.readOemData(188 + (3 * i) + 0);
                        if (nValue != nAntA) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * i) + 0, nAntA, nValue));
                            isSuccess = false;
                        }
                    }

                    if (fbValues[i] > 9 && fbValues[i] < 25) {
                        continue;
                    }

                    {
                        // Same packing as the fixed table, but the channel comes from the shuffled
                        // index in slot i rather than from i itself.
                        int value = (chBase + (chSpace * fbValues[i])) | (fbCount << 16);
                        mProtocol.writeOemData(188 + (3 * i) + 1, value);
                        int nValue = mProtocol.readOemData(188 + (3 * i) + 1);
                        if (nValue != value) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * i) + 1, value, nValue));
                            isSuccess = false;
                        }
                    }

                    {
                        mProtocol.writeOemData(188 + (3 * i) + 2, 336003328);
                        int nValue = mProtocol.readOemData(188 + (3 * i) + 2);
                        if (nValue != 336003328) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * i) + 2, 336003328, nValue));
                            isSuccess = false;
                        }
                    }
                }
            } else {
                for (int i = 0; i < 50; i++) {

                    int nAntA;
                    // Unfilled slots (255) get flag 1 and are skipped. When chCount is 50, every
                    // slot holds a channel and gets flag 3.
                    if (fbValues[i] == 255) {
                        nAntA = 1;
                    } else {
                        nAntA = 3;
                    }

                    {
                        mProtocol.writeOemData(188 + (3 * i) + 0, nAntA);
                        int nValue = mProtocol.readOemData(188 + (3 * i) + 0);
                        if (nValue != nAntA) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * i) + 0, nAntA, nValue));
                            isSuccess = false;
                        }
                    }

                    if (fbValues[i] == 255) {
                        continue;
                    }

                    {
                        int value = (chBase + (chSpace * fbValues[i])) | (fbCount << 16);
                        mProtocol.writeOemData(188 + (3 * i) + 1, value);
                        int nValue = mProtocol.readOemData(188 + (3 * i) + 1);
                        if (nValue != value) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * i) + 1, value, nValue));
                            isSuccess = false;
                        }
                    }

                    if (band == GlobalBandType.Europe || band == GlobalBandType.India) {
                        mProtocol.writeOemData(190, 336003840);
                    }

                    {
                        mProtocol.writeOemData(188 + (3 * i) + 2, 336003328);
                        int nValue = mProtocol.readOemData(188 + (3 * i) + 2);
                        if (nValue != 336003328) {
                            ATLog.e(TAG, String.format("DEBUG. Invalid Value -  : Addr(x%x) , set(x%x) , get(x%x)", 188 + (3 * i) + 2, 336003328, nValue));
                            isSuccess = false;
                        }
                    }
                }
            }

        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, String.format("INFO. setGlobalBand(%s)", band));
        }

        return isSuccess;
    }

    /**
     * Loads the channel array on first use. If loading throws, the error is rethrown as
     * InvalidInstance.
     */
    public int getFreqChannelCount() throws ATRfidReaderException {
        if (mFreqChannels == null) {
            try {
                getFreqChannel();
            } catch (ATRfidReaderException e) {
                ATLog.e(TAG, e, "ERROR. getFreqChannelCount() - Failed to invalid freq channel array");
                throw new ATRfidReaderException(ResultCode.InvalidInstance);
            }
        }
        int count = mFreqChannels.length;
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getFreqChannelCount() - [%d]", count);
        }
        return count;
    }

    /**
     * Valid indices are 0 through getFreqChannelCount() - 1. Anything else throws
     * InvalidParameter.
     */
    public boolean isUseFreqChannel(int index) throws ATRfidReaderException {
        if (mFreqChannels == null) {
            try {
                getFreqChannel();
            } catch (ATRfidReaderException e) {
                ATLog.e(TAG, "ERROR. isUseFreqChannel(%d) - Failed to invalid freq channel array", index);
                throw new ATRfidReaderException(ResultCode.InvalidInstance);
            }
        }
        if (index >= mFreqChannels.length || index < 0) {
            ATLog.e(TAG, "ERROR. isUseFreqChannel(%d) - Failed to invalid parameter", index);
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }
        boolean use = mFreqChannels[index].isUse();
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. isUseFreqChannel(%d) - [%s]", index, use);
        }
        return use;
    }

    /**
     * Valid indices are 0 through getFreqChannelCount() - 1. The slot written to the hardware is
     * the entry's slot number, which can differ from the index.
     */
    public void setUseFreqChannel(int index, boolean use) throws ATRfidReaderException {
        if (mFreqChannels == null) {
            try {
                getFreqChannel();
            } catch (ATRfidReaderException e) {
                ATLog.e(TAG, "ERROR. setUseFreqChannel(%d, %s) - Failed to invalid freq channel array", index, use);
                throw new ATRfidReaderException(ResultCode.InvalidInstance);
            }
        }
        if (index >= mFreqChannels.length || index < 0) {
            ATLog.e(TAG, "ERROR. setUseFreqChannel(%d, %s) - Failed to invalid parameter", index, use);
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }
        int slot = mFreqChannels[index].getSlot();
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setUseFreqChannel - Index[%d], Ch[%d]", index, slot);
        }
        // The slot must be selected before CFG is written, so that the CFG write and its readback
        // both refer to this slot.
        mProtocol.writeMacRegister(MacRegister.HST_RFTC_FRQCH_SEL, slot);
        mProtocol.writeMacRegister(MacRegister.HST_RFTC_FRQCH_CFG, use ? 1 : 0);
        // The cached flag changes only when the register reads back the requested value. A
        // mismatch is logged and not thrown, so the cache keeps its old state.
        if (mProtocol.readMacRegister(MacRegister.HST_RFTC_FRQCH_CFG) == (use ? 1 : 0)) {
            mFreqChannels[index].setUse(use);
        } else {
            ATLog.e(TAG, "ERROR. Failed to set Freqeuncy Channel(%d, %s)", index, use);
        }
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setUseFreqChannel(%d, %s)", index, use);
        }
    }

    /**
     * Loads the channel array on first use and accepts indices 0 through its length - 1. The
     * frequency returned is the one cached in the entry.
     */
    public int getChannelFreq(int index) throws ATRfidReaderException {
        if (mFreqChannels == null) {
            try {
                getFreqChannel();
            } catch (ATRfidReaderException e) {
                ATLog.e(TAG, e, "ERROR. getChannelFreq(%d) - Failed to invalid freq channel array", index);
                throw new ATRfidReaderException(ResultCode.InvalidInstance);
            }
        }
        if (index >= mFreqChannels.length || index < 0) {
            ATLog.e(TAG, "ERROR. getChannelFreq(%d) - Failed to invalid parameter", index);
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }
        int frequency = mFreqChannels[index].getFrequency();
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getChannelFreq(%d) - [%d]", index, frequency);
        }
        return frequency;
    }

    /**
     * Returns false when the protocol write fails; the failure is logged, not thrown.
     */
    public boolean writeOemData(int offset, int data) {
        if (!mProtocol.writeOemData(offset, data)) {
            ATLog.e(TAG, "ERROR. writeOemData(0x%08X, %d) - Failed to write oem data", offset, data);
            return false;
        }
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. writeOemData(0x%08X, %d)", offset, data);
        }
        return true;
    }

    /**
     * Writes the whole array starting at offset. A failure is reported the same way as in the
     * single-word form.
     */
    public boolean writeOemData(int offset, int[] data) {
        if (!mProtocol.writeOemData(offset, data)) {
            ATLog.e(TAG, "ERROR. writeOemData(0x%08X, [%s]) - Failed to write oem data", offset,
                    StringUtil.getIntArray(data));
            return false;
        }
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. writeOemData(0x%08X, [%s])", offset, StringUtil.getIntArray(data));
        }
        return true;
    }

    /**
     * A negative result marks a failed read and is passed straight back, so callers must check the
     * sign before using it as data.
     */
    public int readOemData(int offset) {
        int data = mProtocol.readOemData(offset);
        if (data < 0) {
            ATLog.e(TAG, "ERROR. readOemData(0x%08X) - Failed to read oem data", offset);
            return data;
        }
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. readOemData(0x%08X) - [%d]", offset, data);
        }
        return data;
    }

    /**
     * The array from the protocol is returned as is, with no failure check here.
     */
    public int[] readOemData(int offset, int size) {
        int[] data = mProtocol.readOemData(offset, size);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. readOemData(0x%08X, %d) - [%s]", offset, size, StringUtil.getIntArray(data));
        }
        return data;
    }

}
