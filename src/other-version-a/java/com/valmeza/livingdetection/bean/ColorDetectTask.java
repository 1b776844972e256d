/*
 * As a Runnable, it runs one color-detection step. It parses the shared token JSON from
 * EsLivingDetectionManager._token and passes the frame bytes, size and nextColor flag to
 * EsLivingDetection.startDetect. It then reports the LDTResult to the callback on whichever thread
 * executes it.
 */
package com.valmeza.livingdetection.bean;

import android.content.Context;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.biz.EsLivingDetectProcessCallback;
import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.jni.LDTResult;

public class ColorDetectTask implements Runnable {
    Context context;
    byte[] imageData;
    int mImgWidth;
    int mImgHeight;
    boolean nextColor;
    EsLivingDetectProcessCallback callback;
    public ColorDetectTask(Context context, byte[] imageData,int width, int height, boolean nextColor,EsLivingDetectProcessCallback callback) {
        this.context = context;
        this.imageData = imageData;
        this.nextColor = nextColor;
        this.callback = callback;
        mImgWidth = width;
        mImgHeight = height;
    }
    @Override
    public void run() {
        // _token is read when run executes, not at construction, so the token current at execution
        // time is the one used.
        LDTToken ldtToken = LDTToken.fromJsonStr( EsLivingDetectionManager._token);
        LDTResult ldtResult = EsLivingDetection.startDetect(context, ldtToken.getToken() ,imageData, mImgWidth, mImgHeight, nextColor);
        callback.onStatus(ldtResult);
    }
}
