/*
 * Runs a liveness-detection screen: a static starter stores the action digit sequence and result
 * callback, then the activity builds its views, picks a voice pack from the device country, and
 * after the first layout checks camera permission (plus audio when recording is on) before opening
 * the camera. Each preview frame goes to EsLivingDetection.processLivingDetection, which reports
 * back through onStatus. Negative process codes advance steps, run a timed colour-flash sequence
 * on a single-thread executor, or restart or skip it. Non-negative codes update the progress ring
 * and title, or finish. Error, success, permission denial, camera error and leaving while still
 * running call close() and report to the static callback; isExecutingLiveDetectProc keeps later
 * frames and onStop from acting again.
 */
package com.valmeza.livingdetection.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.Size;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsLivingTitle;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.biz.EsLivingDetectProcessCallback;
import com.valmeza.livingdetection.camera.CameraListener;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.jni.LDTResult;
import com.valmeza.livingdetection.util.AppExecutors;
import com.valmeza.livingdetection.util.DeviceUtils;
import com.valmeza.livingdetection.util.GyroscopeShakeDetector;
import com.valmeza.livingdetection.util.LDTVoiceHelper;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.widget.BreadcrumbsView;
import com.valmeza.livingdetection.widget.CameraView;
import com.zenletra.esfaceauth.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the layout, camera and detection-status listeners itself, so the view tree,
 * CameraView and the detection engine all call back into this one object.
 */
