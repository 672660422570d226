/*
 * Holds one shared barcode scanner for the process behind static methods, counting the callers
 * that hold it. The getInstance variants without a type use the barcode type saved in the device
 * config. If none is saved, they probe four module types in a fixed order with checkDevice, save
 * the first that connects (or None when none do), and call themselves again so the saved-type path
 * builds the scanner. The typed variants construct and connect the scanner once and add one
 * reference per successful call; onDestroy releases a reference and finish drops all of them.
 * wakeUp and sleep keep their own count, so the hardware changes state only at its edges.
 */
package com.ellevio.lib.dev;

import android.content.Context;

import com.ellevio.lib.dev.barcode.except.InvalidScannerTypeException;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.device.DeviceConfigManager;
import com.ellevio.lib.system.device.type.BarcodeModuleType;

public class ATScanManager {

    private static final String TAG = ATScanManager.class.getSimpleName();
    private static final String VERSION = "1.20.2017011300";

    /**
     * Number of successful getInstance calls not yet matched by onDestroy; finish resets it
     * regardless.
     */
    private static int refCount = 0;
    private static ATScanner scanner = null;
    public static Context mContext = null;
    public static boolean mSWDecoder = false;
    
    public static ATScanner getInstance()
    {

        // With a scanner already built, the saved type is ignored and the caller just takes a
        // reference below.
        if (scanner == null) {

            DeviceConfigManager config = DeviceConfigManager.getInstance();

            BarcodeModuleType type = config.getBarcodeType();
            ATLog.i(TAG, "Barcode device type : " + type.toString());
            // Any saved type other than None skips probing and goes straight to construction.
            if (type != BarcodeModuleType.None) {
                return getInstance(type);
            }

            // Probe barcode modules in order
            if (checkDevice(BarcodeModuleType.AT2D4710M_1)) {
                type = BarcodeModuleType.AT2D4710M_1;
            }

            else if (checkDevice(BarcodeModuleType.AT2D5X80I_1)) {
                type = BarcodeModuleType.AT2D5X80I_1;
            }

            else if (checkDevice(BarcodeModuleType.AT1D955M_1)) {
                type = BarcodeModuleType.AT1D955M_1;
            }
            
            else if (checkDevice(BarcodeModuleType.AT2DMDI3x00)) {
                type = BarcodeModuleType.AT2DMDI3x00;
            }

            else {
                // Saving None records that no module answered; since None takes the probe path,
                // the next call probes again.
                config.setBarcodeType(BarcodeModuleType.None);
                config.save();

                return null;
            }

            config.setBarcodeType(type);
            config.save();

            // Calls itself again so the type just saved is read and passed to getInstance(type),
            // which adds this call's single reference. For example, if only AT1D955M_1 connects on
            // a fresh probe, that type is saved and the call returns with refCount 1.
            return getInstance();
        }

        refCount++;
        ATLog.i(TAG, "INFO. getInstance(" + refCount + ")");

        return scanner;
    }

    public static ATScanner getInstance(Context context)
    {

        if (scanner == null) {

            DeviceConfigManager config = DeviceConfigManager.getInstance();

            BarcodeModuleType type = config.getBarcodeType();
            ATLog.i(TAG, "Barcode device type : " + type.toString());
            if (type != BarcodeModuleType.None) {
                return getInstance(type, context);
            }

            // Probe barcode modules in order
            if (checkDevice(BarcodeModuleType.AT2D4710M_1, context)) {
                type = BarcodeModuleType.AT2D4710M_1;
            }

            else if (checkDevice(BarcodeModuleType.AT2D5X80I_1)) {
                type = BarcodeModuleType.AT2D5X80I_1;
            }

            else if (checkDevice(BarcodeModuleType.AT1D955M_1)) {
                type = BarcodeModuleType.AT1D955M_1;
            }
            
            else if (checkDevice(BarcodeModuleType.AT2DMDI3x00)) {
                type = BarcodeModuleType.AT2DMDI3x00;
            }

            else {
                config.setBarcodeType(BarcodeModuleType.None);
                config.save();

                return null;
            }

            config.setBarcodeType(type);
            config.save();

            return getInstance(context);
        	}

        refCount++;
        ATLog.i(TAG, "INFO. getInstance(" + refCount + ")");

        return scanner;
    }

    public static ATScanner getInstance(BarcodeModuleType type)
    {
        // A failed constructor or connect leaves the shared scanner null and takes no reference,
        // so a later call can retry.
        if (scanner == null) {
            try {
                scanner = new ATScanner(type);
            } catch (InvalidScannerTypeException e) {
                scanner = null;
                ATLog.e(TAG, "ERROR. Failed to allocate scanner instance(" + type + ")", e);
                return null;
            }

            if (!scanner.connect()) {
                scanner = null;
                ATLog.e(TAG, "ERROR. Failed to connect device(" + type + ")");
                return null;
            }

            ATLog.i(TAG, "INFO. Allocate new barcode scanner(" + type + ")");
        }

        // Obtain caller token.
        refCount++;

        ATLog.i(TAG, "INFO. Get barcode scanner instance (" + type + ") - [" + refCount + "]");
        return scanner;
    }

