/*
 * Logs errors through android.util.Log, writing a null message as the text "null".
 */
package com.dalrono.log;

import android.util.Log;

public class IotSDKLog {

    public static void e(String tag, String msg) {
        Log.e(tag, "" + msg);
    }
}
