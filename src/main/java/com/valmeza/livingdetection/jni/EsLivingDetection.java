/*
 * Java side of the native detection engine. A static block loads the library and runs its init,
 * and static natives cover model setup, verification, per-frame detection and color-detection
 * control. The instance methods wrap startDetect for each camera frame and keep an average frame
 * interval. After initColorDetect they also keep a color schedule that switches every 250 ms
 * following a 70 ms lead-in, and they tell the engine on which frame the color changed. The
 * synchronous overload returns the result, while the callback overload runs detection on a single
 * worker thread.
 */
package com.valmeza.livingdetection.jni;

import android.content.Context;
import android.util.Log;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.ColorDetectTask;
import com.valmeza.livingdetection.bean.LDTToken;
import com.valmeza.livingdetection.biz.EsLivingDetectProcessCallback;
import com.valmeza.livingdetection.util.MyLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Description: 眨眼、唇语识别接口
 */
public class EsLivingDetection {
  private String TAG ="EsLivingDetection";
  /**
   * Set by initColorDetect and cleared by stopColorDetect. For each frame it chooses between plain
   * detection and the color schedule.
   */
  private boolean mIsStartColorDetect = false;
  private long mColorDetectStartTime = 0;
  private long mNewColorStartTime = 0;
  /**
   * Counts frames the caller reports as missing. The next color frame pushes the schedule back by
   * this many average frame intervals.
   */
  private int mNotAvailableImageNumber = 0;
  private long mImageFlushTime = 0; // 画面刷新时间
  public static final int colorDelayTime = 250; // 颜色切换间隔（毫秒）
  private int mColorIndex = 0;
  private long mLastDetectTime = 0;
  /**
   * Stays false if loading the library or its init throws UnsatisfiedLinkError.
   */
  public static boolean loadLibrarySuccess=false;
  // One thread, so the engine takes the frames one at a time and their statuses come in order.
  private ExecutorService detectExecutor = Executors.newSingleThreadExecutor();



  static {
    // Only UnsatisfiedLinkError is caught here. When it happens, calls to the natives below throw
    // the same error.
    try {
      System.loadLibrary("EsLivingDetection");
      MyLog.debug("EsLivingDetection2");
      init();
      MyLog.debug("EsLivingDetection load success");
      loadLibrarySuccess = true;
    } catch (UnsatisfiedLinkError e) {
      MyLog.error("EsLivingDetection load failed" + e.getMessage());
    }

  }


  /**
   * 初始化算法模型(本地模型)
   */
  public static native void init();

  //设置模型文件路径
  public static native void SetModelPath(String localModelPath);
  public static native int initBlinkModel();

  /**
   * 权限校验初始化
   *
   * @param logLevel        日志级别
   * @param initMsg         初始化信息（JSON）
   * @param isUseStrictMode 是否使用安全模式
   */
  public static native LDTResult verifyInit(Context context,int logLevel,String initMsg, boolean isUseStrictMode);

  /**
   * 开始人脸检测
   *
   * @param ldtToken 令牌
   * @param image    图像数据
   * @param width    图像宽度
   * @param height   图像高度
   */
  public static native LDTResult startDetect(Context context, String ldtToken, byte[] image, int width, int height, boolean isChange);
  public static native void resetColorDetect(Context context);
  public static native void skipColorfulDetect(Context context);

  public long getImageFlushTime() {
    return mImageFlushTime;
  }

  /**
   * 停止人脸检测
   */
  public static native void stopDetect(Context context);
  //返回剩余检测次数
  public static native int getRemainingChecksCount(Context context);

  /**
   * 获取是否使用安全模式
   *
   * @return isUseStrictMode 是否使用安全模式
   */
  public static native int getIsUseStrictMode(Context context);


  public static native DetectionConfig getConfigFromToken(Context context, String token);

  /**
   * Does nothing unless color detection is running. Otherwise it resets the engine's color state
   * and zeroes the schedule, including the frame interval.
   */
  public void stopColorDetect(Context context) {
    if (mIsStartColorDetect) {
      mIsStartColorDetect = false;
      resetColorDetect(context);
      mColorIndex = 0;
      mNewColorStartTime = 0;
      mNotAvailableImageNumber = 0;
      mImageFlushTime = 0;
    }
  }

  /**
   * Replaces the count rather than adding to it: calls with 2 and then 3 leave 3.
   */
  public void addNotAvailableImageNumber(int number) {
    mNotAvailableImageNumber = number;
  }

