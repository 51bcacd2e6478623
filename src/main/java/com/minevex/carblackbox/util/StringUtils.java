package com.minevex.carblackbox.util;

import android.text.TextUtils;

/**
 * String helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * The parts with the separator between them: {"3","7"} and ',' give "3,7".
     */
    public static String join(String[] parts, char separator) {
        return TextUtils.join(String.valueOf(separator), parts);
    }
}
