/*
 * Runs a camera liveness check. Once the preview view has been laid out, it checks the camera
 * permission, and also storage and audio when video recording is on, then opens the camera and
 * passes each preview frame to the native detector, which reports back through onStatus. Negative
 * process codes advance the step view or drive a colour-flash sequence on a single background
 * thread. Other codes update progress or end with a failure or success result on the main thread.
 * launch must set the static step code, its digit count and the result callback, because every end
 * path reads them; voice prompts follow the same status stream.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.camera.CameraCallback;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsLivingTitle;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.biz.EsLivingDetectProcessCallback;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.jni.LDTResult;
import com.valmeza.livingdetection.util.AppExecutors;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.util.ScreenUtil;
import com.valmeza.livingdetection.util.SoundPlayer;
import com.valmeza.livingdetection.widget.CameraView;
import com.valmeza.livingdetection.widget.StepView;
import com.zenletra.esfaceauth.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 显示摄像头预览
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class FaceAuthActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener, CameraCallback, EsLivingDetectProcessCallback {
    private CameraView cameraView;
    private TextView statusText;
    /**
     * Cleared once a result is reported or the screen starts closing; while false, onStatus drops
     * every status and onStop reports nothing.
     */
    private boolean isDetecting = true;
    private LinearLayout contentLayout;
    private ImageButton backButton;
    long timeoutMillis = 30 * 1000;
    private LivingViewStyle viewStyle;
    private LinearLayout navigationBar;
    /**
     * Set only by the back button, so onStop can report a user cancel instead of a background
     * exit.
     */
    private boolean isCancelled = false;
    /**
     * Gates voice prompts: a prompt clears it, and it is set again after four seconds of silence
     * or by the step-done and light prompts.
     */
    private Boolean isStepReady = true;
    private SoundPlayer voicePlayer;
    /**
     * Used by step 6 so a STAY prompt can play right after a CLOSE_SCREEN prompt even while
     * prompts are gated.
     */
    private EsLivingTitle.LivingTitleEnum lastAction = EsLivingTitle.LivingTitleEnum.NONE;
    /**
     * 上图页面切换控制
     */
    StepView stepView;
    //传入进来的stepCode
    private static int stepCode;
    /**
     * Digit count of stepCode, for example 3 for 123; it tells handleVoiceGuide how far to shift
     * to reach the current digit.
     */
    private static int stepCodeLength;
    //页面动画控制
    int animationDuration = 500;
    private static EsLivingDetectCallback callback;

    /**
     * Only stores the arguments in static fields, so one pending check at a time is supported; a
     * later launch replaces the callback of an earlier one.
     */
    public static void launch(Context context, int stepCode, EsLivingDetectCallback callback) {
        MyLog.debug("FaceAuthActivity startFaceAuthActivity");
        Intent intent = new Intent(context, FaceAuthActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        FaceAuthActivity.stepCode = stepCode;
        FaceAuthActivity.callback = callback;
        stepCodeLength = String.valueOf(FaceAuthActivity.stepCode).length();
    }

    /**
     * Points at the live screen from onCreate until onStop or onDestroy clears it.
     */
    public static FaceAuthActivity instance = null;
    /**
     * One thread, so colour sequences run one after another and never overlap.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared between onStatus and the colour task on the executor thread; setting it stops the
     * colour loop at its next check.
     */
    private volatile Boolean isAborted = false;
    /**
     * Each -96 status adds one, and the colour task waits one image-flush interval per count
     * before it shows the next colour.
     */
    private volatile int notAvailableCount = 0;
    private Boolean isStopped = false;
    /**
     * Filled in onGlobalLayout and passed to the permission request there.
     */
    private static String[] requiredPermissions = null;
    private EsLivingDetection livingDetection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLog.debug("FaceAuthActivity onCreate");
        super.onCreate(savedInstanceState);
        // Published for code outside the activity; onStop and onDestroy clear it.
        this.instance = this;
        viewStyle = EsLivingDetectionManager.LivingViewStyleInstance();
        setContentView(R.layout.activity_face_living_auth);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Orientation stays fixed, so the display rotation read once at camera start stays valid.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        initView();
        //初始化语音提示。
        Configuration config = getResources().getConfiguration();
        // The voice pack is chosen from the country part of the locale, Japanese from its language
        // ("ja" as verifyInit sets it, or "ja_JP"); all others use the default "voice" pack.
        if (config.locale.getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
            voicePlayer = new SoundPlayer(this, "voice_cn");
        } else if (config.locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            voicePlayer = new SoundPlayer(this, "voice_jp");
        } else if (config.locale.getCountry().equals(Locale.KOREA.getCountry())) {
            voicePlayer = new SoundPlayer(this, "voice_kr");
        } else {
            voicePlayer = new SoundPlayer(this, "voice");
        }

        // Detector for this screen; frames, colour detection and skip/stop calls all go through
        // this one object.
        livingDetection = new EsLivingDetection();

    }

    /**
     * Null or empty input counts as granted; otherwise every permission must already be granted.
     */
    protected boolean checkPermissions(String[] permissions) {
        MyLog.debug("BaseActivity checkPermissions");
        if (permissions == null || permissions.length == 0) {
            return true;
        }
        boolean allGranted = true;
        for (String permission : permissions) {
            // The loop keeps checking after a denial, but one denied permission keeps the result
            // false.
            allGranted &= ContextCompat.checkSelfPermission(this, permission)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return allGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        MyLog.debug("BaseActivity onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allGranted = true;
        for (String permission : permissions) {
            MyLog.debug("permissions：" + permission);
        }
        for (int grantResult : grantResults) {
            MyLog.debug("授权结果：" + grantResult);
            allGranted &= (grantResult == PackageManager.PERMISSION_GRANTED);
        }
        handlePermissionResult(requestCode, allGranted);
    }

    /**
     * Binds views, applies the style colours and exit icon, adds the step indicator and wires the
     * back button.
     */
    private void initView() {
        MyLog.debug("FaceAuthActivity initView");
        isStepReady = true;
        contentLayout = findViewById(R.id.linearLayout);
        cameraView = findViewById(R.id.main_camera_view);
        // The camera is started from onGlobalLayout, once the preview view has a measured size.
        cameraView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        navigationBar = findViewById(R.id.LivingNavigationBar);
        statusText = findViewById(R.id.tv_face_status);
        backButton = findViewById(R.id.btn_back);
        backButton.setVisibility(EsLivingDetectionManager.isExitButtonVisible);
        statusText.getPaint().setFakeBoldText(true);
        statusText.setTextColor(viewStyle.getTextColor());
        statusText.setText(R.string.living_title_initializing);
        contentLayout.setBackgroundColor(viewStyle.getBackGroundColor());
        backButton.setBackgroundColor(viewStyle.getBackGroundColor());
        // An exit icon bitmap from the style wins; otherwise a resource id other than -1 is
        // decoded from raw resources.
        if (viewStyle.getExitIcon() != null || viewStyle.getExitIconID() != -1) {
            InputStream inputStream = viewStyle.getExitIcon() == null ? getResources().openRawResource(viewStyle.getExitIconID()) : null;
            Bitmap bitmap;
            if (viewStyle.getExitIcon() == null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                try {
                    inputStream.close();
                } catch (IOException e) {
                    MyLog.error("关闭返回图标资源失败: " + e.getMessage());
                }
            } else {
                bitmap = viewStyle.getExitIcon();
            }
            backButton.setImageBitmap(bitmap);
        }
        ScreenUtil.applyScreenSettings(this, 0xff);

        // A code of two or more digits, that is 10 or more, is a multi-step flow and gets a
        // StepView; a single digit gets none.
        if (stepCode >= 10) {
            stepView = new StepView(this, stepCode);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Left-to-right layout keeps the step order from mirroring in right-to-left locales.
            lp.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            lp.gravity = Gravity.CENTER;
            stepView.setLayoutParams(lp);
            navigationBar.addView(stepView);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the exit as user-driven before finish, so onStop reports ELD_CANCEL.
                isCancelled = true;
                finish();
            }
        });
    }

    /**
     * Request code 1 is the one onGlobalLayout uses; other codes are ignored. On a grant the
     * camera starts; on a denial the screen closes and reports ELD_PERMISSION.
     */
    protected void handlePermissionResult(int requestCode, boolean isPermissionGranted) {
        MyLog.debug("FaceAuthActivity onRequestPermissionResult");
        if (requestCode == 1) {
            if (isPermissionGranted) {
                // The current display rotation goes to the camera so frames can be oriented to the
                // screen.
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                cameraView.initCamera(EsLivingDetectionManager.cameraID, this, rotation);

            } else {
                closeAndFinish();
                EsLivingDetectResult esLivingDetectResult = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PERMISSION, "申请摄像头权限被拒绝", "");
                if (callback != null) {
                    callback.onFinish(esLivingDetectResult);
                } else {
                    MyLog.error("onRequestPermissionResult esLivingDetectCallback 已经被释放");
                }
            }

        }
    }

    @Override
    public void onGlobalLayout() {
        MyLog.debug("FaceAuthActivity onGlobalLayout");
        // Global layout fires on every layout pass; removing the listener at once makes permission
        // checks and camera start run only once.
        cameraView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Video recording also needs storage and audio, so the request widens when that option is
        // on.
        if (EsLivingDetectionManager.s_isOpenVideoRecorder) {
            requiredPermissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
            };
        } else {
            requiredPermissions = new String[]{
                    Manifest.permission.CAMERA
            };
        }

        // Missing permissions trigger an asynchronous request that resumes in
        // handlePermissionResult; otherwise the camera starts at once.
        if (!checkPermissions(requiredPermissions)) {
            ActivityCompat.requestPermissions(this, requiredPermissions, 1);
        } else {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            cameraView.initCamera(EsLivingDetectionManager.cameraID, this, rotation);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId, Size size, int displayOrientation, boolean isMirror) {
        MyLog.debug("FaceAuthActivity onCameraOpened");
    }

    @Override
    public void onStatus(LDTResult ldtResult) {
        // Statuses arriving after a result or after stop are dropped, so no second outcome is
        // reported.
        if (!isDetecting || isStopped) {
            return;
        }
        // Voice guidance sees every code, negative ones included, before the code is handled
        // below.
        if (EsLivingDetectionManager.s_isPlayAudio) {
            handleVoiceGuide(ldtResult);
        }

        // Negative codes are control signals; they never reach the progress or result handling,
        // because of the return at the end of this block.
        if (ldtResult.process < 0) {
            if (ldtResult.process == -98) {
                stepView.nextStep();
            }
            // data lists colour strings separated by commas, such as "#ff0000,#00ff00", and each
            // is shown in turn as the full-screen background.
            if (ldtResult.process == -97) {
                final String[] colors = ldtResult.data.split(",");
                // Clears any leftover abort or wait count before a new sequence starts.
                isAborted = false;
                notAvailableCount = 0;
                // Message code 1 sets the window to full brightness on the main thread before the
                // flashes begin.
                Message msg = new Message();
                msg.arg1 = 1;
                messageHandler.sendMessage(msg);
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        livingDetection.initColorDetect();
                        // The back button is hidden for the whole sequence and shown again only
                        // after the loop ends.
                        setBackButtonVisible(false);
                        for (int i = 0; i < colors.length && !isAborted; i++) {
                            // From the second colour onward the title is white; the style colour
                            // comes back after the loop.
                            if (i == 1) {
                                setTitleColor(Color.parseColor("#ffffff"));
                            }
                            Message msg = new Message();
                            msg.arg1 = 2;
                            msg.obj = colors[i];
                            messageHandler.sendMessage(msg);
                            try {
                                // Each colour stays on screen at least 250 ms.
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // If two -96 reports arrived, this waits two image-flush intervals
                            // before the next colour, one per decrement, unless the sequence is
                            // aborted.
                            while (notAvailableCount != 0 && !isAborted) {
                                try {
                                    Thread.sleep(livingDetection.getImageFlushTime());
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                notAvailableCount--;
                            }

                            // The abort flag is reset as it is consumed, so the next sequence does
                            // not stop at once.
                            if (isAborted) {
                                isAborted = false;
                                break;
                            }

                        }
                        // Restores the style text and background colours through message code 3,
                        // whether the loop finished or was aborted.
                        setTitleColor(viewStyle.getTextColor());
                        Message msg = new Message();
                        msg.arg1 = 3;
                        msg.obj = viewStyle.getBackGroundColor();
                        messageHandler.sendMessage(msg);
                        setBackButtonVisible(true);
                    }
                });
            }

            // Raises the wait count for the colour loop and tells the detector one more image was
            // unusable.
            if (ldtResult.process == -96) {
                notAvailableCount++;
                livingDetection.addNotAvailableImageNumber(1);
                showStatusText(10, ldtResult.msg);
            }

            // Stops the colour sequence and colour detection.
            if (ldtResult.process == -95) {
                isAborted = true;
                notAvailableCount = 0;
                showStatusText(10, ldtResult.msg);
                livingDetection.stopColorDetect(this);
            }

            // Strict mode stops colour detection like -95; otherwise the detector is told to skip
            // the colour step and go on.
            if (ldtResult.process == -94) {
                if (EsLivingDetectionManager.s_isUseStrictMode) {
                    isAborted = true;
                    notAvailableCount = 0;
                    showStatusText(10, ldtResult.msg);
                    livingDetection.stopColorDetect(this);
                } else {
                    livingDetection.skipColorfulDetectJ(this);
                }
            }
            return;
        }
        // Face outline visibility follows the flag on each status; 1 shows it and any other value
        // hides it.
        if (ldtResult.isShowFaceOutline == 1) {
            cameraView.showFaceOutline();
        }else{
            cameraView.hideFaceOutline();
        }
        // The callback is read into a local before posting, so the runnable uses the callback that
        // was set when the status arrived.
        final EsLivingDetectCallback esLivingDetectCallback = callback;
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                EsLivingDetectResult esLivingDetectResult = new EsLivingDetectResult();
                // Process 0 ends the check as ELD_EXCEPTION with the detector's message.
                if (ldtResult.process == 0) {
                    closeAndFinish();
                    isDetecting = false;
                    esLivingDetectResult.initWithCode(EsLivingDetectErrorCode.ELD_EXCEPTION, ldtResult.msg, "");
                    if (esLivingDetectCallback != null) {
                        esLivingDetectCallback.onFinish(esLivingDetectResult);
                    } else {
                        MyLog.error("onStatus esLivingDetectCallback 已经被释放");
                    }
                } else if (ldtResult.process >= 100) {
                    isDetecting = false;
                    cameraView.showWaitProgress();
                    cameraView.stopCamera();
                    cameraView.setProgress(ldtResult.process, animationDuration);
                    statusText.setText(R.string.living_title_living_success);
                    esLivingDetectResult.initWithCode(EsLivingDetectErrorCode.ELD_SUCCESS, "前端活体检测完成", ldtResult.data);
                    MyLog.error("ldtResult.data:" + ldtResult.data);
                    esLivingDetectResult.setToken(EsLivingDetectionManager._token);
                    if (esLivingDetectCallback != null) {
                        esLivingDetectCallback.onFinish(esLivingDetectResult);
                    } else {
                        MyLog.error("onStatus 1 esLivingDetectCallback 已经被释放");
                    }
                } else {
                    showStatusText(ldtResult.process, ldtResult.msg);
                }
            }
        });
    }

    /**
     * Progress is always set first; a "title_" message is looked up as a localised title (for
     * example "title_stay" gives "stay"), "color" leaves the text as it is, and any other text is
     * shown raw.
     */
    public void showStatusText(int process, String msg) {
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                cameraView.setProgress(process, animationDuration);
                if (msg.startsWith("title_")) {
                    String titleName = msg.substring(msg.indexOf("_") + 1);
                    statusText.setText(EsLivingTitle.getTitleWithTitleEnum(FaceAuthActivity.this, titleName));
                } else if (msg.equals("color")) {
                    return;
                } else {
                    statusText.setText(msg);
                }
            }
        });
    }


    /**
     * Posted to the main thread because the colour task calls it from the executor thread.
     */
    public void setTitleColor(final int color) {
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                statusText.setTextColor(color);
            }
        });
    }

    /**
     * Time of the last prompt or re-arm; 0 means no prompt has played yet. It is written on the
     * networkIO thread.
     */
    private long lastStepTime;

    /**
     * Picks the expected action from the current stepCode digit and plays a prompt only when the
     * detector's title matches it, at most once until isStepReady is set again.
     */
    public void handleVoiceGuide(final LDTResult ldtResult) {
        String msg = ldtResult.msg;
        //当前活体动作
        EsLivingTitle.LivingTitleEnum action;
        action = EsLivingTitle.LivingTitleEnum.NONE;

        int step;
        if (stepCodeLength != 1) {
            // Example: stepCode 1234 on step index 2 gives 1234 / 10^(4-3) = 123, and 123 % 10 =
            // 3, so the head-shake prompt is expected.
            step = stepCode / (int) Math.pow(10, stepCodeLength - (stepView.getCurrentStep() + 1)) % 10;
        } else {
            step = stepCode;
        }
        // Only "title_" messages map to an action; every other message leaves NONE, which matches
        // no step.
        if (msg.startsWith("title_")) {
            String titleName = msg.substring(msg.indexOf("_") + 1);
            action = EsLivingTitle.transEnum(titleName);

        }
        final EsLivingTitle.LivingTitleEnum finalAction = action;
        //进行声音播放。
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                // The first call only records the time; after that, more than 4000 ms without a
                // prompt sets isStepReady again so a prompt can repeat.
                if (lastStepTime == 0) {
                    lastStepTime = System.currentTimeMillis();
                } else if ((System.currentTimeMillis() - lastStepTime) > 4000) {
                    lastStepTime = System.currentTimeMillis();
                    isStepReady = true;
                }
                // Only exactly 100 plays the completion sound; higher success values fall through
                // to the step checks.
                if (ldtResult.process == 100) {
                    voicePlayer.play("complete");
                    lastStepTime = System.currentTimeMillis();
                    return;
                }
                // A finished step plays its sound and re-arms prompts for the next step's action.
                if (ldtResult.process == -98) {
                    voicePlayer.play("good");
                    lastStepTime = System.currentTimeMillis();
                    isStepReady = true;
                    return;
                }

                // The environment-light prompt plays whenever -94 arrives and re-arms prompts.
                if (ldtResult.process == -94) {
                    voicePlayer.playTitle(EsLivingTitle.LivingTitleEnum.ENV_LIGHT);

                    lastStepTime = System.currentTimeMillis();
                    isStepReady = true;
                    return;
                }


                // Steps 1 to 5 each accept specific actions; any other title returns without
                // playing and leaves isStepReady as it is.
                if (step == 1 && isStepReady) {
                    if (finalAction == EsLivingTitle.LivingTitleEnum.CLOSE_SCREEN || finalAction == EsLivingTitle.LivingTitleEnum.FARAWAY_SCREEN) {
                        isStepReady = false;
                        voicePlayer.playTitle(finalAction);
                        lastAction = finalAction;
                        lastStepTime = System.currentTimeMillis();
                    }
                    return;
                } else if (step == 2 && isStepReady) {
                    if (finalAction == EsLivingTitle.LivingTitleEnum.BLINK) {
                        voicePlayer.playTitle(finalAction);
                        lastStepTime = System.currentTimeMillis();
                        isStepReady = false;
                    }
                    return;
                } else if (step == 3 && isStepReady) {
                    if (finalAction == EsLivingTitle.LivingTitleEnum.SHAKE_HEAD) {
                        voicePlayer.playTitle(finalAction);
                        lastStepTime = System.currentTimeMillis();
                        isStepReady = false;
                    }
                    return;
                } else if (step == 4 && isStepReady) {
                    if (finalAction == EsLivingTitle.LivingTitleEnum.NOD) {
                        voicePlayer.playTitle(finalAction);
                        lastStepTime = System.currentTimeMillis();
                        isStepReady = false;
                    }
                    return;
                } else if (step == 5 && isStepReady) {
                    if (finalAction == EsLivingTitle.LivingTitleEnum.OPEN_MOUSE) {
                        voicePlayer.playTitle(finalAction);
                        lastStepTime = System.currentTimeMillis();
                        isStepReady = false;
                    }
                    return;
                } else if (step == 6) {
                    if (finalAction == EsLivingTitle.LivingTitleEnum.CLOSE_SCREEN) {
                        if (isStepReady) {
                            voicePlayer.playTitle(finalAction);
                            isStepReady = false;
                            lastAction = finalAction;
                            lastStepTime = System.currentTimeMillis();
                        }
                        return;
                    } else if (finalAction == EsLivingTitle.LivingTitleEnum.STAY) {
                        if (lastAction == EsLivingTitle.LivingTitleEnum.CLOSE_SCREEN) {
                            isStepReady = true;
                        }
                        if (isStepReady) {
                            voicePlayer.playTitle(finalAction);
                            lastAction = finalAction;
                            isStepReady = false;
                            lastStepTime = System.currentTimeMillis();
                        }
                        return;
                    }
                }
            }
        });
    }

    /**
     * 设置返回按钮的可见性，在前端检测活体环境光的时候执行 阻止按钮
     */
    public void setBackButtonVisible(final boolean visible) {
        // INVISIBLE hides the button but keeps its space, so the navigation bar layout does not
        // shift during colour flashes.
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }


    @Override
    public void onCameraClosed() {
    }

    @Override
    public void onError(Exception e) {
        // A camera error ends the check as ELD_EXCEPTION; isDetecting is cleared here directly
        // because closeAndFinish clears it only later, on the main thread.
        e.printStackTrace();
        MyLog.debug("FaceAuthActivity onCameraError:" + e.getMessage());
        // Ended like a failed detection, so onStop reports nothing more.
        closeAndFinish();
        isDetecting = false;
        EsLivingDetectResult esLivingDetectResult = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXCEPTION, e.getMessage(), "");
        if (callback != null) {
            callback.onFinish(esLivingDetectResult);
        } else {
            MyLog.error("onCameraError esLivingDetectCallback 已经被释放");
        }
    }

    @Override
    public void onPreviewFrame(byte[] yuvData, int width, int height) {
        // The detector reports back through this activity's onStatus, passed here as the process
        // callback.
        livingDetection.processLivingDetection(this, yuvData, width, height, this);
    }

    /**
     * Posted to the main thread; the camera stops at once, and finish runs one second later, so
     * the last status stays visible that long.
     */
    public void closeAndFinish() {
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {

                isDetecting = false;
                if (cameraView != null) {
                    cameraView.stopCamera();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Still detecting when the screen is hidden means no result was reported yet, so one is
        // reported here: cancel for the back button, exit otherwise.
        if (isDetecting) {
            EsLivingDetectResult esLivingDetectResult;
            // Closing is only queued; isDetecting is cleared directly below so a later stop
            // reports nothing again.
            closeAndFinish();
            if (isCancelled) {
                esLivingDetectResult = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_CANCEL, "用户主动取消", "");
            } else {
                esLivingDetectResult = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXIT, "程序退出/页面被置于后台 （页面不可见）", "");
            }
            if (callback != null) {
                callback.onFinish(esLivingDetectResult);
            } else {
                MyLog.error("onStop esLivingDetectCallback 已经被释放");
            }
            isDetecting = false;
            instance = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onStop clears it only while detection is still running.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Restarts the camera each time the screen comes back to the foreground; cameraView exists
     * from initView onward.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (cameraView != null) {
            cameraView.startCamera();
        }
    }

    //统一化主线程

    Handler messageHandler = new Handler() {
        // Runs on the thread that created the activity, the main thread: code 1 sets full
        // brightness, code 2 sets a parsed colour string as background, and code 3 sets an int
        // colour as background.
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == 1) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = 1f;
                getWindow().setAttributes(lp);
                return;
            }
            if (msg.arg1 == 2) {
                // The colour task sends colour strings, so they are parsed here on the main
                // thread.
                contentLayout.setBackgroundColor(Color.parseColor((String) msg.obj));
                MyLog.debug("设置新颜色:" + msg.obj);
                return;
            }
            if (msg.arg1 == 3) {
                // Code 3 carries the style background colour as an int, not a string.
                contentLayout.setBackgroundColor((int) msg.obj);
                MyLog.debug("设置新颜色:" + msg.obj);
            }
        }
    };

}
