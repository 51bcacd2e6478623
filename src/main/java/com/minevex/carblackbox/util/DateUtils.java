package com.minevex.carblackbox.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as text.
 */
public final class DateUtils {
    private DateUtils() {
    }

    /**
     * The current local date and time, "yyyy-MM-dd HH:mm:ss".
     */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
