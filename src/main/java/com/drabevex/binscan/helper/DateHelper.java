/*
 * Supplies the current instant and renders a date as text in a given time zone, or the device
 * default, using the pattern year, abbreviated month name, day, then 24-hour time.
 */
package com.drabevex.binscan.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {

    public static Date getUtcDate() {
        return new Date();
    }

    public static String formatDate(Date deliveredDate) {
        return formatDate(deliveredDate, TimeZone.getDefault());
    }

    public static String formatDate(Date date, TimeZone timeZone) {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        sdf.setTimeZone(timeZone);
        return sdf.format(date);
    }

}
