/*
 * Formats millisecond instants and compares their calendar days, both in the device's default time
 * zone.
 */
package com.taptap.antiaddiction.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    public static String getFullTime(long millis) {
        // Builds a new SimpleDateFormat on each call, since that class is not thread-safe.
        // Locale.US keeps the digits ASCII; e.g. 0 ms in UTC+8 gives 1970-01-01 08:00:00.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /**
     * Whether both instants fall on the same calendar day of the device's time zone.
     */
    public static boolean isSameDayOfMillis(long millis1, long millis2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(millis1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(millis2);
        // The year must match as well as DAY_OF_YEAR, since January 5 of two different years both
        // have DAY_OF_YEAR 5.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
