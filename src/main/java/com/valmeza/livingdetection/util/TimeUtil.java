/*
 * Formats the current local time to the millisecond; a new SimpleDateFormat per call means no
 * formatter is shared between threads.
 */
package com.valmeza.livingdetection.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    /**
     * 当前时间，例如 2024-05-01 12:30:45.123
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
