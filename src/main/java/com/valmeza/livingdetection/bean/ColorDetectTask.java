/*
 * Hands one camera frame and its size to the native detector on a worker thread, then reports the
 * result to the callback only while the live-detection procedure is still running.
 */
package com.valmeza.livingdetection.bean;

import android.content.Context;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.biz.EsLivingDetectProcessCallback;
import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.jni.LDTResult;

/**
 * Runs one colour-phase frame on a pool thread; nextColor is passed to startDetect as its isChange
 * argument.
 */
public class ColorDetectTask implements Runnable {
    Context context;
    byte[] imageData;
    boolean nextColor;
    EsLivingDetectProcessCallback callback;
    int mImgWidth;
    int mImgHeight;
    public ColorDetectTask(Context context, byte[] imageData, int mImgWidth, int mImgHeight, boolean nextColor, EsLivingDetectProcessCallback callback){
        this.context = context;
        this.imageData = imageData;
        this.nextColor = nextColor;
        this.callback = callback;
        this.mImgWidth = mImgWidth;
        this.mImgHeight = mImgHeight;
    }
    @Override
    public void run() {
        // Checked both before and after the native call because the procedure can stop while
        // startDetect runs, and then the result is dropped.
        if (FaceAuthActivity.isExecutingLiveDetectProc()) {
            // The shared token string is parsed on each run, so the token current at run time is
            // used.
            LDTToken ldtToken = LDTToken.fromJsonStr(EsLivingDetectionManager._token);
            LDTResult ldtResult = EsLivingDetection.startDetect(context, ldtToken.getToken(), imageData, mImgWidth, mImgHeight, nextColor);
            if (FaceAuthActivity.isExecutingLiveDetectProc()) {
                callback.onStatus(ldtResult);
            }
        }
    }
}
