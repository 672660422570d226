/*
 * Reads ISO 15693 HF tags through a Bluetooth-paired reader. startReadingTags opens a connection
 * to the first usable paired device whose name contains PAN. It then runs a background worker that
 * repeatedly inventories tags and reports each UID to the listener, optionally with block data.
 * The volatile reading flag and readTagsThread are shared between callers and that worker, which
 * runs only while reading is true and it is still the thread stored in readTagsThread. Stopping
 * only clears the flag, while destroy also closes the connection; the power, session and timing
 * setters do nothing.
 */
package com.drabevex.android.rfid;

import android.content.Context;
import android.util.Log;

import com.rfid.api.ADReaderInterface;
import com.rfid.api.BluetoothCfg;
import com.rfid.api.GFunction;
import com.rfid.api.ISO15693Interface;
import com.rfid.api.ISO15693Tag;

import java.util.ArrayList;
import java.util.List;

public class AndeaReader  implements Reader{
    
    /**
     * RFID reader interface
     */
    private ADReaderInterface rfidReader = new ADReaderInterface();
    
    /**
     * BlueTooth connection string
     */
    private String conStr = null;
    
    /**
     * ISO15693 tag operating interface
     */
    private ISO15693Interface tagIsoService = new ISO15693Interface();
    
    
    /**
     * Written by startReadingTags and stopReadingTags, and read by the worker between library
     * calls and before each listener call.
     */
    private volatile boolean reading = false;
    
    /**
     * Identity of the current worker; an older worker that finds another thread here leaves its
     * loop.
     */
    private volatile Thread readTagsThread = null;

    @Override
    public Type getReaderType() {
        return Type.HF;
    }
    
    
    /**
     * Walks the paired devices in order and stops at the first matching name that opens with
     * RDR_Open returning 0, or at once when the reader is already open. A matching device that
     * fails to open is skipped for the next one. Returns false when no devices are paired or none
     * of them works.
     */
    private boolean rfidConnect() {

        ArrayList<BluetoothCfg> pairedDeviceList = ADReaderInterface.GetPairBluetooth();
        
        boolean connected = false;
        if (pairedDeviceList != null && !pairedDeviceList.isEmpty()) {
            for (BluetoothCfg btDevice : pairedDeviceList) {
                if (btDevice.GetName().contains("PAN")
                        || (btDevice.GetName().contains("RPAN"))) {
                    // conStr keeps the connection string of the last matching device tried.
                    conStr = String.format("RDType=%s;CommType=BLUETOOTH;Name=%s", "RPAN",
                            btDevice.GetName());
                    
                    if (!rfidReader.isReaderOpen()){
                        int ret = rfidReader.RDR_Open(this.conStr);
                        
                        
                        if (ret == 0) {
                            connected = true;
                            break;
                        }
                    } else {
                        connected = true;
                        break;
                    }
                }
            }
        }

        return connected;
    }
    
    
    @Override
    public void initialize() {
        
        //do nothing
    }

    /**
     * Returns false only when no connection could be made. Otherwise it returns true as soon as
     * the worker is started, before any inventory result is known.
     */
    @Override
    public boolean startReadingTags(final TagListener listener, final boolean readUserData, final int userDataLength ) {
        
        
        if (!rfidConnect()){
            //cannot connect. return false
            return false;
        }
        
        // The previous worker is signalled through the flag and given 100 ms to notice. It is not
        // joined: a worker that is no longer readTagsThread ends at its next loop check.
        if (readTagsThread != null){
            reading = false;
            
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                //ignore
            }
        }
        
