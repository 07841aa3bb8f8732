/*
 * Supplies the current time as a java.sql.Date, and formats a millisecond duration as a
 * minutes:seconds clock string that gets an hours part in front once there is one.
 */
package de.dordaren.couplar.utils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateHelper {

    public static java.sql.Date getAddedTime(){
        java.util.Date date = new java.util.Date();
        return new java.sql.Date(date.getTime());
    }

    // Convert milliseconds to readable time
    public static String convertMillisecondsToPlaytime(int miliSecondsPlaytime) {
        // Hours wrap at 24, so 90,000,000 ms (25 h) shows as "01:00:00". 125,000 ms gives 0 h 2
        // min 5 s, and so "02:05".
        int hours = (int) TimeUnit.MILLISECONDS.toHours(miliSecondsPlaytime) % 24;
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(miliSecondsPlaytime) % 60;
        int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(miliSecondsPlaytime) % 60;

        String playtime = null;
        if(hours == 0)
            playtime = String.format(Locale.GERMANY, "%02d:%02d", minutes, seconds);
        else
            playtime = String.format(Locale.GERMANY,"%02d:%02d:%02d", hours, minutes, seconds);
            
        return playtime;
    }
}
