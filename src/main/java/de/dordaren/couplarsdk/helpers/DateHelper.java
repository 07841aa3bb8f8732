package de.dordaren.couplarsdk.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    /**
     * The current date and time as "yyyy-MM-dd'T'HH:mm:ss" in the default time zone.
     */
    public static String getAddedTime() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }
}