    public static ATScanner getInstance(BarcodeModuleType type, Context context)
    {
        if (scanner == null) {
            try {
            	// Only AT2D4710M_1 is built with the caller's context; other types use the
            	// constructor without it.
            	if (type == BarcodeModuleType.AT2D4710M_1)
            		scanner = new ATScanner(type, context);
            	else
            		scanner = new ATScanner(type);
            		
            } catch (InvalidScannerTypeException e) {
                scanner = null;
                ATLog.e(TAG, "ERROR. Failed to allocate scanner instance(" + type + ")", e);
                return null;
            }

            if (!scanner.connect()) {
                scanner = null;
                ATLog.e(TAG, "ERROR. Failed to connect device(" + type + ")");
                return null;
            }

            ATLog.i(TAG, "INFO. Allocated new barcode scanner(" + type + ")");
        }

        // Obtain caller token.
        refCount++;

        ATLog.i(TAG, "INFO. Get barcode scanner instance (" + type + ") - [" + refCount + "]");
        return scanner;
    }

    public static void onDestroy()
    {
        // Release caller token.
        refCount--;

        // Check to reuse scanner instance.
        if (refCount <= 0) {
            if (scanner != null) {
                scanner.destroy();
            }

            scanner = null;
            mWakeUpCount = 0;

            ATLog.i(TAG, "INFO. Destroy barcode scanner");
        }

        ATLog.i(TAG, "INFO. Destroy barcode scanner instance (" + refCount + ")");
    }

    public static void finish()
    {
        // Drops every outstanding reference at once, so callers still holding the old scanner are
        // no longer counted.
        refCount = 0;

        if (scanner != null) {
            scanner.destroy();
        }

        scanner = null;
        mWakeUpCount = 0;
    }

    public static int getRefCount()
    {
        return refCount;
    }

    public static boolean checkDevice(BarcodeModuleType type)
    {
        ATLog.i(TAG, "+++INFO. Checked Device (%s)", type);
        // This local shadows the shared field, so probing never replaces or destroys the shared
        // scanner.
        ATScanner scanner = null;

        // Get barcode scaner instance.
        try {
            scanner = new ATScanner(type);
        } catch (InvalidScannerTypeException e) {
            ATLog.e(TAG, e, "ERROR. Failed to check device to scanner instance(%s)", type);
            return false;
        }

        // Connect barcode scanner.
        if (!scanner.connect()) {
            ATLog.e(TAG, "ERROR. Failed to check device to connect device(%s)", type);
            return false;
        }

        // Success means the module could be built and connected; the probe instance is destroyed
        // right after.
        scanner.destroy();

        ATLog.i(TAG, "---INFO. Checked Device (%s)", type);
        return true;
    }

    public static boolean checkDevice(BarcodeModuleType type, Context context)
    {
        ATLog.i(TAG, "+++INFO. Checked Device (%s)", type);
        ATScanner scanner = null;

        // Get barcode scaner instance.
        try {
        	if (type == BarcodeModuleType.AT2D4710M_1)
        		scanner = new ATScanner(type, context);
        	else
        		scanner = new ATScanner(type);
        		
        } catch (InvalidScannerTypeException e) {
            ATLog.e(TAG, e, "ERROR. Failed to check device to scanner instance(%s)", type);
            return false;
        }

        // Connect barcode scanner.
        if (!scanner.connect()) {
            ATLog.e(TAG, "ERROR. Failed to check device to connect device(%s)", type);
            return false;
        }

        scanner.destroy();

        ATLog.i(TAG, "---INFO. Checked Device (%s)", type);
        return true;
    }
    
    /**
     * Separate from refCount: counts wakeUp calls not yet matched by sleep.
     */
    private static int mWakeUpCount = 0;
    
    public static void wakeUp() {

    	ATLog.i(TAG, "+++INFO. wakeUp()");
        if (scanner == null) {
            ATLog.e(TAG, "ERROR. wakeUp() - Failed to invalidate reader instance");
            return;
        }
        // Only the wakeUp that lifts the count from zero or below wakes the scanner; after two
        // wakeUp calls the count is 2 and the hardware was woken once.
        if (mWakeUpCount <= 0) {
	        ATLog.d(TAG, "DEBUG. wakeUp() - do wakeUp");
        	scanner.wakeUp();
        }
		mWakeUpCount++;
        ATLog.i(TAG, "---INFO. wakeUp() - [Wakeup Count : %d]", mWakeUpCount);
    }
    
    public static void sleep()
    {
    	ATLog.i(TAG, "+++INFO. sleep()");
        if (scanner == null) {
            ATLog.e(TAG, "ERROR. sleep() - Failed to invalidate reader instance");
            return;
        }

        // Nothing is stopped first, unlike the RFID manager's sleep. The scanner sleeps only when
        // the count drops to zero or below: from 2, the first sleep leaves it awake and the second
        // puts it to sleep.
        mWakeUpCount--;
        if (mWakeUpCount <= 0) {
	        ATLog.d(TAG, "DEBUG. sleep() - do sleep");
        	scanner.sleep(); 
        }
        ATLog.i(TAG, "---INFO. sleep() - [Wakeup Count : %d]", mWakeUpCount);
    }	

    public static String getVersion()
    {
        return VERSION;
    }
}
