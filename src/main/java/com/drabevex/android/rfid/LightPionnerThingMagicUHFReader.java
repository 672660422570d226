/*
 * Drives a LightPioneer UHF module of the ThingMagic kind through the vendor's UHFManager
 * singleton. initialize powers up the RFID module, then sets the protocol, the Australian
 * frequency region and read power 30; it throws ReaderException if the module does not start.
 * startReadingTags turns on continuous inventory and spawns a thread that polls the manager's EPC
 * buffer. That thread decodes each entry into a Tag, optionally reads the tag's user bank, and
 * hands the tag to the listener. Stop, disconnect and destroy clear the shared volatile reading
 * flag, and the first two also stop the inventory.
 */
package com.drabevex.android.rfid;

import android.content.Context;
import android.util.Log;

import cn.pda.serialport.Tools;

import com.pda.uhfm.EPCDataModel;
import com.pda.uhfm.FreRegion;
import com.pda.uhfm.UHFManager;

import java.util.List;

public class LightPionnerThingMagicUHFReader implements Reader {

    private UHFManager uhfManager;
    private volatile Thread readerThread;
    private volatile boolean reading;

    @Override
    public Type getReaderType() {
        return Type.UHF;
    }

    @Override
    public void initialize() throws ReaderException {
        this.uhfManager = UHFManager.getInstance();
        try {
            // Pauses half a second before initRfid; an interrupt only prints its stack trace, and
            // initialization continues.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        boolean rfidOn = uhfManager.initRfid();
        // On failure the manager is closed before throwing, so the caller gets an exception
        // instead of a half-started reader.
        if (!rfidOn) {
            this.uhfManager.close();
            throw new ReaderException("Could not initialize rfid reader");
        }

        // The three setting results are only logged, with the reader name as the log tag; a false
        // result does not stop initialization.
        boolean protocolSet = uhfManager.setProtocol("0005");
        boolean freqBandChange = uhfManager.setFreBand(FreRegion.TMR_REGION_Australia);
        boolean powerChange = uhfManager.setReadPower(30);
        Log.d(this.getReaderName(), "protocolSet=" + protocolSet);
        Log.d(this.getReaderName(), "freqBandChange=" + freqBandChange);
        Log.d(this.getReaderName(), "powerChange=" + powerChange);
    }

    @Override
    public boolean startReadingTags(final TagListener listener, final boolean readUserData, final int userDataLengthInBytes) {

        // A call while already reading neither restarts the inventory nor starts a thread, and
        // still returns true.
        if (!this.reading) {
            this.reading = true;
            // Inventory is started before the thread exists, since the thread only polls buffered
            // EPC data.
            uhfManager.startInventory(false);
            readerThread = new Thread() {

                @Override
                public void run() {
                    // Polls without pausing, and ends when reading is cleared or a later start
                    // replaces readerThread.
                    while (reading && readerThread == this) {
                        // The poll, the decode, any user-data read and the callback all run while
                        // holding the manager's lock, so a slow listener delays the next poll.
                        synchronized (uhfManager) {
                            byte[] datas = uhfManager.getEPCByteBuff();
                            if (datas != null) {
                                EPCDataModel epcModel = uhfManager.getEPC(datas);
                                if (epcModel != null && reading) {
                                    byte[] epcBytes = epcModel.EPC;
                                    int rssi = epcModel.RSSI;
                                    String epcTagId = Tools.Bytes2HexString(epcBytes, epcBytes.length);
                                    Tag tag = new Tag(epcTagId);
                                    // Checked again just before delivery, so no tag reaches the
                                    // listener after a stop.
                                    if (!reading || readerThread != this) {
                                        return;
                                    }
                                    if (readUserData) {
                                        tag = readUserDataForTag(tag, 0, userDataLengthInBytes);
                                    }
                                    listener.onTagReadEvent(tag);
                                }
                            }
                        }
                    }
                }
            };
            readerThread.start();
        }
        return true;
    }

    /**
     * Reads userDataLengthInBytes from the user bank at startAddress for the tag's EPC; user data
     * is set only when the result is non-empty and its hex string is not blank, otherwise the Tag
     * is returned unchanged.
     */
    private Tag readUserDataForTag(Tag tag, int startAddress, int userDataLengthInBytes) {
        byte[] epcBytes = Tools.HexString2Bytes(tag.getEpc());
        byte[] password = Tools.HexString2Bytes("00000000");
        byte[] data = uhfManager.readDataByEPC(epcBytes, password, UHFManager.USER, startAddress, userDataLengthInBytes);
        if (data != null && data.length > 0) {
            String userData = Tools.Bytes2HexString(data, data.length);
            if (userData.trim().length() > 0) {
                tag.setUserData(userData);
            }
        }
        return tag;
    }

    @Override
    public void stopReadingTags() {
        // The flag is cleared before the inventory stops, so the thread stops delivering even if
        // it still decodes a buffered entry.
        this.reading = false;
        if (this.uhfManager != null) {
            this.uhfManager.stopInventory();
        }
    }

    @Override
    public void disconnect() {
        this.reading = false;
        if (this.uhfManager != null) {
            this.uhfManager.stopInventory();
        }
    }

    @Override
    public void destroy() {
        this.reading = false;
        if (this.uhfManager != null) {
            this.uhfManager.close();
        }
    }

    @Override
    public Reader setPower(int power) throws ReaderException {
        // Power is clamped to 0..30, so setPower(45) sets 30 and setPower(-5) sets 0.
        if (power > getMaxPower()) {
            uhfManager.setReadPower(getMaxPower());
        } else if (power < getMinPower()) {
            uhfManager.setReadPower(getMinPower());
        } else {
            uhfManager.setReadPower(power);
        }
        return this;
    }

    @Override
    public void initialize(Context context) throws ReaderException {
        this.initialize();
    }

    @Override
    public String readUserData(String epc, int startAddress, int lengthInBytes) {
        // Wraps the EPC in a new Tag only to reuse readUserDataForTag; the result is whatever user
        // data that tag ends up holding.
        return this.readUserDataForTag(new Tag(epc), startAddress, lengthInBytes).getUserData();
    }

    @Override
    public Object getNativeReaderManager() {
        return this.uhfManager;
    }

    @Override
    public boolean startReadingTags(TagListener listener) {
        // The value -1 never reaches a read, because readUserData is false.
        int dataLength = -1;
        return this.startReadingTags(listener, false, dataLength);
    }

    @Override
    public boolean writeUserDataForEpc(String epc, String data) {
        // This driver does not implement writing or listing, and both calls throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Tag> listTags(boolean readUserData, int userDataLengthInBytes) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getMaxPower() {
        return 30;
    }

    @Override
    public int getMinPower() {
        return 0;
    }

    @Override
    public String getReaderName() {
        return "LightPionnerLP006-Thinkmagic-UHF";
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
