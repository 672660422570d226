/*
 * Keeps one process-wide UHF RFID reader behind static methods and shares it between callers with
 * a reference count. getInstance builds the reader for the module type saved in the device config;
 * other saved values make it probe every module type through checkAutoModule and checkModule and
 * save the first that passes its check. Each successful call adds one reference, and onDestroy
 * stops any running action and drops one, destroying the reader when none remain. wakeUp and sleep
 * form a second counted pair, so the hardware is woken on the first wakeUp and put to sleep only
 * when sleep calls bring the count back to zero.
 */
package com.ellevio.lib.dev;

import com.ellevio.lib.dev.rfid.ATRfid900MAReader;
import com.ellevio.lib.dev.rfid.ATRfidATX00S1Reader;
import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.device.DeviceConfigManager;
import com.ellevio.lib.system.device.type.RfidModuleType;

/**
 * UHF manager class
 */
public class ATRfidManager
{
    //------------------------------------------------------------------------------
    // Constants

    /** Log debug flag */
    private static final boolean DEBUG = true;
    /** Log class name */
    private static final String TAG = ATRfidManager.class.getSimpleName();
    /** Log level  (0: none, 1: info) */
    private static final int LEVEL = 1;

    /** Version */
    private static final String VERSION = "2.26.2017021700";


    //------------------------------------------------------------------------------
    // Members

    /** Reader instance */
    private static ATRfidReader smReader = null;
    /** Reference count */
    private static int smRefCount = 0;
    /** Wakeup count */
    private static int smWakeUpCount = 0;


    //------------------------------------------------------------------------------
    // Methods

    public static ATRfidReader getInstance()
    {
        // Only the first caller, or one after the reader was destroyed, builds a reader; later
        // callers just take a reference below.
        if (smReader == null) {
        	RfidModuleType rfidType = DeviceConfigManager.getInstance().getRfidType();
            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. getInstance() - {%s}", rfidType);
            }

            // Known types build their reader directly, without the check() probe that checkModule
            // uses. The two unsupported types return null and leave the reader unset, so a later
            // call tries again.
            switch (rfidType) {
                case I900MA:
                	try {
                		smReader = new ATRfid900MAReader();
                		// Counts the creating caller as the first reference.
                		smRefCount++;
                	}
                	catch (ATRfidReaderException e) {
                		ATLog.e(TAG, "ERROR. getInstance - %s", e.toString());
                		return null;
                	}
                	return smReader;

                case AT6EM_1:
                	 ATLog.e(TAG, "ERROR. getInstance() - Not supported AT6EM reader");
                	return null;

                case AT9200P_1:
                	 ATLog.e(TAG, "ERROR. getInstance() - Not supported AT9200 reader");
                	return null;

			case ATX00S_1:
				try {
					smReader = new ATRfidATX00S1Reader();
					smRefCount++;
				}
				catch (ATRfidReaderException e) {
					ATLog.e(TAG, "ERROR. getInstance - %s", e.toString());
					return null;
				}
				return smReader;

                // Any other configured value triggers a scan over all module types.
                default:
                    return checkAutoModule();
            }
        }

