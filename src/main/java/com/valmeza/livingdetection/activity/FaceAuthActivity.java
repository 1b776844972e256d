/*
 * Runs one face liveness check on screen and reports how it ended to the static callback. The
 * static startFaceAuthActivity stores the action digits and the callback, and onCreate builds the
 * views, the locale-based voice helper, the native detector, a foreground service and a shake
 * detector. The first layout pass checks permissions and opens the camera with this page as its
 * listener. Each frame goes from onImageData to the detector, whose status codes return through
 * onStatus to drive the title, progress, colours, voice and final callback. The static
 * isExecutingLiveDetectProc flag is shared by all these paths: once it is false, frames and
 * statuses are dropped and onStop reports nothing.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.EsVideoManager;
import com.valmeza.livingdetection.Service.CameraForegroundService;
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
import com.valmeza.livingdetection.util.FileUploadUtil;
import com.valmeza.livingdetection.util.GyroscopeShakeDetector;
import com.valmeza.livingdetection.util.LDTVoiceHelper;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.widget.BreadcrumbsView;
import com.valmeza.livingdetection.widget.BrightnessDialogView;
import com.valmeza.livingdetection.widget.CameraView;
import com.valmeza.livingdetection.widget.PopupView;
import com.zenletra.esfaceauth.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceAuthActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener, CameraListener, EsLivingDetectProcessCallback {


    /**
     * Request code passed with the permission request in onGlobalLayout; onRequestPermissionResult
     * acts only on results that carry this code.
     */
    private static final int ACTION_REQUEST_PERMISSIONS = 0x001;
    private CameraView mCameraView;
    private boolean shouldExitAfterDialogDismiss = false;
    /**
     * True while the permission explanation popup is shown; onRequestPermissionResult dismisses
     * the popup and clears the flag once the system answers.
     */
    private boolean mIsPopviewDisplay = false;

    long OVER_TIME = 30 * 1000;
    private ImageButton btn_back;
    /**
     * Set only by the back button, so that onStop reports ELD_CANCEL rather than ELD_EXIT when the
     * page stops while detection is still running.
     */
    private boolean isExitButtonClick = false;//是否由用户点击退出
    private LDTVoiceHelper ldtVoiceHelper;

    /**
     * Reads the shared static flag. It is true from onCreate until a failure, success, camera
     * error, close() or onStop clears it.
     */
    public static boolean isExecutingLiveDetectProc() {
        return isExecutingLiveDetectProc;
    }

    /**
     * Implemented natively; onCreate calls it right after creating the detector, before any frame
     * can reach onImageData.
     */
    public native void cacheJniReferences();

    /**
     * Static, so it is shared across page instances and starts true. onImageData and onStatus both
     * return early once it is false, and onStop reports a result only while it is still true.
     */
    private static boolean isExecutingLiveDetectProc = true;
    /**
     * Besides the per-action rules in playVoiceByLDTResult, it is set back to true after more than
     * 4 seconds without a voice, and after the "good" and light cues.
     */
    private Boolean mIsFirstPlay = true;//是否允许播放当前提示语音
    /**
     * Only the action-6 branch reads this: a STAY prompt that directly follows CLOSE_SCREEN may
     * play at once.
     */
    private EsLivingTitle.LivingTitleEnum mLastPlayVoice = EsLivingTitle.LivingTitleEnum.NONE;
    BreadcrumbsView breadcrumbsView;
    /**
     * Each decimal digit is one action, read from the left, so 132 means actions 1, 3 and 2 in
     * that order.
     */
    private static int sg_livingTypeList;
    /**
     * Number of decimal digits in sg_livingTypeList, for example 3 for 132; it drives the digit
     * extraction in playVoiceByLDTResult.
     */
    private static int livingCount;
    /**
     * Passed as the animation time with every setProgress call on the camera view.
     */
    int CircularProgressViewAnimationTime = 500;

    /**
     * Static, so it outlives the page; every end path reads it and logs instead of calling it when
     * it is null.
     */
    private static EsLivingDetectCallback esLivingDetectCallback;

    /**
     * Static handle to the running page. onStop clears it when detection was still running, and
     * onDestroy when it still points at the destroyed page.
     */
    public static FaceAuthActivity currentInstance = null;
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    private Boolean mIsReColorPlay = false;//是否需要重新进行颜色检测
    private int mNotAvailableImageNumber = 0;//记录不可用图片的张数
    /**
     * While true, onStatus does nothing with incoming statuses, including voice, title and final
     * results.
     */
    private Boolean mIsPauseColorDetect = false;//为true时不再继续检测颜色
    //android 6.0以上需要动态申请相机权限
    private static String[] NEEDED_PERMISSIONS = null;
    private EsLivingDetection mEsLivingDetection;

    /**
     * Copied from the manager when breadcrumbs are built; false keeps the breadcrumb bar but hides
     * it.
     */
    private boolean navigate;

    /**
     * @param context                 当前上下文，以FLAG_ACTIVITY_NEW_TASK方式启动
     * @param currentLivingType       活体类型列表int值，每一位表示一个动作
     * @param esLivingDetectCallback  活体检测回调
     */
    public static void startFaceAuthActivity(Context context, int currentLivingType, EsLivingDetectCallback esLivingDetectCallback){
        MyLog.debug("FaceAuthActivity startFaceAuthActivity");
        // Marks the manager as running before the page exists.
        EsLivingDetectionManager.isRunning = true;

        // startActivity only queues the launch, so the statics assigned below are in place before
        // onCreate and initView read them, as long as this runs on the main thread.
        Intent intent = new Intent(context, FaceAuthActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//非Activity上下文启动时需要此标志
        context.startActivity(intent);
        sg_livingTypeList = currentLivingType;
        FaceAuthActivity.esLivingDetectCallback = esLivingDetectCallback;
        // Counts digits through the decimal string, for example 1325 gives "1325" and a count of
        // 4.
        livingCount=String.valueOf(sg_livingTypeList).length();
    }



    private View rootView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLog.debug("FaceAuthActivity onCreate");
        super.onCreate(savedInstanceState);
        // Any earlier instance is overwritten here; onStop and onDestroy clear the handle again.
        FaceAuthActivity.currentInstance = this;
        FaceAuthActivity.isExecutingLiveDetectProc = true;//进入页面就表示活体检测已进入处理中

        // The style must be loaded before initView, which reads its colours and exit icon.
        livingViewStyle = EsLivingDetectionManager.LivingViewStyleInstance();

        setContentView(R.layout.activity_face_living_auth);

        // 保持屏幕常亮，开启硬件加速
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        //锁定当前屏幕方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // Needs the content view set above, because it looks up the views by ID.
        initView();
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        // Prompt voices are chosen by the country of the current locale, Japanese by its language
        // ("ja" as verifyInit sets it, or "ja_JP"). Unmatched locales use the default "voice" set.
        if(config.locale.getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry())){
            this.ldtVoiceHelper = new LDTVoiceHelper(this,"voice_cn");
        }else if(config.locale.getLanguage().equals(Locale.JAPANESE.getLanguage())){
            this.ldtVoiceHelper = new LDTVoiceHelper(this,"voice_jp");
        }else if(config.locale.getCountry().equals(Locale.KOREA.getCountry())){
            this.ldtVoiceHelper = new LDTVoiceHelper(this,"voice_kr");
        }else {
            //英文或者是未找到的国家类别都默认为英文
            this.ldtVoiceHelper = new LDTVoiceHelper(this,"voice");

        }

        // The native detector must exist before cacheJniReferences and before the first frame
        // arrives.
        mEsLivingDetection = new EsLivingDetection();
        cacheJniReferences();
        // 使用摄像头期间保持前台
        startService(new Intent(this, CameraForegroundService.class));

        // The listener only logs shakes; onDestroy unregisters it.
        shakeDetector.init();
        shakeDetector.start();
    }

    /**
     * Created with the instance; onCreate calls init and start, and onDestroy stops it.
     */
    GyroscopeShakeDetector shakeDetector = new GyroscopeShakeDetector(this, new GyroscopeShakeDetector.OnShakeListener() {
        @Override
        public void onShake() {
            MyLog.debug("---------------------------------shake---------------------");

        }
    });

    /**
     * 判断权限是否授权
     */
    protected boolean checkPermissions(String[] neededPermissions) {
        MyLog.debug("BaseActivity checkPermissions");
        // A null or empty list counts as granted, so no request is made.
        if (neededPermissions == null || neededPermissions.length == 0) {
            return true;
        }
        boolean allGranted = true;
        for (String neededPermission : neededPermissions) {
            // ANDs the results together, so a single missing permission makes the whole check
            // false.
            allGranted &= ContextCompat.checkSelfPermission(this, neededPermission) == PackageManager.PERMISSION_GRANTED;
        }
        return allGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MyLog.debug("BaseActivity onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Builds two parallel lists of the denied permissions: Chinese names joined with "与" and
        // system names joined with ",". With empty arrays the loop never runs and the result is
        // reported as all granted.
        StringBuilder deniedPermissionsMsg = new StringBuilder();
        StringBuilder deniedPermissions = new StringBuilder();
        boolean isAllGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[i];

            if (result != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
                if (permission.equals(Manifest.permission.CAMERA)) {
                    deniedPermissionsMsg.append("相机权限");
                    deniedPermissions.append(Manifest.permission.CAMERA);
                } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                    deniedPermissionsMsg.append("麦克风权限");
                    deniedPermissions.append(Manifest.permission.RECORD_AUDIO);
                }
                // A separator is added after each denied entry that is not last in the array. If
                // the last entry was granted, a trailing separator is left behind and trimmed
                // below.
                if (i < permissions.length - 1) {
                    deniedPermissionsMsg.append("与");
                    deniedPermissions.append(",");
                }
            }
        }
        // Example: camera denied and microphone granted gives "相机权限与" and
        // "android.permission.CAMERA,", which become "相机权限" and "android.permission.CAMERA".
        if (deniedPermissionsMsg.length() > 0 && deniedPermissionsMsg.charAt(deniedPermissionsMsg.length() - 1) == '与') {
            deniedPermissionsMsg.deleteCharAt(deniedPermissionsMsg.length() - 1);
        }
        if (deniedPermissions.length() > 0 && deniedPermissions.charAt(deniedPermissions.length() - 1) == ',') {
            deniedPermissions.deleteCharAt(deniedPermissions.length() - 1);
        }

        onRequestPermissionResult(requestCode, isAllGranted, deniedPermissionsMsg.toString(), deniedPermissions.toString());
    }

    /**
     * @param requestCode        申请码
     * @param isAllGranted       是否全部被同意
     * @param deniedReasonMsg    被拒绝的权限的文字描述，例如麦克风权限、相机权限
     * @param deniedPermisson    被拒绝的权限具体名称，例如：android.permission.CAMERA,android.permission.RECORD_AUDIO
     */
    protected void onRequestPermissionResult(int requestCode, boolean isAllGranted, String deniedReasonMsg, String deniedPermisson) {
        MyLog.debug("FaceAuthActivity onRequestPermissionResult");
        if (requestCode == ACTION_REQUEST_PERMISSIONS) {
            // On a grant, the camera opens the same way as in onGlobalLayout's already-granted
            // branch.
            if (isAllGranted) {
                //当SurfaceView完全渲染的时候调用初始化相机函数
                int rotation = getWindowManager().getDefaultDisplay().getRotation();//获取摄像头渲染图像旋转角度值
                mCameraView.initCamera(EsLivingDetectionManager.cameraID, this, rotation);
            } else {
                // Stops the camera and schedules the page to finish, then reports ELD_PERMISSION
                // with the readable message and the comma-joined names as data.
                close();
                String msg = deniedReasonMsg + "未开启，请在“设置-隐私-权限管理”中授予App使用"+ deniedReasonMsg;
                EsLivingDetectResult result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PERMISSION, msg, deniedPermisson);
                if(esLivingDetectCallback != null) {
                    esLivingDetectCallback.onFinish(result);
                } else {
                    MyLog.error("onRequestPermissionResult esLivingDetectCallback 已经被释放");
                }
            }
            // 权限申请结束后关闭权限说明弹窗
            if (mIsPopviewDisplay) {
                PopupView.dismissActive();
                mIsPopviewDisplay = false;
            }
        }
    }

    private void initView() {
        MyLog.debug("FaceAuthActivity initView");
        mIsFirstPlay = true;
        linearLayout = findViewById(R.id.linearLayout);//活体检测所有控件的父布局，修改其背景色即改变活体检测颜色
        mCameraView = findViewById(R.id.main_camera_view);//数据流输出展示的view(摄像头)
        // SurfaceView渲染好的时候会回调 onGlobalLayout函数
        mCameraView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        livingNavigationBar = findViewById(R.id.LivingNavigationBar);
        textView = findViewById(R.id.tv_face_status);
        btn_back = findViewById(R.id.btn_back);
        // The manager's visibility constant is applied to the back button as is.
        btn_back.setVisibility(EsLivingDetectionManager.isExitButtonVisible);
        TextPaint paint = textView.getPaint();
        paint.setFakeBoldText(true);
        textView.setTextColor(livingViewStyle.getTextColor());
        // The first title is entry "0" of the title table, shown until the detector sends
        // statuses.
        textView.setText(EsLivingTitle.getTitleWithTitleEnum("0"));
        linearLayout.setBackgroundColor(livingViewStyle.getBackGroundColor());
        btn_back.setBackgroundColor(livingViewStyle.getBackGroundColor());

        // The exit icon comes from a bitmap in the style or from a resource ID; when both are set,
        // the bitmap wins and no stream is opened.
        if(livingViewStyle.getExitIcon() != null || livingViewStyle.getExitIconID() != -1){
            InputStream is = livingViewStyle.getExitIcon() == null ? getResources().openRawResource(livingViewStyle.getExitIconID()) : null;
            Bitmap bmp = livingViewStyle.getExitIcon() == null ? BitmapFactory.decodeStream(is) : livingViewStyle.getExitIcon();//通过id加载某个图标，或者直接传入图标
            btn_back.setImageBitmap(bmp);
            // Only the resource-ID path opens a stream, so only that path closes one; a close
            // failure is logged and otherwise ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    MyLog.error("关闭返回图标资源失败: " + e.getMessage());
                }
            }
        }


        // 设置当前屏幕亮度
        DeviceUtils.setScreenBrightness(this, 255);//调高亮度，提高图片质量


        //-----------------------------------------------------------
        //构建导航条布局
        if(sg_livingTypeList >= 10){
            breadcrumbsView = new BreadcrumbsView(this, sg_livingTypeList);
            LinearLayout.LayoutParams bvParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Forced left to right, so the steps keep the order of the digits under right-to-left
            // locales too.
            bvParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            bvParams.gravity = Gravity.CENTER;
            breadcrumbsView.setLayoutParams(bvParams);
            livingNavigationBar.addView(breadcrumbsView);
            navigate = EsLivingDetectionManager.navigate;
            if(!navigate){
                breadcrumbsView.setVisibility(View.GONE);
            }
        }

        //-----------------------------------------------------------
        //构建返回按钮与事件
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button stops detection through EsLivingDetection instead of finishing
                // the page directly; if the page stops first, onStop reports ELD_CANCEL.
                isExitButtonClick = true;
                EsLivingDetection.stopDetect(FaceAuthActivity.this);
            }
        });

        // The popup in onGlobalLayout is anchored to this content root.
        rootView = this.findViewById(android.R.id.content);

    }

    @Override
    public void onGlobalLayout() {
        MyLog.debug("FaceAuthActivity onGlobalLayout");
        // 只需初始化一次即可
        mCameraView.getViewTreeObserver().removeOnGlobalLayoutListener(this);


        // 本次录视频需要申请的权限
        if (EsLivingDetectionManager.s_isOpenVideoRecorder) {
            List<String> permission = new ArrayList<>();
            permission.add(Manifest.permission.CAMERA);
            permission.add(Manifest.permission.RECORD_AUDIO);

            NEEDED_PERMISSIONS = new String[permission.size()];
            for (int i = 0; i < permission.size(); i++) {
                NEEDED_PERMISSIONS[i] = permission.get(i);
            }
        } else {
            NEEDED_PERMISSIONS = new String[]{
                    Manifest.permission.CAMERA
            };
        }


        //判断用户相机权限是否存在 权限回调在onRequestPermissionsResult
        if (! checkPermissions(NEEDED_PERMISSIONS)) {
            PopupView.showPopup(this, EsLivingDetectionManager.g_config.permissionToastTitle,
                    EsLivingDetectionManager.g_config.permissionToastMsg, rootView, getResources().getDisplayMetrics().widthPixels);
            mIsPopviewDisplay = true;
            ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
        } else {
            //当SurfaceView完全渲染的时候调用初始化相机函数
            int rotation = getWindowManager().getDefaultDisplay().getRotation();//获取摄像头渲染图像旋转角度值
            mCameraView.initCamera(EsLivingDetectionManager.cameraID, this, rotation);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        
    }

    /*   相机已打开   */
    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {
        MyLog.debug("FaceAuthActivity onCameraOpened");
    }

    /**
     * Built when the page is constructed, so it runs on the main looper. onStatus posts arg1 = 1
     * here, which moves the window brightness change onto the main thread.
     */
    Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dispatches on arg1, not on what; 1 is the only action, and it sets the window
            // brightness to full.
            switch (msg.arg1) {
                case 1:
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                    getWindow().setAttributes(lp);
                    break;

                default:
                    break;


            }


        }
    };


    //JNI使用 请参照格式
    public void setBackgroundColorStr(String color) {
        runOnUiThread(() -> {
            //改变活体检测背景色
            linearLayout.setBackgroundColor(Color.parseColor(color));
            btn_back.setBackgroundColor(Color.parseColor(color));
            MyLog.debug("JNI设置背景色（字符串）: " + color);
        });
    }

    /**
     * Recolours only the parent layout, on the main thread; onStatus uses it to restore the style
     * background.
     */
    public void setBackgroundColorInt(int color) {
        runOnUiThread(() -> {
            //改变活体检测背景色
            linearLayout.setBackgroundColor(color);
            MyLog.debug("JNI设置背景色（整型）: " + color);
        });

    }





    /**
     * The title colour is set on the first negative status only; a success sets this back to true.
     */
    boolean isFirst=true;

    /**
     * Zero means no voice has been timed yet; playVoiceByLDTResult stamps it on its first call and
     * after each voice it plays.
     */
    private long lastPlayVoiceTime;

    //描述：进程状态回调，主要用于UI活体交互变换
    @Override
    public void onStatus(LDTResult ldtResult) {

        // 如果活体检测结束，就不再继续处理
        if (!isExecutingLiveDetectProc) {
            MyLog.debug("onStatus: 已经完成，不再处理 process="+ldtResult.process);
            return;
        }

        // The detection flag is already true here, so in effect this checks only
        // mIsPauseColorDetect.
        if (isExecutingLiveDetectProc && !mIsPauseColorDetect) {

            // 播放语音
            if (EsLivingDetectionManager.s_isPlayAudio) {
                // Voice is chosen before the branches below, so every status code, positive or
                // negative, can trigger a prompt.
                playVoiceByLDTResult(ldtResult);
            }

            // < 0则表示为其它业务状态标志
            if (ldtResult.process < 0) {
                if(isFirst){//第一次收到业务状态时设置标题颜色
                    setTitleColor(livingViewStyle.getTextColor());//前景色
                    isFirst=false;
                }

                // 导航条滑动到下一步
                if (ldtResult.process == -98)
                   breadcrumbsView.nextStep();

                // 开始颜色检测：调高亮度，初始化颜色检测，隐藏返回键
                if (ldtResult.process == -97) {
                    mIsReColorPlay = false;
                    mNotAvailableImageNumber = 0;
                    Message message = new Message();
                    message.arg1 = 1;
                    handler.sendMessage(message);
                    mEsLivingDetection.initColorDetect();
                    setBackBtnVisible(false);//返回键不可见
                }

                // 出现不可用图片
                if (ldtResult.process == -96) {
                    mNotAvailableImageNumber++;
                    mEsLivingDetection.addNotAvailableImageNumber(1);//通知算法不可用图片加1。
                    updateTitle(10, ldtResult.msg);//将进度条重新设置为10%，同时更新标题。
                }

                // 颜色检测需要重新开始
                if (ldtResult.process == -95) {
                    setBackgroundColorInt(livingViewStyle.getBackGroundColor());//恢复背景色
                    setTitleColor(livingViewStyle.getTextColor());//前景色
                    mIsReColorPlay = true;
                    mNotAvailableImageNumber = 0;
                    updateTitle(10, ldtResult.msg);//将进度条重新设置为10%，同时更新标题。
                    if (breadcrumbsView != null) {//单个动作时没有导航条
                        breadcrumbsView.resetToStart();//导航条重置为第一步
                    }
                    mEsLivingDetection.stopColorDetect(this);//发出停止颜色检测信号
                    if (EsLivingDetectionManager.s_isOpenVideoRecorder) {
                    }
                }

                // 环境光线问题导致颜色检测失败
                if (ldtResult.process == -94) {

                    // 读取是否使用严格模式，-1表示不修改
                    int flag = EsLivingDetection.getIsUseStrictMode(this);
                    if(flag!=-1){
                        EsLivingDetectionManager.s_isUseStrictMode = flag!=0;
                    }
                    // In strict mode, colour detection is stopped and the user gets another try
                    // only while the native side reports remaining checks.
                    if (EsLivingDetectionManager.s_isUseStrictMode) {

                        mIsReColorPlay = true;
                        mNotAvailableImageNumber = 0;
                        updateTitle(10, ldtResult.msg);//将进度条重新设置为10%，同时更新标题。
                        mEsLivingDetection.stopColorDetect(this);//发出停止颜色检测信号

                        // 还有剩余检测次数时询问用户是否继续，否则直接结束
                        int count = EsLivingDetection.getRemainingChecksCount(this);
                        // With checks left, the camera is paused and a dialog opens on the main
                        // thread. Continue resumes the camera, and cancel stops detection and then
                        // resumes the camera view.
                        if (count > 0) {

                            // 暂停相机
                            if (mCameraView != null) {
                                mCameraView.pause();
                            }
                            runOnUiThread(()->
                                BrightnessDialogView.show(this, count, new BrightnessDialogView.Callback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            if (mCameraView != null) {
                                                MyLog.warn("dialog选择继续");
                                                MyLog.debug("录制系统已重启，准备继续录像");
                                                mCameraView.continueView();
                                            }
                                        } else {
                                            MyLog.warn("dialog选择取消认证");
                                            // 取消检测
                                            runOnUiThread(() -> {
                                                EsLivingDetection.stopDetect(FaceAuthActivity.this);
                                                if (mCameraView != null) {
                                                    MyLog.warn("dialog选择继续");
                                                    mCameraView.continueView();
                                                }
                                                MyLog.warn("dialog选择取消认证结束");
                                            });
                                        }
                                    }
                                })
                            );
                        } else {
                            // No checks remain, so detection is stopped without asking.
                            EsLivingDetection.stopDetect(this);//直接结束检测
                        }


                    } else {

                        // 非严格模式跳过颜色检测
                        mEsLivingDetection.skipColorfulDetectJ(this);
                        setBackgroundColorInt(livingViewStyle.getBackGroundColor());
                        setTitleColor(livingViewStyle.getTextColor());
                    }


                }

            } else {

                // 根据检测结果显示或隐藏人脸轮廓
                if (ldtResult.isShowFaceOutline == 1)
                    mCameraView.showFaceImage();
                else
                    mCameraView.hideFaceImage();

                // The callback is read now, so the posted task uses the one set at the time of
                // this status.
                EsLivingDetectCallback callBack = FaceAuthActivity.esLivingDetectCallback;
                AppExecutors.getInstance().mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        //在UI层判断activity状态 是否继续
                        if (isExecutingLiveDetectProc) {
                            MyLog.debug("ldtResult.process:" + ldtResult.process);
                            EsLivingDetectResult result = new EsLivingDetectResult();
                            // 认证失败退出
                            if (ldtResult.process == 0) {
                                close();
                                isExecutingLiveDetectProc = false;
                                result.initWithCode(EsLivingDetectErrorCode.ELD_EXCEPTION, ldtResult.msg, "");
                                if(callBack != null) {
                                    callBack.onFinish(result);
                                } else {
                                    MyLog.error("onStatus esLivingDetectCallback 已经被释放");
                                }
                                // 认证结束，进度条显示为加载框
                            } else if (ldtResult.process >= 100) {
                                // At 100 or more the flag is cleared first, so onImageData drops
                                // later frames and onStatus ignores later statuses while the final
                                // screen is set up.
                                isExecutingLiveDetectProc = false;//活体检测结束之后，立刻停止再次进入数据流处理逻辑
                                mCameraView.stop();//注意取消数据流处理，节省CPU资源
                                mCameraView.showWaitingAni();
                                mCameraView.setProgress(ldtResult.process,CircularProgressViewAnimationTime);
                                setBackgroundColorInt(livingViewStyle.getBackGroundColor());//设置改变背景色
                                textView.setText(EsLivingTitle.getTitleWithTitleEnum("14"));

                                //活体检测完成数据回调
                                result.initWithCode(EsLivingDetectErrorCode.ELD_SUCCESS, "前端活体检测完成", ldtResult.data);
                                MyLog.debug("ldtResult.data:" +ldtResult.data);
                                result.setToken(EsLivingDetectionManager._token);
                                setTitleColor(livingViewStyle.getTextColor());//前景色

                                if(callBack != null) {
                                    // 如果打开了视频录像，活体检测结束后进行视频数据上传
                                    if (EsLivingDetectionManager.s_isOpenVideoRecorder) {
                                        updateTitle(ldtResult.process,"正在上传数据");
                                        FileUploadUtil.uploadFileAsync(EsVideoManager.getLivingDetectVideoPath(FaceAuthActivity.this, EsLivingDetectionManager.__currentToken), EsLivingDetectionManager.__ossPolicy);
                                    }

                                    callBack.onFinish(result);
                                } else {
                                    MyLog.error("onStatus 1 esLivingDetectCallback 已经被释放");
                                }
                                isFirst=true;
                            } else {
                                // Values from 1 to 99 only move the progress and update the title.
                                updateTitle(ldtResult.process,ldtResult.msg);
                            }
                        }
                    }
                });


            }
        }

    }




    /**
     * 刷新UI
     *
     * @param progress 进度条进度
     * @param title    标题
     */
    public void updateTitle(int progress, String title) {
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                mCameraView.setProgress(progress,CircularProgressViewAnimationTime);
                // "title_" messages are looked up in the title table by the text after the first
                // underscore, so "title_12" shows entry "12". "color" leaves the text as it is,
                // and anything else is shown verbatim. The progress is set in every case.
                if (title.startsWith("title_")) {
                    String titleIndex = title.substring(title.indexOf("_") + 1);
                    textView.setText(EsLivingTitle.getTitleWithTitleEnum(titleIndex));
                } else if(title.equals("color")){

                } else {
                    textView.setText(title);
                }
            }
        });
    }





    public void setTitleColor(int color){
        // Posted to the main thread, because callers such as onStatus may run elsewhere.
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                textView.setTextColor(color);
            }
        });
    }



    // 根据当前状态，播放不同语音
    public void playVoiceByLDTResult(LDTResult ldtResult) {
        String title = ldtResult.msg;
        EsLivingTitle.LivingTitleEnum titleEnumTemp = EsLivingTitle.LivingTitleEnum.NONE;
        int livingTypeTemp = 0;
        // 从活体类型列表中取出导航条当前步骤对应的那一位动作类型
        if(livingCount!=1){
            livingTypeTemp = sg_livingTypeList /((int) Math.pow(10, livingCount - (breadcrumbsView.getCurrentStep() + 1)) ) % 10  ;
        }else{
            // A single action has no breadcrumbs, so the whole value is the action.
            livingTypeTemp = sg_livingTypeList;
        }
        if (title.startsWith("title_")) {
            // Only "title_" messages map to a title enum; other messages leave NONE, so only the
            // process-coded cues below can play for them.
            titleEnumTemp = EsLivingTitle.transEnum(title.substring(title.indexOf("_") + 1));
        }
        final int currentLivingType = livingTypeTemp;
        final EsLivingTitle.LivingTitleEnum titleEnum = titleEnumTemp;

        // Playback and all the timing and flag updates below run on the networkIO executor, not on
        // the caller's thread.
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {

                // 距上次播放超过4秒则允许再次播放
                if (lastPlayVoiceTime == 0) {
                    lastPlayVoiceTime = System.currentTimeMillis();
                }
                else {
                    if (System.currentTimeMillis() - lastPlayVoiceTime > 4000) {
                        lastPlayVoiceTime = System.currentTimeMillis();
                        mIsFirstPlay = true;
                    }
                }

                //无论哪种检测方式都需要各自播放完成后播放结束音
                if (ldtResult.process == 100) {
                    ldtVoiceHelper.playByName("complete");
                    lastPlayVoiceTime = System.currentTimeMillis();
                } else if (ldtResult.process == -98) {
                    ldtVoiceHelper.playByName("good");
                    lastPlayVoiceTime = System.currentTimeMillis();
                    mIsFirstPlay = true;
                } else if (ldtResult.process == -94) {
                    ldtVoiceHelper.playByTitleEnum(EsLivingTitle.LivingTitleEnum.ENV_LIGHT);
                    lastPlayVoiceTime = System.currentTimeMillis();
                    mIsFirstPlay = true;
                } else if (currentLivingType == 1 && mIsFirstPlay) {


                    //为1 表示动作只包含远屏和近屏
                    if (titleEnum == EsLivingTitle.LivingTitleEnum.CLOSE_SCREEN || titleEnum == EsLivingTitle.LivingTitleEnum.FARAWAY_SCREEN) {

                        mIsFirstPlay = false;
                        ldtVoiceHelper.playByTitleEnum(titleEnum);



                        mLastPlayVoice = titleEnum;
                        lastPlayVoiceTime = System.currentTimeMillis();
                    }
                } else if (currentLivingType == 2 && mIsFirstPlay) {
                    //为2 表示动作只包含眨眼
                    if (titleEnum == EsLivingTitle.LivingTitleEnum.BLINK) {
                        ldtVoiceHelper.playByTitleEnum(titleEnum);
                        lastPlayVoiceTime = System.currentTimeMillis();
                        mIsFirstPlay = false;
                    }
                } else if (currentLivingType == 3 && mIsFirstPlay) {
                    //为3 表示动作只包含摇头
                    if (titleEnum == EsLivingTitle.LivingTitleEnum.SHAKE_HEAD) {
                        ldtVoiceHelper.playByTitleEnum(titleEnum);
                        lastPlayVoiceTime = System.currentTimeMillis();
                        mIsFirstPlay = false;
                    }
                } else if (currentLivingType == 4 && mIsFirstPlay) {
                    //为4 表示动作只包含点头
                    if (titleEnum == EsLivingTitle.LivingTitleEnum.NOD) {
                        ldtVoiceHelper.playByTitleEnum(titleEnum);
                        lastPlayVoiceTime = System.currentTimeMillis();
                        mIsFirstPlay = false;
                    }
                } else if (currentLivingType == 5 && mIsFirstPlay) {
                    //为5 表示动作只包含张嘴
                    if (titleEnum == EsLivingTitle.LivingTitleEnum.OPEN_MOUSE) {
                        ldtVoiceHelper.playByTitleEnum(titleEnum);
                        lastPlayVoiceTime = System.currentTimeMillis();
                        mIsFirstPlay = false;
                    }
                } else if (currentLivingType == 6) {//为6，单独处理靠近屏幕与停留
                    if (titleEnum == EsLivingTitle.LivingTitleEnum.CLOSE_SCREEN) {
                        if (mIsFirstPlay) {
                            ldtVoiceHelper.playByTitleEnum(titleEnum);
                            mIsFirstPlay = false;
                            mLastPlayVoice = titleEnum;
                            lastPlayVoiceTime = System.currentTimeMillis();
                        }
                    } else if (titleEnum == EsLivingTitle.LivingTitleEnum.STAY) {
                        // 上一条语音为靠近屏幕时，允许立即播放停留提示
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
                }
            }
        });
    }

    //设置返回按钮可见状态
    public void setBackBtnVisible(boolean visible) {
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE hides the button but keeps its space, so the layout does not shift
                // during colour detection.
                if (visible)
                    btn_back.setVisibility(View.VISIBLE);//返回键可见
                else
                    btn_back.setVisibility(View.INVISIBLE);
            }
        });
    }

    /*
     * 相机关闭回调
     * */
    @Override
    public void onCameraClosed() {
    }

    /*
     *  相机异常回调
     * */
    @Override
    public void onCameraError(Exception e) {
        e.printStackTrace();
        MyLog.debug("FaceAuthActivity onCameraError:"+e.getMessage());
        // Ended like a failed detection (the manager closes the page), so onStop reports nothing more.
        isExecutingLiveDetectProc = false;
        EsLivingDetectResult result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXCEPTION, e.getMessage(), "");
        if(esLivingDetectCallback != null) {
            esLivingDetectCallback.onFinish(result);
        } else {
            MyLog.error("onCameraError esLivingDetectCallback 已经被释放");
        }
    }

    private LivingViewStyle livingViewStyle;
    private LinearLayout linearLayout;
    private LinearLayout livingNavigationBar;
    private TextView textView;
    /*
     *  数据回调
     * */
    @Override
    public void onImageData(byte[] data, int width, int height) {

        // Frames that arrive after the end are dropped, so the native detector sees no input after
        // a result.
        if (!isExecutingLiveDetectProc) {
            MyLog.debug("onImageData: 检测已结束，丢弃帧");
            return;
        }

        // The page is passed as both context and status callback, so each frame's outcome comes
        // back through onStatus.
        mEsLivingDetection.processLivingDetection(this, data, width, height, this);

    }


    /**
     * 停止相机并延时关闭页面
     */
    public void close() {
        // The flag and camera stop run on the main thread. finish follows 1000 ms later, so the
        // last title and progress stay on screen for that second, and the onStop that follows
        // finds the flag cleared and reports nothing.
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                isExecutingLiveDetectProc = false;
                if (mCameraView != null) {
                    mCameraView.stop();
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

        // Only a page that stops mid-detection reports here. The back button yields ELD_CANCEL,
        // and any other cause, such as going to the background, yields ELD_EXIT.
        if (isExecutingLiveDetectProc) {
            PopupView.dismissActive();
            close();
            EsLivingDetectResult result = null;
            if (isExitButtonClick) {
                result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_CANCEL, "用户主动取消", "");
            } else {
                result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXIT, "程序退出/页面被置于后台 （页面不可见）", "");
            }
            if(esLivingDetectCallback != null) {
                esLivingDetectCallback.onFinish(result);
            } else {
                MyLog.error("onStop esLivingDetectCallback 已经被释放");
            }
            // Cleared directly, because close() sets the flag only once its posted task runs.
            isExecutingLiveDetectProc = false;
            FaceAuthActivity.currentInstance = null;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera restarts on every resume, including the first one after onCreate.
        if (mCameraView != null) {
            mCameraView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopService(new Intent(this, CameraForegroundService.class));
        shakeDetector.stop();
        // The handle is cleared only if it still points at this page, so a newer page's handle is
        // kept.
        if (FaceAuthActivity.currentInstance == this) {
            FaceAuthActivity.currentInstance = null;
        }
    }


}
