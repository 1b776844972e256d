/*
 * Static helpers report app and device facts: package name, app label, OS release, model, a root
 * check and a persistent device ID. getOrCreateDeviceId ties DeviceIdStore and DeviceIdGenerator
 * together. It returns the saved ID if there is one, and otherwise builds one from the device hash
 * and saves it, so later calls read the stored copy.
 */
package com.valmeza.livingdetection.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;

import com.valmeza.livingdetection.util.StringUtil;

import java.io.File;

public class DeviceInfo {
    private static int initialValue = 1;

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppLabel(Context context) {
        synchronized (DeviceInfo.class) {
            try {
                // Any failure, such as an unknown package or a missing label resource, is printed
                // and ends in null.
                PackageInfo pif = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                int labelRsc = pif.applicationInfo.labelRes;
                return context.getResources().getString(labelRsc);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getOrCreateDeviceId(Context context) {
        DeviceIdStore deviceIdStore = new DeviceIdStore(context);
        String deviceId = deviceIdStore.getStoredDeviceId();
        // StringUtil.isBlank decides blankness, and a non-blank saved ID is returned unchanged.
        if (StringUtil.isBlank(deviceId)) {
            byte[] bytes = DeviceIdGenerator.buildDeviceHash(context);
            // If hashing failed, nothing is saved, and the stored value (null or blank) is
            // returned.
            if (bytes != null) {
                String bs = Base64.encodeToString(bytes, Base64.URL_SAFE);
                // The 48 hash bytes encode to 64 Base64 characters, and any line breaks the
                // encoder adds are stripped here.
                deviceId = bs.replace("\n", "");
                // Keeps the first 54 characters and puts StringUtil.getRandomString(10) in place
                // of the last 10. The ID therefore cannot be rebuilt from device data alone, and
                // only the saved copy keeps it stable across calls.
                deviceId = deviceId.substring(0, deviceId.length() - 10) + StringUtil.getRandomString(10);
                deviceIdStore.saveDeviceId(deviceId);
            }
        }

        return deviceId;
    }


    /**
     * 检测设备是否Root
     */
    public static boolean isRooted() {
        // Reports root when a file named "su" exists in any of the eight directories below. Only
        // existence is checked, not whether the file can run.
        String binPath = "/system/bin/";
        String xBinPath = "/system/xbin/";
        String sbinPath = "/sbin/";
        String sdpath = "/system/sd/xbin/";
        String failsafePath = "/system/bin/failsafe/";
        String datalocalbinPath = "/data/local/xbin/";
        String datalocalbinpkgPath = "/data/local/bin/";
        String datalocalPath = "/data/local/";
        if ((!new File(binPath + "su").exists())
                && (!new File(xBinPath + "su").exists())
                && (!new File(sbinPath + "su").exists())
                && (!new File(sdpath + "su").exists())
                && (!new File(failsafePath + "su").exists())
                && (!new File(datalocalbinPath + "su").exists())
                && (!new File(datalocalbinpkgPath + "su").exists())
                && (!new File(datalocalPath + "su").exists())
        )
            //文件系统没有那个文件
            return false;
        else {
            return true;
        }
    }

    public static String getDeviceModel() {
        String model = Build.MODEL;
        if (model != null) {
            // Strips whitespace the same way as DeviceIdGenerator.getModel, e.g. " Pixel 7 " gives
            // "Pixel7".
            model = model.trim().replaceAll("\\s*", "");
        } else {
            model = "";
        }

        return model;
    }
}