        smRefCount++;
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getInstance() - {%d}", smRefCount);
        }

        return smReader;
    }

    public static void onDestroy()
    {
        if (smReader != null) {
            if (GlobalData.isLog(LEVEL)) {
                ATLog.d(TAG, "INFO. onDestroy() - {%s}", smReader.getAction());
            }

            // A running action is stopped before the reference is released, so the reader is not
            // destroyed while acting.
            if (smReader.getAction() != ActionState.Stop) {
                smReader.stop();
            }
        }

        smRefCount--;
        // When the last reference goes, the reader is destroyed and the wake count reset. Example:
        // two getInstance calls give a count of 2; the first onDestroy leaves 1 and the reader
        // alive, and the second reaches 0 and destroys it.
        if (smRefCount <= 0) {
            if (smReader != null) {
                smReader.destroy();
                smReader = null;
            }
            smWakeUpCount = 0;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. onDestroy(%s)", smRefCount);
        }
    }

    public static void wakeUp() {

        if (smReader == null) {
            ATLog.e(TAG, "ERROR. wakeUp() - Failed to invalidate reader instance");
            return;
        }

        // Only the first wakeUp reaches the hardware; three wakeUp calls wake the reader once and
        // leave the count at 3.
        if (smWakeUpCount <= 0) {
            smReader.wakeUp();
        }

        smWakeUpCount++;

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. wakeUp()");
        }
    }

    public static void sleep()
    {
        if (smReader == null) {
            ATLog.e(TAG, "ERROR. sleep() - Failed to invalidate reader instance");
            return;
        }

        // Any running action is stopped on every sleep call, even when the count stays above zero
        // and the reader stays awake.
        if (smReader.getAction() != ActionState.Stop) {
            smReader.stop();
        }

        smWakeUpCount--;

        // Sleeps only when the count falls to zero or below. With a count of 3, two sleep calls
        // leave the reader awake and the third puts it to sleep.
        if (smWakeUpCount <= 0) {
            smReader.sleep();
        }


        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. sleep()");
        }
    }

    public static ATRfidReader checkAutoModule()
    {
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "+++INFO. checkAutoModule()");
        }

        // Get device instance
        DeviceConfigManager config = DeviceConfigManager.getInstance();

        ATRfidReader reader;

        // Probes in the enum's declaration order and keeps the first module whose check passes.
        // The detected type is saved, so the next getInstance builds it directly.
        for (RfidModuleType type : RfidModuleType.values()) {
            reader = checkModule(type);
            if (reader != null) {
                config.setRfidType(type);
                config.save();
                // The found reader becomes the shared instance and counts as the caller's
                // reference.
                smReader = reader;
                smRefCount++;
                ATLog.i(TAG, "---INFO. checkAutoModule() - {%s}", type);
                return smReader;
            }
        }

    	ATLog.e(TAG, "ERROR. checkAutoModule() - Not found UHF module");

        // Nothing is saved when no module answers, so the next getInstance reaches this scan
        // again.
        return null;
    }

    public static ATRfidReader checkModule(RfidModuleType moduleType)
    {
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "+++INFO. checkModule(%s)", moduleType);
        }

        // Builds a throwaway candidate for one type without touching the shared instance or the
        // reference count.
        ATRfidReader reader = null;

        switch (moduleType) {
	        case I900MA: {
                try {
                    reader = new ATRfid900MAReader();
                }
                catch (ATRfidReaderException e) {
                	ATLog.e(TAG, "ERROR. checkModule(%s) - %s", moduleType, e.toString());
                	return null;
                }
	            break;
	        }

	        case AT6EM_1:
            	 ATLog.e(TAG, "ERROR. checkModule(%s) - Not supported AT6EM reader", moduleType);
            	return null;

	        case AT9200P_1:
            	 ATLog.e(TAG, "ERROR. checkModule(%s) - Not supported AT9200 reader", moduleType);
            	return null;

            case ATX00S_1: {
                try {
                    reader = new ATRfidATX00S1Reader();
                }
                catch (ATRfidReaderException e) {
                    ATLog.e(TAG, "ERROR. checkModule(%s) - %s", moduleType, e.toString());
                    return null;
                }
                break;
            }


            default:
            	ATLog.e(TAG, "ERROR. checkModule(%s) - Unknown module type", moduleType);
            	return null;
        }

        // A reader that constructs but fails check() is reported as absent.
        if (!reader.check()) {
            ATLog.e(TAG, "ERROR. checkModule(%s) - Failed to check module", moduleType);
            return null;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "---INFO. checkModule(%s)", moduleType);
        }

        return reader;
    }

    /**
     * Get version
     *
     * @return @c String
     */
    public static String getVersion()
    {
        return VERSION;
    }
}
