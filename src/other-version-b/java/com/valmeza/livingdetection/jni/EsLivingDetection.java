/*
 * Runs the native liveness engine on camera frames, one frame per call to processLivingDetection,
 * and reports each engine status through the caller's callback. Before initColorDetect, or after
 * stopColorDetect, each frame goes to the native startDetect on the detection thread. Between
 * those two calls, frames become ColorDetectTask jobs on the same thread instead. Those jobs are
 * paced by a 250 ms color step, timed from a running average of the gap between frames. The static
 * block loads the library and calls init once, when the class is loaded.
 */
package com.valmeza.livingdetection.jni;

import android.content.Context;
import android.util.Log;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.ColorDetectTask;
import com.valmeza.livingdetection.biz.EsLivingDetectProcessCallback;
import com.valmeza.livingdetection.util.MyLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EsLivingDetection {

    private String TAG = "EsLivingDetection";

    /**
     * Length of one color step in milliseconds; a new step begins once this much time has passed
     * since the current step's start.
     */
    public static final  int colorDelayTime = 250;
    // One thread, so the engine takes the frames one at a time and their statuses come in order.
    private ExecutorService detectExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();


    /**
     * Set by initColorDetect and cleared by stopColorDetect; while true, processLivingDetection
     * schedules color tasks instead of plain detection.
     */
    private boolean mIsStartColorDetect = false;
    private long mColorDetectStartTime = 0;
    private long mNewColorStartTime = 0;
    private int mNotAvailableImageNumber = 0;

    /**
     * Smoothed gap between frames in ms, where 0 means there is no estimate yet.
     */
    private long mImageFlushTime = 0;
    private int mColorIndex = 0;

    private long mLastDetectTime = 0;

    static
    {
        try
        {
            System.loadLibrary("EsLivingDetection");
            EsLivingDetection.init();
            MyLog.debug("EsLivingDetection load success");
        }
        catch(UnsatisfiedLinkError e)
        {
            // The error is only logged, so the native methods then throw UnsatisfiedLinkError when
            // they are called.
            MyLog.error("EsLivingDetection load failed");
        }
    }

    public static native void init();

    public static native boolean initBlinkModel();

    public static native LDTResult verifyInit(Context context, int livingType, String token, boolean asyn);

    public static native LDTResult startDetect(Context context, String token, byte[] image, int width, int height, boolean isDone);

    public static native void resetColorDetect(Context context);

    public static native void skipColorfulDetect(Context context);

    public long getImageFlushTime(){
        return mImageFlushTime;
    }

    public void stopColorDetect(Context context){
        // Only a running color phase is reset, so a second call does nothing and does not reach
        // the native reset.
        if(mIsStartColorDetect){
            mIsStartColorDetect = false;
            resetColorDetect(context);
            mColorIndex = 0;
            mNewColorStartTime = 0;
            mNotAvailableImageNumber = 0;
            mImageFlushTime = 0;
        }
    }

    /**
     * Replaces, rather than adds to, the count of frames that never arrived; the next color-phase
     * frame shifts the step start by this count times the frame gap, then clears it.
     */
    public void addNotAvailableImageNumber(int number){
        mNotAvailableImageNumber = number;
    }

    public void processLivingDetection(final Context context, final byte[] image, final int width, final int height, 
        final EsLivingDetectProcessCallback callback)
    {
        long curTime = System.currentTimeMillis();
        if(mLastDetectTime == 0){
            mLastDetectTime = curTime;
        }
        // The first call sets mLastDetectTime to now, so its gap is 0 and the average stays 0;
        // gaps of 33 then 40 then give 33, then (33+40)/2 = 36.
        long diff = curTime - mLastDetectTime;
        mLastDetectTime = curTime;

        if(mImageFlushTime == 0){
            mImageFlushTime = diff;
        }else{
            mImageFlushTime = (mImageFlushTime + diff)/2;
        }

        if(!mIsStartColorDetect){
            detectExecutor.submit(new Runnable(){
                @Override
                public void run(){
                    LDTResult result = startDetect(context, EsLivingDetectionManager._token, image, width, height, false);


                    // The waiting status with progress 98 always reaches the callback before the
                    // real result, because both run in order on the detection thread.
                    if(result.process >= 100 && EsLivingDetectionManager.s_isOpenVideoRecorder){ //检测完成且开启录像时，先回调等待状态
                        callback.onStatus(new LDTResult(98, "请稍后", ""));
                    }
                    callback.onStatus(result);
                }
            });
        } else {
            //处理颜色
            if(System.currentTimeMillis() - mColorDetectStartTime < 70)
                return;
            // The first step starts 70 ms after initColorDetect, matching the frames dropped just
            // above.
            mNewColorStartTime = mNewColorStartTime == 0?(mColorDetectStartTime + 70):mNewColorStartTime;

            //处理没有图片的情况
            if(mNotAvailableImageNumber != 0){
                // For example, 2 missing frames at a 36 ms gap push the step start 72 ms later.
                mNewColorStartTime += mImageFlushTime* mNotAvailableImageNumber;
                mNotAvailableImageNumber = 0;
            }

            ColorDetectTask task;
            // With a step start of 1070 and a frame at 1330, 260 >= 250, so the index becomes 1,
            // the start moves to 1320 and this task is built with true; frames before 1570 are
            // then built with false.
            if(System.currentTimeMillis() - mNewColorStartTime >= colorDelayTime){
                mColorIndex++;
                mNewColorStartTime += colorDelayTime;
                task = new ColorDetectTask(context, image, width, height, true, callback);
            }else{
                task = new ColorDetectTask(context, image, width, height, false, callback);
            }
            Log.e(TAG, String.format("%d", mColorIndex));
            detectExecutor.submit(task);
        }
    }

    public void initColorDetect(){
        mIsStartColorDetect = true;
        mColorDetectStartTime = System.currentTimeMillis();

        mColorIndex = 0;
        mNewColorStartTime = 0;
        mNotAvailableImageNumber = 0;
        mImageFlushTime = 0;
    }

    public void skipColorfulDetectJ(Context context){
        stopColorDetect(context);
        // The Java color state is cleared first, so later frames go back to plain detection.
        skipColorfulDetect(context);
    }

}
