/*
 * Drives a UHF reader obtained from ATRfidManager. initialize connects to the shared reader
 * instance, the setters change its properties and persist them with saveProperties, and
 * startReadingTags attaches one event listener and starts a 6C inventory. Tag callbacks arrive on
 * that listener: the PC word is stripped from each reported EPC, and the resulting Tag is handed
 * to the caller on a fresh thread. stopReadingTags stops the action and removes the listener.
 * Methods that call into mReader need initialize to have run, and destroy not to have run since,
 * because mReader is null otherwise.
 */
package com.drabevex.android.rfid;

import android.content.Context;
import android.util.Log;

import com.ellevio.lib.dev.ATRfidManager;
import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.event.RfidReaderEventListener;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.param.SelectionMask6c;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.InventoryTarget;
import com.ellevio.lib.dev.rfid.type.MaskActionType;
import com.ellevio.lib.dev.rfid.type.MaskTargetType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.util.SysUtil;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;

/**
 *
 * ATID911 Reader specific implementation of Reader
 *
 */
public class ATID911NUHFReader implements Reader {

    /**
     * Shared reader from ATRfidManager.getInstance(); null until initialize and again after
     * destroy.
     */
    private ATRfidReader mReader = null;

    /**
     * Set true only when an inventory starts with NoError, and cleared by stopReadingTags.
     */
    private boolean readingTags = false;

    @Override
    public Type getReaderType() {
        return Type.UHF;
    }

