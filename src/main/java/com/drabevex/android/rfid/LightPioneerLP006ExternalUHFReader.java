/*
 * Drives a UHF reader through UHFRManager, which initialize(Context) obtains; until then the
 * manager is null and reading, power and data calls fail. startReadingTags runs a worker that
 * repeatedly performs a short timed inventory, turns the results into Tags, optionally reads user
 * data for each, and passes them to the listener. listTags instead does one inventory on the
 * calling thread. Inventory, stop and close calls all synchronize on the manager, so the worker,
 * listTags, stopReadingTags and destroy never issue them at the same time. The AtomicBoolean
 * reading flag and the readerThread identity decide when a worker ends.
 */
package com.drabevex.android.rfid;

import android.content.Context;
import android.util.Log;

import cn.pda.serialport.Tools;

import com.handheld.uhfr.UHFRManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LightPioneerLP006ExternalUHFReader implements Reader {

    private UHFRManager uhfRManager;

    private AtomicBoolean reading = new AtomicBoolean(false);

    private volatile Thread readerThread;

    @Override
    public Type getReaderType() {
        return Type.UHF;
    }

    /**
     * Always fails, because this reader needs initialize(Context).
     */
    @Override
    public void initialize() throws ReaderException {
        throw new ReaderException(
                new UnsupportedOperationException("a context object is required for initalize"));
    }

    @Override
    public boolean startReadingTags(
            final TagListener listener,
            final boolean readUserData,
            final int userDataLengthInBytes) {

        // Stops a running worker by clearing the flag, spinning at most 100 iterations while it
        // ends, then interrupting it. A worker that is no longer readerThread ends at its next check.
        if (readerThread != null && readerThread.isAlive()) {
            //reader is already running, stop existing reader thread before starting a new one
            reading.set(false);
            for (int i = 0; readerThread.isAlive() && i < 100; i++) {
                //briefly spin while the current thread ends
            }
            readerThread.interrupt();
        }

        // A worker starts only when the flag is clear; otherwise nothing new is started, and true
        // is still returned.
        if (!reading.get()) {
            reading.set(true);

            readerThread = new Thread() {

                @Override
                public void run() {

                    // The loop ends once reading is cleared, including by stopReadingTags in the
                    // error path below, or once a newer worker has replaced this one in
                    // readerThread.
                    while (reading.get() && readerThread == this) {

                        List<com.uhf.api.cls.Reader.TAGINFO> tags = null;
                        // Region, fast mode and inventory filter are set on every pass, before a
                        // timed inventory of 50, all under the manager lock. On an exception,
                        // stopReadingTags re-enters the same monitor, which Java allows. The
                        // listener then gets onReaderError, and the loop ends because the flag is
                        // now false.
                        synchronized (uhfRManager) {
                            try {
                                uhfRManager.setRegion(com.uhf.api.cls.Reader.Region_Conf.RG_NA);

                                uhfRManager.setCancleFastMode();

                                uhfRManager.setCancleInventoryFilter();

                                tags = uhfRManager.tagInventoryByTimer((short) 50);
                            } catch (Exception e) {
                                Log.e(getReaderName(), "error reading tags", e);

                                stopReadingTags();
                                listener.onReaderError(e);
                            }
                        }

                        // Tags are handed out after the lock is released, so stopReadingTags and
                        // listTags can take the lock while the listener runs.
                        if (reading.get()) {
                            if (tags != null && tags.size() > 0) {
                                List<Tag> flyTags = getTags(tags);
                                for (Tag tag : flyTags) {
                                    if (!reading.get() || readerThread != this) {
                                        break;
                                    }

                                    // User data is read per tag outside the lock, from start
                                    // address 0. A null result leaves the tag without user data.
                                    if(readUserData){
                                        String userData = readUserData(tag.getEpc(), 0, userDataLengthInBytes);
                                        if (userData != null){
                                            tag.setUserData(userData);
                                        }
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
     * Builds one Tag per TAGINFO, with its EPC converted by Tools.Bytes2HexString from the first
     * Epclen bytes of EpcId.
     */
    private List<Tag> getTags(List<com.uhf.api.cls.Reader.TAGINFO> tagInfos) {
        List<Tag> tags = new ArrayList<>();

        for (com.uhf.api.cls.Reader.TAGINFO tagInfo : tagInfos) {
            String epcToShow = Tools.Bytes2HexString(tagInfo.EpcId, tagInfo.Epclen);
            Tag tag = new Tag(epcToShow);
            tags.add(tag);
        }
        return tags;
    }

    /**
     * The -1 length goes unused, because user data reading is off.
     */
    @Override
    public boolean startReadingTags(final TagListener listener) {
        return startReadingTags(listener, false, -1);
    }

    /**
     * Runs one inventory on the caller's thread under the manager lock. It returns
     * Collections.EMPTY_LIST, which cannot be modified, when nothing is found or an error is
     * logged. The finally block calls stopReadingTags, which clears reading, so any running worker
     * also ends after a listTags call.
     */
    @Override
    public List<Tag> listTags(boolean readUserData, int userDataLengthInBytes) {
        List<Tag> tags = Collections.EMPTY_LIST;
        List<com.uhf.api.cls.Reader.TAGINFO> tagInfos = null;
        synchronized (uhfRManager) {
            try {
                uhfRManager.setRegion(com.uhf.api.cls.Reader.Region_Conf.RG_NA);

                uhfRManager.setCancleFastMode();

                uhfRManager.setCancleInventoryFilter();

                tagInfos = uhfRManager.tagInventoryByTimer((short) 50);

                if (tagInfos != null && tagInfos.size() > 0) {
                    tags = getTags(tagInfos);
                    
                    if (readUserData){
                        for (Tag tag : tags) {

                            String userData = readUserData(tag.getEpc(), 0, userDataLengthInBytes);
                            if(userData != null){
                                tag.setUserData(userData);
                            }
                            

                        }
                    }
                }

            } catch (Exception e) {
                Log.e(getReaderName(), "error reading tags", e);
            } finally {
                stopReadingTags();
            }
        }

        return tags;
    }

    /**
     * Clears the flag before taking the lock, so a worker waiting on the lock finds it cleared.
     * stopTagInventory waits until any inventory pass in progress releases the manager. Before
     * initialize, only the flag is cleared.
     */
    @Override
    public void stopReadingTags() {

        reading.set(false);

        if (uhfRManager != null) {
            synchronized (uhfRManager) {
                uhfRManager.stopTagInventory();
            }
        }
    }

    @Override
    public void wakeUp(Context context) {
        //noop
    }

    @Override
    public void sleep() {
        //noop
    }

    @Override
    public void disconnect() {
        reading.set(false);
    }

    /**
     * Closes the manager but keeps the reference, so getNativeReaderManager still returns the
     * closed instance.
     */
    @Override
    public void destroy() {
        reading.set(false);
        if (uhfRManager != null) {
            synchronized (uhfRManager) {
                uhfRManager.close();
            }
        }
    }

    @Override
    public int getMaxPower() {
        return 30;
    }

    @Override
    public int getMinPower() {
        return 5;
    }

    /**
     * Clamps the level to the 5 to 30 range from getMinPower and getMaxPower and passes the same
     * value for both arguments: 40 becomes 30, 2 becomes 5, and 20 stays 20.
     */
    @Override
    public Reader setPower(int powerlevel) throws ReaderException {

        if (powerlevel > getMaxPower()) {
            uhfRManager.setPower(getMaxPower(), getMaxPower());
        } else if (powerlevel < getMinPower()) {
            uhfRManager.setPower(getMinPower(), getMinPower());
        } else {
            uhfRManager.setPower(powerlevel, powerlevel);
        }

        return this;
    }

    @Override
    public Reader setSession2() throws ReaderException {
        //noop
        return this;
    }

    @Override
    public void initialize(Context context) throws ReaderException {
        uhfRManager = UHFRManager.getIntance(context);
    }

    /**
     * Reads length units from startAddress for the tag matched by its EPC bytes. Returns an empty
     * string when the library gives null, no bytes, or a first byte of 0x09; otherwise it returns
     * the trimmed conversion of the whole result.
     */
    @Override
    public String readUserData(String epc, int startAddress, int length) {

        String data = "";
        byte[] accessPassword = Tools.HexString2Bytes("00000000");

        byte[] epcDataBytes = Tools.HexString2Bytes(epc);

        int maskmem = 1;
        int maskadr = 2;

        byte[] datas = uhfRManager.getTagDataByFilter(0x03, startAddress, length, accessPassword, (short) 100, epcDataBytes, maskmem, maskadr, true);

        if (datas != null && datas.length > 0 && datas[0] != 0x09) {
            data = Tools.Bytes2HexString(datas, datas.length).trim();
        }
        return data;
    }

    @Override
    public Object getNativeReaderManager() {
        return this.uhfRManager;
    }

    /**
     * userData is converted to bytes with Tools.HexString2Bytes, and the byte count is passed as
     * the write length, so "0A0B" writes 2. Returns true only when the result equals MT_OK_ERR.
     */
    @Override
    public boolean writeUserDataForEpc(String epc, String userData) {
        boolean result = false;

        byte[] tagData = Tools.HexString2Bytes(userData);
        int wNum = tagData.length;

        byte[] accessPassword = Tools.HexString2Bytes("00000000");

        byte[] epcDataBytes = Tools.HexString2Bytes(epc);

        com.uhf.api.cls.Reader.READER_ERR ret = uhfRManager.writeTagDataByFilter((char) 3, 0x00, tagData, wNum,
                accessPassword, (short) 1000, epcDataBytes, 1, 2, true);

        if (ret != null && ret.equals(com.uhf.api.cls.Reader.READER_ERR.MT_OK_ERR)) {
            result = true;
        }
        return result;
    }

    @Override
    public void setDefaultRfidSettings() throws ReaderException {
        //noop
    }

    @Override
    public String getReaderName() {
        return "LightPionnerLP006ExternalUHF";
    }

    @Override
    public Reader setIdleTime(int idleTime) {
        //noop
        return this;
    }

    @Override
    public Reader setInventoryTime(int inventoryTime) {
        //noop
        return this;
    }
}
