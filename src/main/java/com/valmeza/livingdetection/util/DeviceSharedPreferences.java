/*
 * Stores a device ID string in a private SharedPreferences file named after this class's package,
 * with one fixed key for both reading and writing.
 */
package com.valmeza.livingdetection.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceSharedPreferences {
    private SharedPreferences sharedPreferences;
    private String sharedPreferencesName = DeviceSharedPreferences.class.getPackage().getName();
    private String deviceIdKey = "ESAND_KEY_LDT_DEVICE_ID";

    DeviceSharedPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    }

    boolean save(String key, String value) {
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString(key, value);
        // commit writes synchronously and returns whether the value reached storage.
        return sharedPreferencesEditor.commit();
    }

    String getDeviceId() {
        // Returns null until saveDeviceId has stored a value.
        return sharedPreferences.getString(this.deviceIdKey, null);
    }

    boolean saveDeviceId(String deviceId) {
        return save(this.deviceIdKey, deviceId);
    }
}
