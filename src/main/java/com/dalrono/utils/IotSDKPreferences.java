/*
 * Keeps one string, the sync API URL, in a private SharedPreferences file, so it outlives the
 * process.
 */
package com.dalrono.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class IotSDKPreferences {

    private static final String SYNC_API = "syncApi";

    private SharedPreferences preferences;

    public IotSDKPreferences(Context context) {
        preferences = context.getSharedPreferences("IotSDKPreferences", Context.MODE_PRIVATE);
    }

    public void setSyncApi(String syncApi) {
        preferences.edit().putString(SYNC_API, syncApi).apply();
    }

    public String getSyncApi() {
        // Null until setSyncApi has stored a value.
        return preferences.getString(SYNC_API, null);
    }
}
