/*
 * Static helpers that return the device id and build the initialization message JSON. The message
 * combines device and app details with the manager's strict-mode and video-recording flags.
 */
package com.valmeza.livingdetection.jni;

import android.content.Context;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.InitMsg;
import com.valmeza.livingdetection.device.DeviceInfo;

public class JNIUtil {

    public static String getDeviceID(Context context) {
        return DeviceInfo.getOrCreateDeviceId(context);
    }

    public static String getInitMsg(Context context) {
        InitMsg initMsg = new InitMsg();
        initMsg.setSdkVersion("1.24.0");
        initMsg.setOsVersion(DeviceInfo.getOsVersion());
        initMsg.setDeviceModel(DeviceInfo.getDeviceModel());
        initMsg.setAppName(DeviceInfo.getAppLabel(context));
        initMsg.setBundleId(DeviceInfo.getPackageName(context));
        initMsg.setDeviceId(DeviceInfo.getOrCreateDeviceId(context));
        initMsg.setIsRoot(String.valueOf(1));
        // The static flags are read at call time, so changes made after this call are not in the
        // message.
        initMsg.setUseStrictMode(EsLivingDetectionManager.s_isUseStrictMode?1:0);
        initMsg.setNeedVideo(EsLivingDetectionManager.s_isOpenVideoRecorder);
        return initMsg.toJson();
    }
}
