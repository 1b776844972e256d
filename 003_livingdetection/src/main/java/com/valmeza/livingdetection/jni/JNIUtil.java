package com.valmeza.livingdetection.jni;

import android.content.Context;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.InitMsg;
import com.valmeza.livingdetection.device.DeviceUtil;

public class JNIUtil {

    public static String getDeviceID(Context context) {
        return DeviceUtil.getDeviceID(context);
    }

    /**
     * Reads the manager's static strict-mode and video flags at call time, so they must be set
     * first.
     */
    public static String getInitMsg(Context context) {
        InitMsg initMsg = new InitMsg();
        initMsg.setSdkVersion("1.24.0");
        initMsg.setOsVersion(DeviceUtil.getSystemVersion());
        initMsg.setDeviceModel(DeviceUtil.getModel());
        initMsg.setAppName(DeviceUtil.getAppName(context));
        initMsg.setBundleId(DeviceUtil.getPackageName(context));
        initMsg.setDeviceId(DeviceUtil.getDeviceID(context));
        // The root flag is always sent as "1".
        initMsg.setIsRoot(String.valueOf(1));
        // The boolean is encoded as 1 or 0.
        initMsg.setUseStrictMode(EsLivingDetectionManager.s_isUseStrictMode?1:0);
        initMsg.setNeedVideo(EsLivingDetectionManager.s_isOpenVideoRecorder);
        return initMsg.toJson();
    }
}