        reading = true;
        
        
        // Each pass of the worker builds fresh inventory parameters, runs one inventory and drains
        // its reports. The worker exits on a cleared flag, a replaced thread or any exception.
        readTagsThread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    while (reading && readTagsThread == Thread.currentThread()) {
                        //create inventory parameters individually
                        Object invenParamSpecList = ADReaderInterface.RDR_CreateInvenParamSpecList();
                        ISO15693Interface.ISO15693_CreateInvenParam(
                                invenParamSpecList, (byte) 0x00, false, (byte) 0x00, (byte) 0x00);

                        //a successful return does not mean that a tag is in range
                        int ret = rfidReader.RDR_TagInventory((byte) 2, null, 0, invenParamSpecList);

                        if (ret == 0) {
                            //success, get the first tag report
                            Object tagDataReport = rfidReader.RDR_GetTagDataReport((byte) 1);

                            while (reading && readTagsThread == Thread.currentThread() && tagDataReport != null) {
                                String tagId = null;
                                String tagData = null;
                                ISO15693Tag isoTag = new ISO15693Tag();
                                int parseRet = ISO15693Interface.ISO15693_ParseTagDataReport(
                                        tagDataReport, isoTag);
                                // A report that fails to parse produces no tag, but the loop still
                                // moves on to the next report.
                                if (parseRet == 0) {

                                    long connectHandle = 0x01;

                                    if (reading && readUserData){
                                        
                                        ret = tagIsoService.ISO15693_Connect(rfidReader, connectHandle,
                                            (byte) 0x01, isoTag.uid);
                                        
                                        // User data is attached only when connect, GetSystemInfo
                                        // and the block read return 0. Otherwise the tag is
                                        // reported with its UID alone.
                                        if (ret == 0) {
                                            
                                            byte[] uID = new byte[8];
                                            byte[] dsfID = new byte[1];
                                            byte[] afi = new byte[1];
                                            long[] blockNum = new long[1];
                                            long[] blockLen = new long[1];
                                            byte[] icRef = new byte[1];
                                            ret = tagIsoService.ISO15693_GetSystemInfo(uID, dsfID, afi, blockNum,
                                                    blockLen, icRef);

                                            if (ret == 0) {

                                                // Ten blocks are requested from block 0 into a
                                                // 40-byte buffer, four bytes per block, and the
                                                // whole buffer is hex-encoded as the user data.
                                                byte[] buf = new byte[4 * 10];
                                                Long bufLen = 0L;

                                                ret = tagIsoService.ISO15693_ReadMultiBlocks(false, 0, 10, 0,
                                                        buf, bufLen);

                                                if (ret == 0) {
                                                    tagData = GFunction.encodeHexStr(buf);
                                                }
                                            }
                                        }

                                    }
                                    
                                    

                                    tagId = GFunction.encodeHexStr(isoTag.uid);
                                    
                                    Tag readTag = new Tag(tagId);
                                    
                                    if(tagData != null) {
                                        readTag.setUserData(tagData);
                                    }

                                    // Checked again so that a tag parsed after the flag was
                                    // cleared is not reported.
                                    if (reading) {
                                        listener.onTagReadEvent(readTag);
                                    }

                                }

                                //Get the next tag report
                                tagDataReport = rfidReader.RDR_GetTagDataReport((byte) 2);

                            }
                        } else {
                            // Any non-zero inventory result closes the reader connection and ends
                            // the worker through the error path below.
                            rfidReader.RDR_Close();
                            throw new ReaderException("Tag inventory failed with " + ret);
                        }
                    }

                } catch (Exception ex) {
                    Log.e("AndeaReader", "Error reading tags", ex);
                    try {
                        destroy();
                    } catch (Exception ex1) {
                        Log.e("AndeaReader",
                                "Error closing rfid reader conenction after error", ex1);
                    }

                    listener.onReaderError(ex);
                }
            }
        });
        
        readTagsThread.start();

        return true;
    }

    @Override
    public boolean startReadingTags(TagListener listener) {
        return startReadingTags(listener, false, 0);
    }

    @Override
    public List<Tag> listTags(boolean readUserData, int userDataLengthInBytes) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Only clears the flag. The worker finishes its current library call before noticing, and the
     * connection stays open until destroy.
     */
    @Override
    public void stopReadingTags() {
        
        reading = false;
    }

    @Override
    public void wakeUp(Context context) {
        //do nothing
    }

    @Override
    public void sleep() {
        //do nothing
    }

    /**
     * Called from the worker's error path as well as by callers; it stops the worker through the
     * flag before closing.
     */
    @Override
    public void destroy() {
        stopReadingTags();
        if (this.rfidReader.isReaderOpen())
            this.rfidReader.RDR_Close();
    }

    @Override
    public Reader setPower(int powerlevel) throws ReaderException {
        //do nothing
        return this;
    }

    @Override
    public Reader setSession2() throws ReaderException {
        //do nothing
        return this;
    }

    @Override
    public void initialize(Context context) throws ReaderException {
        initialize();
    }

    @Override
    public String readUserData(String epc, int startAddress, int length) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean writeUserDataForEpc(String epc, String userData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * A fixed 0 to 1 range is reported, and setPower ignores the level.
     */
    @Override
    public int getMaxPower() {
        return 1;
    }

    @Override
    public int getMinPower() {
        return 0;
    }

    @Override
    public void setDefaultRfidSettings() throws ReaderException {
        //do nothing
    }

    @Override
    public void disconnect() {
        //do nothing
    }

    @Override
    public Reader setIdleTime(int idleTime) {
        //do nothing
        return this;
    }
    
    @Override
    public Reader setInventoryTime(int inventoryTime) {
        //do nothing
        return this;
    }

    @Override
    public Object getNativeReaderManager() {
        return this.rfidReader;
    }

    @Override
    public String getReaderName() {
        return "AndeaHF";
    }
}
