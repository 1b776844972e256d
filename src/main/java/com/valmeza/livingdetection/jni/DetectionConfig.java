/*
 * Public fields and no constructor or methods, so native code can create it and set each field by
 * name.
 */
package com.valmeza.livingdetection.jni;

/**
 * 根据 token 获取的检测配置，由 native 层创建并填写。开关为 -1 时表示 token 未设置
 */
public class DetectionConfig {
    public int sg_livingTypeList;   // 活体类型列表，每一位表示一个动作
    public int isUploadVideo;       // 是否录制并上传视频
    public int isUseStrictMode;     // 是否使用严格模式
    public String ossPolicy;        // 视频上传 OSS 的配置（BASE64）
}
