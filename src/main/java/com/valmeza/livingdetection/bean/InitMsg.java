/*
 * Collects device and app facts through setters and writes them out as one JSON object.
 */
package com.valmeza.livingdetection.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 初始化信息，由 JNIUtil 填写后以 JSON 交给算法
 */
public class InitMsg {
    private String sdkVersion;
    private String osVersion;
    private String deviceModel;
    private String appName;
    private String bundleId;
    private String deviceId;
    private String isRoot;
    private int useStrictMode;
    /**
     * Unset fields keep Java defaults: needVideo false, useStrictMode 0.
     */
    private boolean needVideo;

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setIsRoot(String isRoot) {
        this.isRoot = isRoot;
    }

    public void setUseStrictMode(int useStrictMode) {
        this.useStrictMode = useStrictMode;
    }

    public void setNeedVideo(boolean needVideo) {
        this.needVideo = needVideo;
    }

    /**
     * Ordered object, so keys come out in the fixed order below; useStrictMode is written as a
     * number, needVideo as a boolean and isRoot as a string.
     */
    public String toJson() {
        JSONObject jo = new JSONObject(true);
        jo.put("sdkVersion", sdkVersion);
        jo.put("osVersion", osVersion);
        jo.put("deviceModel", deviceModel);
        jo.put("appName", appName);
        jo.put("bundleId", bundleId);
        jo.put("deviceId", deviceId);
        jo.put("isRoot", isRoot);
        jo.put("useStrictMode", useStrictMode);
        jo.put("needVideo", needVideo);
        return jo.toJSONString();
    }
}
