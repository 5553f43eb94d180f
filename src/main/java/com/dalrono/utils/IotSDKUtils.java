/*
 * Static helpers for the app's version name and the current time as a UTC timestamp string.
 */
package com.dalrono.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class IotSDKUtils {

    /**
     * The app's versionName, or null when it can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCurrentDate() {
        // The timestamp has milliseconds and a literal Z, and the zone is set to UTC so the Z is
        // true, e.g. 10:00:01.000Z. A new formatter is made on each call because SimpleDateFormat
        // is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
