/*
 * Saves the generated device ID as a string in private SharedPreferences under one fixed key. The
 * preferences file is named after this class's package.
 */
package com.valmeza.livingdetection.device;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceIdStore {
    private String prefsName = DeviceIdStore.class.getPackage()
            .getName();
    private String deviceIdKey = "ESAND_KEY_DEVICE_ID";

    private SharedPreferences prefs;

    DeviceIdStore(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    boolean putValue(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    String getStoredDeviceId() {
        // Returns null when no ID has been saved yet.
        return prefs.getString(deviceIdKey, null);
    }

    boolean saveDeviceId(String deviceId) {
        return putValue(deviceIdKey, deviceId);
    }
}
