/*
 * Single-method listener handed an EsLivingDetectResult when detection ends.
 */
package com.valmeza.livingdetection.biz;

import com.valmeza.livingdetection.bean.EsLivingDetectResult;

/**
 * 活体检测结束回调
 */
public interface EsLivingDetectCallback {
    void onFinish(EsLivingDetectResult result);
}