  /**
   * Returns null for frames that arrive in the first 70 ms of color detection, so callers must
   * accept a null result.
   */
  public LDTResult processLivingDetection(Context context, byte[] imageBytes, int width, int height) {
    long curTime = System.currentTimeMillis();
    mLastDetectTime =
        mLastDetectTime == 0 ? curTime : mLastDetectTime;
    long diff = curTime - mLastDetectTime;
    mLastDetectTime = curTime;
    // Halving running average of the frame interval. The first frame gives diff 0, so the average
    // stays 0. Frames arriving 33 ms and then 40 ms later give 33 and then (33+40)/2 = 36.
    mImageFlushTime =
        mImageFlushTime == 0 ? diff
            : (mImageFlushTime + diff) / 2;
    LDTToken ldtToken = LDTToken.fromJsonStr(EsLivingDetectionManager._token);
    if (mIsStartColorDetect) {
      long colorDetectElapsed = System.currentTimeMillis() - mColorDetectStartTime;
      // 颜色检测开始后先等待70毫秒
      if (colorDetectElapsed >= 70) {
        // Example: color detection started at T, so the first switch is timed from T+70. Two
        // missing frames at an average of 33 ms move it to T+136. A frame at T+390 is 254 ms
        // later, so the index rises and the next switch is timed from T+386.
        mNewColorStartTime = mNewColorStartTime == 0 ? mColorDetectStartTime + 70 : mNewColorStartTime;
        if (mNotAvailableImageNumber != 0) {
          mNewColorStartTime += mImageFlushTime * mNotAvailableImageNumber;
          mNotAvailableImageNumber = 0;
        }
        boolean isChange = System.currentTimeMillis() - mNewColorStartTime >= colorDelayTime;
        // At most one switch happens per frame, so after a long gap the schedule catches up one
        // step per frame.
        if (isChange) {
          mColorIndex++;
          mNewColorStartTime += colorDelayTime;
        }
        Log.e(TAG, String.format("%d",  mColorIndex));
        return EsLivingDetection.startDetect(context, ldtToken.getToken(), imageBytes, width,
            height, isChange);
      } else {
        return null;
      }
    }
    return EsLivingDetection.startDetect(context, ldtToken.getToken(), imageBytes, width,
        height, false);
  }

  /**
   * Returns at once, and callback receives the statuses on the detectExecutor thread. Frames in
   * the first 70 ms of color detection are dropped with no callback. The timing fields are shared
   * with the synchronous overload.
   */
  public void processLivingDetection(final Context context, final byte[] image, final int width, final int height,
      final EsLivingDetectProcessCallback callback)
  {
    long curTime = System.currentTimeMillis();
    if(mLastDetectTime == 0){
      mLastDetectTime = curTime;
    }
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
          // Like ColorDetectTask, the engine gets the token parsed from the manager's token JSON.
          LDTToken ldtToken = LDTToken.fromJsonStr(EsLivingDetectionManager._token);
          LDTResult result = startDetect(context, ldtToken.getToken(), image, width, height, false);


          // callback therefore receives two statuses for such a frame, the one at 98 first.
          if(result.process >= 100 && EsLivingDetectionManager.s_isOpenVideoRecorder){ //检测完成且开启录像时，先回调等待状态
            LDTResult tempResult = new LDTResult(98, "请稍后", "");
            callback.onStatus(tempResult);
          }
          callback.onStatus(result);
        }
      });
    } else {
      //处理颜色
      if(System.currentTimeMillis() - mColorDetectStartTime < 70)
        return;
      mNewColorStartTime = mNewColorStartTime == 0?(mColorDetectStartTime + 70):mNewColorStartTime;

      //处理没有图片的情况
      if(mNotAvailableImageNumber != 0){
        mNewColorStartTime += mImageFlushTime* mNotAvailableImageNumber;
        mNotAvailableImageNumber = 0;
      }

      ColorDetectTask task;
      // The switch flag is computed here on the calling thread when the frame arrives, not later
      // when the worker runs the task.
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

  /**
   * 初始化颜色识别
   */
  public void initColorDetect() {
    // Frames in the next 70 ms are not detected, and the first switch is timed from 70 ms after
    // this moment.
    mIsStartColorDetect = true;
    mColorDetectStartTime = System.currentTimeMillis();
    mColorIndex = 0;
    mNewColorStartTime = 0;
    mNotAvailableImageNumber = 0;
    mImageFlushTime = 0;
  }

  public void skipColorfulDetectJ(Context context) {

    skipColorfulDetect( context);

  }
}