public class FaceAuthActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener, CameraListener,
    EsLivingDetectProcessCallback {

  /**
   * Request permissions之后callback的code
   */
  private static final int ACTION_REQUEST_PERMISSIONS = 0x001;

  /**
   * 30 * 1000 ms, that is 30 seconds.
   */
  long OVER_TIME = 30 * 1000;

  private ImageButton btn_back;

  /**
   * Set only by the back button; onStop reads it to report ELD_CANCEL instead of ELD_EXIT.
   */
  private boolean isExitButtonClick = false;

  /**
   * 语音播放组件
   */
  private LDTVoiceHelper ldtVoiceHelper;
  /**
   * 摄像头容器视图
   */
  private CameraView mCameraView;

  /**
   * Status line under the camera; its text is set from "title_" indexes, literal engine messages,
   * or the fixed titles "0" and "14".
   */
  private TextView textView;
  /**
   * 活体指令序列，每一位数字表示一个动作
   */
  private static int sg_livingTypeList;

  /**
   * 需要执行的活体指令个数
   */
  private static int livingCount;

  /**
   * 是否执行前端活体检测流程
   */
  private boolean isExecutingLiveDetectProc = true;

  /**
   * 活体界面样式
   */
  private LivingViewStyle livingViewStyle;
  private LinearLayout linearLayout;

  /**
   * 导航栏布局
   */
  private LinearLayout livingNavigationBar;
  /**
   * 第一次播放活体语音
   */
  private Boolean mIsFirstPlay = true;

  /**
   * 上次播放的语音
   */
  private EsLivingTitle.LivingTitleEnum mLastPlayVoice = EsLivingTitle.LivingTitleEnum.NONE;

  /**
   * 面包屑视图
   */
  BreadcrumbsView breadcrumbsView;

  /**
   * 进度条动画时间（毫秒级）
   */
  int CircularProgressViewAnimationTime = 500;



  /**
   * 检测结果回调
   */
  private static EsLivingDetectCallback esLivingDetectCallback;

  /**
   * Set in onCreate and cleared in onStop, but only when detection was still running at that
   * point.
   */
  public static FaceAuthActivity currentInstance = null;

  /**
   * Runs each colour-flash sequence off the main thread; being single-threaded, a newly submitted
   * sequence waits for the previous one to end. It is shut down in onDestroy.
   */
  private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

  /**
   * Written by onStatus (-95, strict -94) and read by the executor loop, hence volatile; true
   * tells the running colour loop to stop, and it is reset before each new sequence.
   */
  private volatile Boolean mIsReColorPlay = false;

  /**
   * Counts -96 reports during a colour sequence; the loop waits one image flush time per count
   * before showing the next colour, and counts it back down to zero.
   */
  private volatile int mNotAvailableImageNumber = 0;

  /**
   * When true, onStatus drops every result before any voice or UI work.
   */
  private Boolean mIsPauseColorDetect = false;

  /**
   * Zero means no voice has played yet; once more than 4000 ms pass since the last prompt, the
   * voice task re-arms mIsFirstPlay so the current prompt is spoken again.
   */
  private long lastPlayVoiceTime = 0;

  /**
   * 所需的全部权限
   */
  private static String[] NEEDED_PERMISSIONS = null;

  /**
   * Detection engine created in onCreate; frames, colour-detect start/stop/skip and the
   * unusable-image count all go through this one instance.
   */
  private EsLivingDetection mEsLivingDetection;

  /**
   * Sets the manager's running flag, then starts the activity with FLAG_ACTIVITY_NEW_TASK, which
   * Android requires when the context is not an Activity. The statics are assigned after
   * startActivity; when called on the main thread, onCreate runs later, so it sees them.
   */
  public static void startFaceAuthActivity(Context context, int livingTypeList, EsLivingDetectCallback callback) {
    MyLog.debug("FaceAuthActivity startFaceAuthActivity");
    EsLivingDetectionManager.isRunning = true;
    Intent intent = new Intent(context, FaceAuthActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
    FaceAuthActivity.sg_livingTypeList = livingTypeList;
    esLivingDetectCallback = callback;
    // Number of decimal digits, one per action: for example, 2134 gives "2134" and a count of 4,
    // while 3 gives 1.
    livingCount = (String.valueOf(sg_livingTypeList)).length();//需要执行活体指令的个数
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    MyLog.debug("FaceAuthActivity onCreate");
    super.onCreate(savedInstanceState);
    currentInstance = this;

    // Read before initView, which uses this style for colours and the exit icon.
    livingViewStyle = EsLivingDetectionManager.LivingViewStyleInstance();

    setContentView(R.layout.activity_face_living_auth);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Window window = getWindow();
    //设置 Window Flag
    window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    // Locks the current orientation so the display rotation passed to the camera stays valid
    // during detection.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

    // Must follow setContentView, since it looks up views in that layout.
    initView();
    // 获取当前系统的语言：
    Resources resources = this.getResources();
    Configuration config = resources.getConfiguration();

    // Voice pack is chosen by country code only: CN gives voice_cn, JP gives voice_jp, KR gives
    // voice_kr, and any other country gives voice.
    if (config.locale.getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {//中国
      ldtVoiceHelper = new LDTVoiceHelper(this, "voice_cn");
    } else if (config.locale.getCountry().equals(Locale.JAPAN.getCountry())) {//日本
      ldtVoiceHelper = new LDTVoiceHelper(this, "voice_jp");
    } else if (config.locale.getCountry().equals(Locale.KOREA.getCountry())) {//韩国
      ldtVoiceHelper = new LDTVoiceHelper(this, "voice_kr");
    } else {
      ldtVoiceHelper = new LDTVoiceHelper(this, "voice");
    }
    mEsLivingDetection = new EsLivingDetection();

    // init must precede start; the listener below only logs, and the detector is stopped in
    // onDestroy.
    shakeDetector.init();//陀螺仪晃动检测
    shakeDetector.start();
  }

  GyroscopeShakeDetector shakeDetector = new GyroscopeShakeDetector(this, new GyroscopeShakeDetector.OnShakeListener() {
    @Override
    public void onShake() {
      MyLog.info("---------------------------------shake---------------------");
    }
  });

  /**
   * 检查传入的权限是否已经被授予
   *
   * @param neededPermissions
   * @return
   */
  protected boolean checkPermissions(String[] neededPermissions) {
    MyLog.debug("BaseActivity checkPermissions");
    // A null or empty list means nothing to ask for, so it counts as granted.
    if (neededPermissions == null || neededPermissions.length == 0) {
      return true;
    }
    boolean allGranted = true;
    for (String neededPermission : neededPermissions) {
      // Uses &= over every entry, so one missing permission makes the result false; all entries
      // are still checked.
      allGranted &= ContextCompat.checkSelfPermission(this, neededPermission) == PackageManager.PERMISSION_GRANTED;
    }
    return allGranted;
  }

  /**
   * Request permissions之后的回调
   *
   * @param requestCode  申请权限的时候传入的code
   * @param permissions  传入参数
   * @param grantResults 申请结果
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
    MyLog.debug("BaseActivity onRequestPermissionsResult");
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Starts true, so an empty grantResults array is treated as all granted.
    boolean isAllGranted = true;

    for (String item : permissions) {
      MyLog.debug("permissions：" + item);
    }

    // 汇总所有权限的授权结果
    for (int grantResult : grantResults) {
      MyLog.debug("授权结果：" + grantResult);
      isAllGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
    }
    // Passes on only the request code and the combined result; the per-permission arrays above are
    // just logged.
    onRequestPermissionResult(requestCode, isAllGranted);
  }

  private void initView() {
    MyLog.debug("FaceAuthActivity initView");
    // Re-arms the first-play voice flag for a fresh run.
    mIsFirstPlay = true;
    linearLayout = (LinearLayout) this.findViewById(R.id.linearLayout);
    mCameraView = (CameraView) findViewById(R.id.main_camera_view);
    // Registered here and removed in onGlobalLayout, so permission checking and camera start
    // happen once, after the camera view has been laid out.
    mCameraView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    livingNavigationBar = (LinearLayout) findViewById(R.id.LivingNavigationBar);
    textView = (TextView) findViewById(R.id.tv_face_status);
    btn_back = (ImageButton) findViewById(R.id.btn_back);
    // The manager's value is passed straight through as a View visibility constant.
    btn_back.setVisibility(EsLivingDetectionManager.isExitButtonVisible);
    TextPaint paint = textView.getPaint();

    paint.setFakeBoldText(true);
    textView.setTextColor(livingViewStyle.getTextColor());
    textView.setText(EsLivingTitle.getTitleWithTitleEnum("0"));
    linearLayout.setBackgroundColor(livingViewStyle.getBackGroundColor());
    btn_back.setBackgroundColor(livingViewStyle.getBackGroundColor());
    // A supplied Bitmap takes priority; the resource ID (-1 means none) is opened and decoded only
    // when no Bitmap is given, and only that stream is closed afterwards.
    if (null != livingViewStyle.getExitIcon() || -1 != livingViewStyle.getExitIconID()) {
      InputStream is = livingViewStyle.getExitIcon() == null ? getResources().openRawResource(livingViewStyle.getExitIconID()) : null;

      Bitmap bmp = livingViewStyle.getExitIcon() == null ? BitmapFactory.decodeStream(is) : livingViewStyle.getExitIcon();
      btn_back.setImageBitmap(bmp);
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    DeviceUtils.setScreenBrightness(this, 255);

    // Two or more actions (a value of 10 or more, such as 21) get a breadcrumbs bar; a single
    // action gets none. playVoiceByLDTResult reads the bar's current step only when livingCount is
    // not 1, which matches this.
    if (sg_livingTypeList >= 10) {//导航栏隐藏显示
      breadcrumbsView = new BreadcrumbsView(this, sg_livingTypeList);
      LinearLayout.LayoutParams bvParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      bvParams.setLayoutDirection(LinearLayout.HORIZONTAL);
      bvParams.gravity = Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL;
      breadcrumbsView.setLayoutParams(bvParams);

      livingNavigationBar.addView(breadcrumbsView);

      // With navigation off the bar is still created and added, just GONE, so step tracking keeps
      // working.
      navigate = EsLivingDetectionManager.navigate;
      if (!navigate) {
        breadcrumbsView.setVisibility(View.GONE);
      }
    }

    // Only flags the exit and asks the engine to stop; the final result is reported from onStop
    // through isExitButtonClick.
    btn_back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        isExitButtonClick = true;
        // 停止检测
        EsLivingDetection.stopDetect(FaceAuthActivity.this);
      }
    });
  }

  /**
   * 权限申请后的回调
   *
   * @param requestCode  申请权限的时候传入的code
   * @param isAllGranted 权限申请的结果
   */
  protected void onRequestPermissionResult(int requestCode, boolean isAllGranted) {
    MyLog.debug("FaceAuthActivity onRequestPermissionResult");
    // Only ACTION_REQUEST_PERMISSIONS is handled; any other code is ignored.
    switch (requestCode) {
      case ACTION_REQUEST_PERMISSIONS:
        if (isAllGranted) {
          // The current display rotation is passed so the camera can orient its preview to the
          // screen.
          Display display = getWindowManager().getDefaultDisplay();
          int displayRotation = display.getRotation();
          mCameraView.initCamera(EsLivingDetectionManager.cameraID, this, displayRotation);
        } else {
          // On denial the page closes first, then ELD_PERMISSION goes to the callback if it is
          // still set.
          close();
          EsLivingDetectResult result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PERMISSION, "申请摄像头权限被拒绝，请在设置中手动添加相机权限", "");
          if (esLivingDetectCallback != null) {
            esLivingDetectCallback.onFinish(result);
          } else {
            MyLog.error("onRequestPermissionResult esLivingDetectCallback 已经被释放");
          }
        }
        break;
      default:
    }
  }

  @Override
  public void onPointerCaptureChanged(boolean hasCapture) {

  }

  @Override
  public void onGlobalLayout() {
    MyLog.debug("FaceAuthActivity onGlobalLayout");

    // Removed on the first call so later layout passes do not re-request permissions or reopen the
    // camera.
    mCameraView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

    // Video recording also needs microphone access, so RECORD_AUDIO joins CAMERA in the list.
    if (EsLivingDetectionManager.s_isOpenVideoRecorder) {
      //动态申请安卓特殊授予权限
      List<String> permission = new ArrayList<>();
      permission.add(Manifest.permission.CAMERA);
      permission.add(Manifest.permission.RECORD_AUDIO);
      NEEDED_PERMISSIONS = new String[permission.size()];
      for (int i = 0; i < permission.size(); i++) {
        NEEDED_PERMISSIONS[i] = permission.get(i);
      }
    } else {
      NEEDED_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    }

    // If anything is missing, the camera starts from onRequestPermissionResult after the user
    // answers; otherwise it starts right away.
    if (!checkPermissions(NEEDED_PERMISSIONS)) {

      ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
    } else {
      Display display = getWindowManager().getDefaultDisplay();
      int displayRotation = display.getRotation();
      mCameraView.initCamera(EsLivingDetectionManager.cameraID, this, displayRotation);
    }

  }

  /**
   * 相机初始化成功
   */
  @Override
  public void onCameraOpened(CameraDevice cameraDevice, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {
    // Only logs; frames arrive through onImageData.
    MyLog.debug("FaceAuthActivity onCameraOpened");

  }

  /**
   * Created during field initialisation on the main thread, so messages sent from the colour
   * executor are handled on the UI thread. arg1 selects the action: 1 sets window brightness to
   * full, 2 parses a colour string from obj, and 3 applies an int colour from obj.
   */
  Handler handler = new Handler() {
    @SuppressLint("HandlerLeak")
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      if (msg.arg1 == 1) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 1f;
        getWindow().setAttributes(lp);
      } else if (msg.arg1 == 2) {
        linearLayout.setBackgroundColor(Color.parseColor((String)msg.obj));
        MyLog.debug("设置新颜色:" + msg.obj);
      } else if (msg.arg1 == 3) {
        linearLayout.setBackgroundColor((int)msg.obj);
        MyLog.debug("设置新颜色:" + msg.obj);
      }


    }
  };



  @Override
  public void onStatus(final LDTResult ldtResult) {//回调

    // Once a run has finished or closed, later frame results are ignored.
    if (!isExecutingLiveDetectProc) return;
    if (mIsPauseColorDetect) return;

    // Voice is chosen from the raw result before any UI handling below.
    if (EsLivingDetectionManager.s_isPlayAudio) {
      playVoiceByLDTResult(ldtResult);//播放语音
    }
    String data = "";

    // Negative process values are control events; zero and positive values are progress or
    // terminal states.
    if (ldtResult.process < 0) {//负数为特殊状态
      if (ldtResult.process == -98) {//进入下一步
        // Advances the breadcrumbs step; playVoiceByLDTResult reads that step to pick the current
        // action digit.
        breadcrumbsView.nextStep();
      }
      // data holds comma-separated colour strings that Color.parseColor must accept, for example
      // "#ff0000,#00ff00" gives two colours shown in that order.
      if (ldtResult.process == -97) { // 开始颜色检测，按顺序播放颜色
        data = ldtResult.data;
        final String[] colorArray = data.split(",");

        // Clears abort and backlog state before the new sequence so leftovers from a previous run
        // cannot cut it short.
        mIsReColorPlay = false;
        mNotAvailableImageNumber = 0;

        Message msg = new Message();
        msg.arg1 = 1;
        handler.sendMessage(msg);

        singleThreadExecutor.submit(new Runnable() {
          @Override
          public void run() {
            // Colour detection is initialised and the back button hidden before the first colour
            // appears.
            mEsLivingDetection.initColorDetect();//初始化颜色检测
            setBackBtnVisible(false);//设置返回不可见
            for (int i = 0; i < colorArray.length; i++) {
              if (mIsReColorPlay) {
                break;
              }

              // From the second colour on, the title text turns white.
              if (i == 1) {
                setTitleColor(Color.parseColor("#ffffff"));
              }

              Message msg = new Message();
              msg.arg1 = 2;
              msg.obj = colorArray[i];
              handler.sendMessage(msg);


              try {
                // Each colour shows for at least 250 ms; then each pending unusable image adds one
                // flush interval, so two -96 reports add two getImageFlushTime() waits.
                Thread.sleep(250);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }

              while (0 != mNotAvailableImageNumber) {
                if (mIsReColorPlay) {
                  break;
                }
                try {
                  Thread.sleep(mEsLivingDetection.getImageFlushTime());
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                mNotAvailableImageNumber--;
              }


              // An abort request is consumed here: the flag is cleared and no more colours are
              // shown.
              if (mIsReColorPlay) {
                mIsReColorPlay = false;
                break;
              }
            }

            // Runs after both a completed and an aborted sequence, restoring the text colour, the
            // styled background and the back button.
            setTitleColor(livingViewStyle.getTextColor());
            Message msg = new Message();
            msg.arg1 = 3;
            msg.obj = livingViewStyle.getBackGroundColor();
            handler.sendMessage(msg);

            setBackBtnVisible(true);

          }
        });

      }
      // Counted both here, for the flash timing, and in the engine; the message is shown with
      // progress 10.
      if (ldtResult.process == -96) {
        mNotAvailableImageNumber++;
        mEsLivingDetection.addNotAvailableImageNumber(1);//累加不可用图像数量


        updateTitle(10, ldtResult.msg);
      }
      // Aborts the running colour loop, clears its backlog and tells the engine to stop colour
      // detection.
      if (ldtResult.process == -95) {

        mIsReColorPlay = true;
        mNotAvailableImageNumber = 0;
        updateTitle(10, ldtResult.msg);

        mEsLivingDetection.stopColorDetect(this);
      }
      if (ldtResult.process == -94) {

        // Strict mode treats this like -95; otherwise the engine is told to skip colour detection.
        if (EsLivingDetectionManager.s_isUseStrictMode) {
          mIsReColorPlay = true;
          mNotAvailableImageNumber = 0;
          updateTitle(10, ldtResult.msg);

          mEsLivingDetection.stopColorDetect(this);
        } else {
          mEsLivingDetection.skipColorfulDetectJ(this);
        }

      }

    } else {
      // Only a value of 1 shows the face outline; any other value hides it.
      if(1 == ldtResult.isShowFaceOutline) {//是否显示人脸轮廓
        mCameraView.showFaceImage();
      } else {
        mCameraView.hideFaceImage();
      }
      // Captures the callback now, so the posted task uses the callback set at this moment.
      final EsLivingDetectCallback callBack = esLivingDetectCallback;
      AppExecutors.getInstance().mainThread().execute(new Runnable() {
        @Override
        public void run() {
          EsLivingDetectResult result = new EsLivingDetectResult();
          // Zero is the failure code: the page closes and ELD_EXCEPTION is reported with the
          // engine's message.
          if (ldtResult.process == 0) {
            close();
            isExecutingLiveDetectProc = false;
            result.initWithCode(EsLivingDetectErrorCode.ELD_EXCEPTION, ldtResult.msg, "");

            if (callBack != null) {
              callBack.onFinish(result);
            } else {
              MyLog.error("onStatus esLivingDetectCallback 已经被释放");
            }

          } else if (ldtResult.process >= 100) {//>=100 前端流程结束 等待结果
            isExecutingLiveDetectProc = false;
            mCameraView.showWaitingAni();
            mCameraView.stop();
            mCameraView.setProgress(ldtResult.process, CircularProgressViewAnimationTime);
            textView.setText(EsLivingTitle.getTitleWithTitleEnum("14"));
            result.initWithCode(EsLivingDetectErrorCode.ELD_SUCCESS, "前端活体检测完成", ldtResult.data);

            MyLog.info("ldtResult.data:" + ldtResult.data);
            result.setToken(EsLivingDetectionManager._token);
            if (callBack != null) {
              callBack.onFinish(result);
            } else {
              MyLog.error("onStatus 1 esLivingDetectCallback 已经被释放");
            }
          } else {
            // Values from 1 to 99 only update the ring and title.
            updateTitle(ldtResult.process, ldtResult.msg);
          }

        }
      });
    }
  }

  /**
   * Always posts to the main thread, so the colour executor and engine callbacks can call it. The
   * progress ring is always set. "title_3" shows the title for index "3" (the text after the first
   * underscore), "color" leaves the text unchanged, and anything else is shown literally.
   */
  public void updateTitle(final int progress, final String title) 
  {
      
    AppExecutors.getInstance().mainThread().execute(new Runnable() {
      @Override
      public void run() {
        // 是动作还是颜色
        mCameraView.setProgress(progress, CircularProgressViewAnimationTime);
        if (title.startsWith("title_"))//活体检测
        {
          String titleIndex = title.substring(title.indexOf("_") + 1);
          textView.setText(EsLivingTitle.getTitleWithTitleEnum(titleIndex));
        } else if (title.equals("color")) {
          // 颜色提示不更新文字
        } else {
          textView.setText(title);
        }
      }
    });
  }

  /**
   * Posts to the main thread so the colour executor can recolour the title.
   */
  public void setTitleColor(final int color) {
    AppExecutors.getInstance().mainThread().execute(new Runnable() {
      @Override
      public void run() {
        textView.setTextColor(color);
      }
    });
  }

  /**
   * Finds the current action digit from the breadcrumbs step: for 2134 (count 4) at step 1, 2134 /
   * 10^(4-2) = 21, and 21 % 10 = 1. A single action uses the whole value. Prompt choice and
   * playback then run on a background executor so frame handling is not held up.
   */
  public void playVoiceByLDTResult(LDTResult ldtResult) {
    String title = ldtResult.msg;
    EsLivingTitle.LivingTitleEnum temp = EsLivingTitle.LivingTitleEnum.NONE;
    int livingTypeTemp = 0;
    if (livingCount != 1) {
      livingTypeTemp = (sg_livingTypeList / (int) Math.pow(10, livingCount - (breadcrumbsView.getCurrentStep() + 1))) % 10;
    } else {
      livingTypeTemp = sg_livingTypeList;
    }
    if (title.startsWith("title_")) {
      String livingTypeStr = title.substring(title.indexOf("_") + 1);
      temp = EsLivingTitle.transEnum(livingTypeStr);
    }
    final int currentLivingType = livingTypeTemp;
    final EsLivingTitle.LivingTitleEnum titleEnum = temp;
    AppExecutors.getInstance().networkIO().execute(new Runnable() {
      @Override
      public void run() {
        // The first call only records the time; after that, a silence of over 4000 ms re-arms the
        // prompt.
        if (lastPlayVoiceTime == 0) {
          lastPlayVoiceTime = System.currentTimeMillis();
        } else {
          if (System.currentTimeMillis() - lastPlayVoiceTime > 4000) {
            lastPlayVoiceTime = System.currentTimeMillis();
            mIsFirstPlay = true;
          }
        }
        // Fixed events (100, -98, -94) play their own clip whatever the action; -98 and -94 also
        // re-arm the next action prompt.
        if (ldtResult.process == 100)//播放语音
        {
          ldtVoiceHelper.playByName("complete");
          lastPlayVoiceTime = System.currentTimeMillis();
          return;
        }
        if (ldtResult.process == -98) {
          ldtVoiceHelper.playByName("good");
          lastPlayVoiceTime = System.currentTimeMillis();
          mIsFirstPlay = true;
          return;
        }
        if (ldtResult.process == -94) {
          ldtVoiceHelper.playByTitleEnum(EsLivingTitle.LivingTitleEnum.ENV_LIGHT);
          lastPlayVoiceTime = System.currentTimeMillis();
          mIsFirstPlay = true;
          return;
        }
        // For actions 1 to 5, each prompt plays once while mIsFirstPlay is set, and only when the
        // engine's title matches that action; other titles are ignored.
        if (currentLivingType == 1) {//靠近远离
          if (mIsFirstPlay) {
            if (titleEnum == EsLivingTitle.LivingTitleEnum.CLOSE_SCREEN
                || titleEnum == EsLivingTitle.LivingTitleEnum.FARAWAY_SCREEN) {
              mIsFirstPlay = false;
              ldtVoiceHelper.playByTitleEnum(titleEnum);
              mLastPlayVoice = titleEnum;
              lastPlayVoiceTime = System.currentTimeMillis();
            }
          }
          return;
        }
        if (currentLivingType == 2) {//眨眼
          if (mIsFirstPlay) {
            if (titleEnum == EsLivingTitle.LivingTitleEnum.BLINK) {
              ldtVoiceHelper.playByTitleEnum(titleEnum);
              lastPlayVoiceTime = System.currentTimeMillis();
              mIsFirstPlay = false;
            }
          }
          return;

        } else if (currentLivingType == 3) {//摇头
          if (mIsFirstPlay) {
            if (titleEnum == EsLivingTitle.LivingTitleEnum.SHAKE_HEAD) {
              ldtVoiceHelper.playByTitleEnum(titleEnum);
              lastPlayVoiceTime = System.currentTimeMillis();
              mIsFirstPlay = false;
            }
          }
          return;
        } else if (currentLivingType == 4) {//点头
          if (mIsFirstPlay) {
            if (titleEnum == EsLivingTitle.LivingTitleEnum.NOD) {
              ldtVoiceHelper.playByTitleEnum(titleEnum);
              lastPlayVoiceTime = System.currentTimeMillis();
              mIsFirstPlay = false;

            }
          }
          return;

        } else if (currentLivingType == 5) {//张嘴闭嘴
          if (mIsFirstPlay) {
            if (titleEnum == EsLivingTitle.LivingTitleEnum.OPEN_MOUSE) {
              ldtVoiceHelper.playByTitleEnum(titleEnum);
              lastPlayVoiceTime = System.currentTimeMillis();
              mIsFirstPlay = false;

            }
          }
          return;
        } else if (currentLivingType == 6) {//先靠近后保持不动
          if (titleEnum == EsLivingTitle.LivingTitleEnum.CLOSE_SCREEN) {
            if (mIsFirstPlay) {
              ldtVoiceHelper.playByTitleEnum(titleEnum);
              mIsFirstPlay = false;
              mLastPlayVoice = titleEnum;
              lastPlayVoiceTime = System.currentTimeMillis();
            }

          } else if (titleEnum == EsLivingTitle.LivingTitleEnum.STAY) {
            if (mLastPlayVoice == EsLivingTitle.LivingTitleEnum.CLOSE_SCREEN) {
              mIsFirstPlay = true;
            }
            if (mIsFirstPlay) {
              ldtVoiceHelper.playByTitleEnum(titleEnum);
              mLastPlayVoice = titleEnum;
              mIsFirstPlay = false;
              lastPlayVoiceTime = System.currentTimeMillis();
            }
          }
          return;
        }
      }

    });

  }


  /**
   * 控制返回按钮展示隐藏
   */
  public void setBackBtnVisible(final boolean visible) {
    AppExecutors.getInstance().mainThread().execute(new Runnable() {
      @Override
      public void run() {
        if (visible) {
          btn_back.setVisibility(View.VISIBLE);
        } else {
          btn_back.setVisibility(View.INVISIBLE);
        }
      }
    });

  }

  /**
   * 相机已经关闭
   */
  @Override
  public void onCameraClosed() {

  }

  /**
   * 相机打开出错
   *
   * @param e
   */
  @Override
  public void onCameraError(Exception e) {
    // Closes the page and reports ELD_EXCEPTION with the exception message.
    e.printStackTrace();
    MyLog.debug("FaceAuthActivity onCameraError:" + e.getMessage());
    close();
    isExecutingLiveDetectProc = false;
    EsLivingDetectResult result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXCEPTION, e.getMessage(), "");
    if (esLivingDetectCallback != null) {
      esLivingDetectCallback.onFinish(result);
    } else {
      MyLog.error("onCameraError esLivingDetectCallback 已经被释放");
    }
  }


  /**
   * 相机预览回调 每帧都会调用
   *
   * @param rgbBytes rgb原始数据
   */
  @Override
  public void onImageData(byte[] rgbBytes, int width, int height) {
    // This activity is passed as both the context and the process callback, so every frame's
    // result comes back through onStatus.
    mEsLivingDetection.processLivingDetection(this, rgbBytes, width, height, this);

  }

  /**
   * Posts to the main thread, clears the running flag, stops the camera, and finishes the activity
   * 1000 ms later through a Handler made on that thread.
   */
  public void close() {

    AppExecutors.getInstance().mainThread().execute(new Runnable() {
      @Override
      public void run() {

        isExecutingLiveDetectProc = false;

        if (mCameraView != null)
          mCameraView.stop();

        // 一秒钟之后关闭页面
        new Handler().postDelayed(new Runnable() {
          public void run() {
            FaceAuthActivity.this.finish();
          }
        }, 1000);
      }
    });

  }

  private boolean navigate;

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Only a run not yet finished reports here, as ELD_CANCEL after the back button or ELD_EXIT
    // otherwise. Clearing the flag at once stops any later path from reporting again.
    if (isExecutingLiveDetectProc) {
      close();
      EsLivingDetectResult result = null;
      if (isExitButtonClick) {
        result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_CANCEL, "用户主动取消", "");
      } else {
        result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXIT, "程序退出/页面被置于后台 （页面不可见）", "");
      }
      if (esLivingDetectCallback != null) {
        esLivingDetectCallback.onFinish(result);
      } else {
        MyLog.error("onStop esLivingDetectCallback 已经被释放");
      }
      isExecutingLiveDetectProc = false;
      currentInstance = null;
    }

  }


  /**
   * Restarts the camera view each time the activity returns to the foreground.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (mCameraView != null) {
      mCameraView.start();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the gyroscope listener; shutdown lets a running colour sequence finish but accepts no
    // new ones.
    shakeDetector.stop();
    singleThreadExecutor.shutdown();
  }
}
