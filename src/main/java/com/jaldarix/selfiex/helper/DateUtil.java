/*
 * Converts between server GMT date strings, epoch milliseconds and display text.
 */
package com.jaldarix.selfiex.helper;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {

    /**
     * Removes " GMT" and parses with the Date(String) constructor, so text without a zone is read
     * in the device's local time zone. Any failure, null input included, returns 1, which callers
     * test for as a failure marker.
     */
    public static Long GMT2UnixTimeMillis(String GMTString) {
        Long millis;
        try {
            Date tDate = new Date(GMTString.replace(" GMT", ""));
            millis = tDate.getTime();
        } catch (Exception e) {
            millis = 1L;
        }
        return millis;
    }

    public static String UnixTimeMillis2DateFormat( Long unixTimeStamp ) {
        return DateFormat.getDateInstance().format(new Date(unixTimeStamp));
    }

    public static String UnixTimeMillis2DateTimeFormat( Long unixTimeStamp ) {
        return DateFormat.getDateTimeInstance().format(new Date(unixTimeStamp));
    }

    public static  String NewUnixTimeMillis2DateTimeFormat( Long unixTimeStamp ) {

        // Formats in the default time zone; 0 gives "1970-01-01 00:00" on a UTC device.
        SimpleDateFormat sdfCurrent = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Timestamp currentTime = new Timestamp(unixTimeStamp);
        String today = sdfCurrent.format(currentTime);
        return today;
    }
}
