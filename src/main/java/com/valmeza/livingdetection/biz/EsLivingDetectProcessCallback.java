/*
 * Single-method listener handed one LDTResult for each processed frame.
 */
package com.valmeza.livingdetection.biz;

import com.valmeza.livingdetection.jni.LDTResult;

/**
 * 活体检测过程回调，每帧图像的算法结果
 */
public interface EsLivingDetectProcessCallback {
    void onStatus(LDTResult ldtResult);
}
