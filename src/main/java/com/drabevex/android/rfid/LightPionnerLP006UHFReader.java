/*
 * Drives a LightPioneer LP006 UHF reader through the vendor's UhfManager singleton. initialize
 * must run first, because every other call uses the manager it fetches. startReadingTags spawns a
 * thread that repeatedly takes a real-time inventory and passes each EPC to the listener as a hex
 * Tag. stopReadingTags, disconnect and destroy end that thread by clearing the shared volatile
 * reading flag. One-shot calls such as listTags, readUserData and writeUserDataForEpc work on the
 * same manager directly.
 */
package com.drabevex.android.rfid;

import android.content.Context;

import cn.pda.serialport.Tools;

import com.handheld.UHF.UhfManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LightPionnerLP006UHFReader implements Reader {

    private UhfManager uhfManager;
    /**
     * Set by startReadingTags and cleared by the stop, disconnect and destroy methods and by a
     * failed inventory; the reading thread checks it between steps.
     */
    private volatile boolean reading;
    /**
     * Holds the current reading thread; an older thread that finds a different value here exits at
     * its next check.
     */
    private volatile Thread readerThread;

    @Override
    public Type getReaderType() {
        return Type.UHF;
    }

    @Override
    public void initialize() {
        uhfManager = UhfManager.getInstance();
        // Output power starts at the top of the allowed range, 26.
        uhfManager.setOutputPower(getMaxPower());
        uhfManager.setWorkArea(getDefaultRegion());
        uhfManager.setSensitivity(3);
        // The firmware bytes are only printed to standard output, decoded with the platform
        // charset.
        byte[] data = uhfManager.getFirmware();
        if (data != null && data.length > 0) {
            String strFirmware = new String(data);
            System.out.println("firmware data = " + strFirmware);
        }
    }

    @Override
    public boolean startReadingTags(final TagListener listener, final boolean readUserData, final int userDataLengthInBytes) {
        // A call while already reading starts nothing and still returns true; this driver does not
        // use the user-data arguments.
        if (!this.reading) {
            this.reading = true;
            this.readerThread = new Thread() {
                @Override
                public void run() {
                    // Both conditions are rechecked on each pass, so clearing reading, or
                    // replacing readerThread on a later start, ends this loop.
                    while (reading && readerThread == this) {
                        List<byte[]> epcList;
                        // The inventory runs while holding the manager's lock, so other code that
                        // synchronizes on the manager waits for it.
                        synchronized (uhfManager) {
                            try {
                                epcList = uhfManager.inventoryRealTime();
                            } catch (Exception exception) {
                                reading = false;
                                listener.onReaderError(exception);
                                return;
                            }
                        }
                        if (reading && epcList != null && epcList.size() > 0) {
                            List<Tag> tagList = getTags(epcList);
                            for (Tag tag : tagList) {
                                // Checked before every callback, so no tag is delivered after a
                                // stop, even partway through a batch.
                                if (!reading || readerThread != this) {
                                    return;
                                }
                                listener.onTagReadEvent(tag);
                            }
                        }
                    }
                }
            };
            this.readerThread.start();
        }
        return true;
    }

    /**
     * Turns each EPC byte array into a Tag keyed by its hex string, keeping inventory order.
     */
    private List<Tag> getTags(List<byte[]> epcList) {
        List<Tag> tagList = new ArrayList<Tag>();

        for (byte[] epcBytes : epcList) {
            String epc = Tools.Bytes2HexString(epcBytes, epcBytes.length);
            final Tag tag = new Tag(epc);
            tagList.add(tag);
        }
        return tagList;
    }

    @Override
    public void stopReadingTags() {
        // Only the flag is cleared; the thread notices it after its current inventory returns.
        this.reading = false;
    }

    @Override
    public void disconnect() {
        this.reading = false;
    }

    @Override
    public void destroy() {
        this.reading = false;
        // uhfManager is still null if initialize never ran.
        if (this.uhfManager != null) {
            this.uhfManager.close();
        }
    }

    @Override
    public Reader setPower(int power) throws ReaderException {
        // Out-of-range values are clamped rather than rejected: 40 sets 26, and 10 sets 16.
        if (power > getMaxPower()) {
            uhfManager.setOutputPower(getMaxPower());
        } else if (power < getMinPower()) {
            uhfManager.setOutputPower(getMinPower());
        } else {
            uhfManager.setOutputPower(power);
        }
        return this;
    }

    @Override
    public void initialize(Context context) throws ReaderException {
        this.initialize();
    }

    @Override
    public String readUserData(String epc, int startAddress, int lengthInBytes) {
        byte[] password = Tools.HexString2Bytes("00000000");
        byte[] epcBytes = Tools.HexString2Bytes(epc);
        // The tag is selected by EPC before the read and unselected afterward, whatever the read
        // returns.
        uhfManager.selectEPC(epcBytes);
        // The length is halved into two-byte words: 8 bytes requests 4 words, and an odd 7 also
        // requests 3.
        byte[] dataBytes = uhfManager.readFrom6C(UhfManager.USER, startAddress, lengthInBytes / 2, password);
        uhfManager.unSelect();
        // Returns null when the read yields no bytes.
        if (dataBytes != null && dataBytes.length > 0) {
            return Tools.Bytes2HexString(dataBytes, dataBytes.length);
        }
        return null;
    }

    @Override
    public Object getNativeReaderManager() {
        return this.uhfManager;
    }

    private int getDefaultRegion() {
        return UhfManager.WorkArea_China1;
    }

    @Override
    public boolean startReadingTags(TagListener listener) {
        return this.startReadingTags(listener, false, 0);
    }

    @Override
    public boolean writeUserDataForEpc(String epc, String data) {
        byte[] password = Tools.HexString2Bytes("00000000");
        byte[] dataBytes = Tools.HexString2Bytes(data);

        byte[] epcBytes = Tools.HexString2Bytes(epc);
        uhfManager.selectEPC(epcBytes);
        // Writes from word 0 of the user bank; for example, "AABBCCDD" gives 4 bytes and so 2
        // words.
        boolean success = uhfManager.writeTo6C(password, UhfManager.USER, 0, dataBytes.length / 2, dataBytes);
        uhfManager.unSelect();
        return success;
    }

    @Override
    public List<Tag> listTags(boolean readUserData, int userDataLengthInBytes) {
        // Stays the immutable empty list when the inventory finds nothing, so callers must not add
        // to the result.
        List<Tag> tags = Collections.emptyList();
        List<byte[]> epcList = uhfManager.inventoryRealTime();
        if (epcList != null && epcList.size() > 0) {
            tags = getTags(epcList);
            // Each tag's user data is read from address 0 with its own select, read and unselect;
            // a tag whose read returns null keeps no user data.
            if (readUserData) {
                for (Tag tag : tags) {
                    String userData = this.readUserData(tag.getEpc(), 0, userDataLengthInBytes);
                    if (userData != null) {
                        tag.setUserData(userData);
                    }
                }
            }
        }
        return tags;
    }

    @Override
    public int getMaxPower() {
        return 26;
    }

    @Override
    public int getMinPower() {
        return 16;
    }

    @Override
    public String getReaderName() {
        return "LightPionnerLP006UHF";
    }

    @Override
    public void setDefaultRfidSettings() throws ReaderException {
        //nothing to do
    }

    @Override
    public void sleep() {
        //nothing to do
    }

    @Override
    public void wakeUp(Context context) {
        //nothing to do
    }

    @Override
    public Reader setInventoryTime(int inventoryTime) {
        return this;//nothing to do
    }

    @Override
    public Reader setIdleTime(int idleTime) {
        return this;//nothing to do
    }

    @Override
    public Reader setSession2() throws ReaderException {
        return this;// nothing to do
    }
}
