/*
 * Lets LaunchScreen run from a main method: an optional first argument names the activity, JUnit
 * runs the class, and failure traces go to standard error.
 */
package com.drabevex.binscan;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * "Start the app" under Robolectric: mvn -q test-compile exec:exec@start [-Dactivity=AboutActivity]
 * [-Dstart.opts="-Dpref.binscan_device_name=Van7 -Dextra.binType=W240 ..."]. See LaunchScreen.
 */
public class AppLauncher {
    public static void main(String[] args) {
        // An empty argument sets nothing, so LaunchScreen falls back to MainActivity unless the
        // property is already set.
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("launch.activity", args[0]);
        }
        Result result = JUnitCore.runClasses(LaunchScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 1 on any failure lets the calling build see it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
