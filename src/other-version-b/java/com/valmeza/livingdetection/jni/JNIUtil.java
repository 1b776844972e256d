/*
 * Static helpers that gather device and app details, returned either as a device id or as one JSON
 * string.
 */
package com.valmeza.livingdetection.jni;

import android.content.Context;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.device.DeviceInfo;
import com.valmeza.livingdetection.bean.InitMsg;

public class JNIUtil {
    public static String getDeviceID(Context context) {
        return DeviceInfo.getOrCreateDeviceId(context);
    }

    public static String getInitMsg(Context context){
        InitMsg vo = new InitMsg();

        // The version is a fixed literal here, not read from build data.
        String sdkVersion = "1.11.2";
        vo.setSdkVersion(sdkVersion);
        vo.setOsVersion(DeviceInfo.getOsVersion());
        vo.setDeviceModel(DeviceInfo.getDeviceModel());
        vo.setAppName(DeviceInfo.getAppLabel(context));
        vo.setBundleId(DeviceInfo.getPackageName(context));
        vo.setDeviceId(DeviceInfo.getOrCreateDeviceId(context));
        // Root state goes out as the strings "1"/"0", while strict mode goes out as the numbers
        // 1/0.
        vo.setIsRoot(DeviceInfo.isRooted()?"1":"0");
        vo.setUseStrictMode(EsLivingDetectionManager.s_isUseStrictMode?1:0);

        return vo.toJson();
    }
}