    /**
     * Returns -1 when the library throws while reading the power range.
     */
    @Override
    public int getMaxPower() {
        try {
            return mReader.getPowerRange().getMax();
        } catch (ATRfidReaderException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Mirrors getMaxPower, using the lower bound and returning -1 on failure.
     */
    @Override
    public int getMinPower() {
        try {
            return mReader.getPowerRange().getMin();
        } catch (ATRfidReaderException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Connects only when the reader is not already in the Connected state. If it was already
     * connected, connected stays false, so getPowerRange runs only after a fresh successful
     * connect. Any exception, including one from connect, is logged and rethrown as
     * ReaderException.
     */
    @Override
    public void initialize() throws ReaderException {
        mReader = ATRfidManager.getInstance();
        boolean connected = false;

        try {

            if (!ConnectionState.Connected.equals(mReader.getState())) {

                connected = mReader.connect();

                try {
                    // Pauses 100 ms after connecting before the reader is used again; an interrupt
                    // just ends the pause early.
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            }

            Log.d("ATID911UHF", "conencted to rfid reader");

            if (connected) {
                mReader.getPowerRange();
            }

        } catch (Exception ex) {
            Log.e("ATID911UHF", String.format(Locale.US, "Error initializing rfid reader", ex));
            throw new ReaderException("Error initializing rfid reader", ex);
        }

    }

    /**
     * Connects first if needed without checking the connect result. The method then depends on
     * inventory6cTag: it returns true, and marks reading, only when that call gives NoError.
     */
    @Override
    public boolean startReadingTags(final TagListener listener, boolean readUserData,
            int userDataLengthInBytes
    ) {

        if (!ConnectionState.Connected.equals(mReader.getState())) {
            mReader.connect();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {

            }
        }
        // Removing any earlier listener first leaves only the newly built one attached, even when
        // this method is called repeatedly.
        mReader.removeEventListener();
        RfidReaderEventListener eventListener = new RfidReaderEventListener() {

            @Override
            public void onReaderStateChanged(ATRfidReader reader, final ConnectionState state) {

            }

            @Override
            public void onReaderReadTag(ATRfidReader reader, String epc, float rssi, float phase) {

                String tagEpc = epc;

                // rfidReaderReportsPCInEpc always returns true here, so every reported EPC passes
                // through extractEpc.
                if (ATID911NUHFReader.this.rfidReaderReportsPCInEpc()) {
                    tagEpc = ATID911NUHFReader.this.extractEpc(epc);
                }

                final Tag tag = new Tag(tagEpc);

                // Each tag is delivered on its own new thread, so the listener runs off the
                // library's callback thread and its calls may overlap or arrive out of order.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        listener.onTagReadEvent(tag);
                    }
                };
                thread.start();

            }

            @Override
            public void onReaderResult(ATRfidReader reader, ResultCode resultCode,
                    ActionState actionState, String epc, String data, float rssi, float phase
            ) {

                Log.d("ATID911UHF", String.format(Locale.US, "onReaderResult. resultCode " + resultCode.toString() + " actionState " + actionState.toString() + " s " + epc));
            }

            @Override
            public void onReaderActionChanged(ATRfidReader reader, final ActionState state) {

            }
        };
        mReader.setEventListener(eventListener);

        ResultCode resultcode = mReader.inventory6cTag();

        boolean readerStarted;

        if (ResultCode.NoError.equals(resultcode)) {
            readerStarted = true;
            this.readingTags = true;
        } else {
            readerStarted = false;
        }

        return readerStarted;
    }

    /**
     * Treats the first four hex characters as the PC word, and the top five bits of its first byte
     * as a count of four-character groups that follow it. Example: "3000" followed by 24 hex
     * digits. 0x30 is 00110000, whose top five bits 00110 give 6, and 6 * 4 + 4 = 28, so
     * characters 4 to 27 are returned. Strings of four characters or fewer, or shorter than the
     * computed end, come back unchanged.
     */
    private String extractEpc(String epc) {

        //break pc from epc
        if (epc.length() > 4) {

            String pcstr = epc.substring(0, 2);

            // A first byte that is not hex makes BigInteger throw NumberFormatException inside the
            // tag callback.
            BigInteger bigInt = new BigInteger(pcstr, 16);

            // toString(2) drops leading zeros. The binary digits are therefore parsed as a decimal
            // number and reformatted with %08d to restore eight places; at most eight digits fit
            // easily in an int.
            String pcBin = bigInt.toString(2);

            pcBin = String.format("%08d", Integer.parseInt(pcBin));

            String pcHex = pcBin.substring(0, 5);

            int nPC = Integer.parseInt(pcHex, 2);

            nPC *= 4;

            nPC += 4;

            if (nPC <= epc.length()) {
                epc = epc.substring(4, nPC);
            }

        }

        return epc;
    }

    /**
     * A failed stop is only logged; the listener is still removed and readingTags cleared either
     * way.
     */
    @Override
    public void stopReadingTags() {

        //stop reading tags
        ResultCode resultCode = mReader.stop();

        if (resultCode != ResultCode.NoError) {
            Log.e("ATID911UHF", String.format(Locale.US,
                    "ERROR. stopAction() - Failed to stop operation [%s]", resultCode));
        }

        mReader.removeEventListener();

        readingTags = false;
    }

    /**
     * Takes a wake lock named after the app before waking the reader module; sleep releases the
     * lock and puts the module to sleep.
     */
    @Override
    public void wakeUp(final Context context) {
        SysUtil.wakeLock(context, SysUtil.getAppName(context));
        ATRfidManager.wakeUp();
    }

    @Override
    public void sleep() {
        SysUtil.wakeUnlock();
        ATRfidManager.sleep();
    }

    /**
     * After destroy, mReader is null, so initialize must run again before any method that uses it.
     */
    @Override
    public void destroy() {
        SysUtil.wakeUnlock();
        ATRfidManager.onDestroy();
        this.mReader = null;
    }

    /**
     * Applies session S2, target A, and a single selection mask in slot 0 over the EPC bank with
     * zero offset and length, enables the mask, and saves everything. setDefaultRfidSettings turns
     * these back to S0, AB and no mask. Returns this for chaining.
     */
    @Override
    public Reader setSession2() throws ReaderException {
        try {
            mReader.setInventorySession(InventorySession.S2);
            mReader.setInventoryTarget(InventoryTarget.A);

            if (!ConnectionState.Connected.equals(mReader.getState())) {
                mReader.connect();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            }

            SelectionMask6c[] list = new SelectionMask6c[1];

            list[0] = new SelectionMask6c(MaskTargetType.SL, MaskActionType.Assert_Deassert,
                    BankType.EPC, 0, 0, "", false);

            mReader.setSelectionMask6c(0, list[0]);
            mReader.setUseSelectionMask(true);

            mReader.saveProperties();
        } catch (ATRfidReaderException ex) {
            Log.e("ATID911UHF", String.format(Locale.US, "Error setting session2 [%s]", ex));
            throw new ReaderException("error setting session 2", ex);
        }

        return this;
    }

    /**
     * Resets the library defaults first, then forces session S0, target AB and the selection mask
     * off, and persists the result.
     */
    @Override
    public void setDefaultRfidSettings() throws ReaderException {
        try {
            this.mReader.defaultProperties();
            mReader.setInventorySession(InventorySession.S0);
            mReader.setInventoryTarget(InventoryTarget.AB);
            mReader.setUseSelectionMask(false);
            mReader.saveProperties();
        } catch (ATRfidReaderException ex) {
            Log.e("ATID911UHF", String.format(Locale.US,
                    "Error setting default rfid settings [%s]", ex));
            throw new ReaderException("error setting default rfid settings", ex);
        }
    }

    /**
     * Failures propagate as ReaderException. setIdleTime and setInventoryTime, by contrast, only
     * log and still return this.
     */
    @Override
    public Reader setPower(int powerlevel) throws ReaderException {

        try {
            mReader.setPower(powerlevel);
            mReader.saveProperties();
        } catch (ATRfidReaderException ex) {
            Log.e("ATID911UHF", String.format(Locale.US,
                    "Error setting power level to " + powerlevel + " [%s]", ex));
            throw new ReaderException("Error setting power level to " + powerlevel, ex);
        }
        return this;
    }

    @Override
    public Reader setIdleTime(int idleTime) {
        try {
            mReader.setIdleTime(idleTime);
            mReader.saveProperties();
        } catch (ATRfidReaderException ex) {
            //ignore
            Log.e("ATID911UHF", String.format(Locale.US,
                    "Error setIdleTime " + idleTime + " [%s]", ex));
        }
        return this;
    }

    @Override
    public Reader setInventoryTime(int inventoryTime) {
        try {
            mReader.setInventoryTime(inventoryTime);
            mReader.saveProperties();
        } catch (ATRfidReaderException ex) {
            //ignore
            Log.e("ATID911UHF", String.format(Locale.US,
                    "Error setInventoryTime " + inventoryTime + " [%s]", ex));
        }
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

    /**
     * Exposes the underlying ATRfidReader; null before initialize or after destroy.
     */
    @Override
    public Object getNativeReaderManager() {
        return mReader;
    }

    @Override
    public boolean startReadingTags(TagListener listener) {
        return startReadingTags(listener, false, 0);
    }

    @Override
    public boolean writeUserDataForEpc(String epc, String userData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Tag> listTags(boolean readUserData, int userDataLengthInBytes) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private boolean rfidReaderReportsPCInEpc() {
        // the reader reports the PC word in front of the EPC
        return true;
    }

    @Override
    public void disconnect() {
        //do nothing
    }

    @Override
    public String getReaderName() {
        return "ATID911";
    }
}
