/*
 * Runs a face liveness check and hands its result to the caller. The static flags, context, token
 * and callback hold the shared state. verifyInit loads the blink model, runs the native init,
 * records the living type and switches the app locale. startLivingDetect checks the token, blocks
 * a second run with isRunning and opens FaceAuthActivity with the internal callback. That callback
 * either passes the result straight on, or first posts the verify message on the network executor.
 * verifyInit should run before startLivingDetect, or the screen gets the constructor's default
 * type 2.
 */
package com.valmeza.livingdetection;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.bean.EsLDTInitConfig;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsTitleLanguage;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.jni.LDTResult;
import com.valmeza.livingdetection.util.AppExecutors;
import com.valmeza.livingdetection.util.HTTPClient;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.util.StringUtil;
import com.valmeza.livingdetection.util.Reporter;
import com.zenletra.esfaceauth.R;

import java.io.File;
import java.util.Locale;

public class EsLivingDetectionManager {
    /**
     * Only the three-argument startLivingDetect changes this, and the value stays for every later
     * run.
     */
    public static String cameraID = "1";
    /**
     * Set when the screen is launched and cleared by the internal callback or stopCurrentLDT. Any
     * start while it is true is refused with ELD_FAILED.
     */
    public static boolean isRunning = false;
    public static int isExitButtonVisible = 0;
    /**
     * Starts at 2 and is replaced by each verifyInit, even one that fails. startLivingDetect
     * passes it to the screen.
     */
    private int sg_currentLivingType;
    public static boolean s_isAutoUploadVerifyMsg;
    public static boolean s_isOpenVideoRecorder;
    public static boolean s_isDeleteVideoInNextAuth;
    public static boolean s_isUseStrictMode;
    public static boolean s_isPlayAudio;
    private static String __currentToken;
    private static EsLivingDetectCallback __currentCallback;
    /**
     * Static, so the last manager constructed decides which context every instance and the static
     * callback use.
     */
    private static Context context;
    public static String _token;
    private static LivingViewStyle livingViewStyleInstance;

    /**
     * Returns at once, because the native init runs on the network executor.
     */
    public static void Init() {
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            public void run() {
                EsLivingDetection.init();
            }
        });
    }

    /**
     * Created on first call and then shared by all callers.
     */
    public static LivingViewStyle LivingViewStyleInstance() {
        if (livingViewStyleInstance == null) {
            livingViewStyleInstance = new LivingViewStyle();
        }
        return livingViewStyleInstance;
    }

    public EsLivingDetectionManager(Context _context) {
        sg_currentLivingType = 2;
        context = _context;
    }

    public void setUploadLogFlag(boolean enable) {
        Reporter.init(context, enable);
    }

    public EsLivingDetectResult verifyInit(int _livingType, EsTitleLanguage _titleLanguage) {
        return verifyInit(new EsLDTInitConfig(_titleLanguage, _livingType));
    }

    /**
     * Uses Chinese titles when no language is given.
     */
    public EsLivingDetectResult verifyInit(int _livingType) {
        return verifyInit(_livingType, EsTitleLanguage.CN);
    }

    public EsLivingDetectResult verifyInit(EsLDTInitConfig _ldtConfig) {
        EsLivingDetectResult result = new EsLivingDetectResult();
        boolean isInit = EsLivingDetection.initBlinkModel();
        // Process 0 here means a failed blink model load ends in the ELD_FAILED branch below with
        // only the message set.
        LDTResult ldtResult = new LDTResult(0, "", "");
        if (isInit) {
            ldtResult = EsLivingDetection.verifyInit(context, _ldtConfig.getLivingType(), _ldtConfig.getKeyType(), _ldtConfig.isTakePhotoEveryType());
        } else {
            ldtResult.msg = "眨眼模型初始化失败";
        }

        this.sg_currentLivingType = _ldtConfig.getLivingType();
        // Success needs exactly 100: process 100 gives ELD_SUCCESS, while 0 or 99 gives ELD_FAILED
        // with the same msg and data.
        if (ldtResult.process == 100) {
            result.initWithCode(EsLivingDetectErrorCode.ELD_SUCCESS, ldtResult.msg, ldtResult.data);
        } else {
            result.initWithCode(EsLivingDetectErrorCode.ELD_FAILED, ldtResult.msg, ldtResult.data);
        }

        EsTitleLanguage titleLanguage = _ldtConfig.getTitleLanguage();
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // The locale changes whether or not init worked. Any language other than CN, JP or KR
        // falls back to the device default.
        if (titleLanguage == EsTitleLanguage.CN) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        } else if (titleLanguage == EsTitleLanguage.JP) {
            config.locale = Locale.JAPANESE;
        } else if (titleLanguage == EsTitleLanguage.KR) {
            config.locale = Locale.KOREAN;
        } else {
            config.locale = Locale.getDefault();
        }

        // Changes the shared context's resources, so text the screen loads later uses the chosen
        // language.
        resources.updateConfiguration(config, dm);
        return result;
    }

    public void startLivingDetect(String _cameraID, String _token, EsLivingDetectCallback callback) {
        cameraID = _cameraID;
        this.startLivingDetect(_token, callback);
    }
    public void startLivingDetect(String _token, EsLivingDetectCallback callback) {
        // A null, empty or whitespace-only token such as " " calls the callback at once with
        // ELD_PARAME_ERROR, and nothing is started.
        if (_token != null && !_token.trim().equals("")) {
            // Writes the static field through the instance, so every manager sees the newest
            // token.
            this._token = _token;

            // The token also serves as the Reporter's device id.
            Reporter.setDeviceId(_token);

            // The busy check comes after the token is stored and reported, so a refused call still
            // changes both.
            if (EsLivingDetectionManager.isRunning) {
                callback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_FAILED, "活体检测正在执行", ""));
            } else {
                EsLivingDetectionManager.isRunning = true;
                EsLivingDetectionManager.__currentToken = _token;
                EsLivingDetectionManager.__currentCallback = callback;
                // The screen gets the internal callback. The caller's callback waits in
                // __currentCallback until the internal one forwards the result.
                FaceAuthActivity.launch(context, this.sg_currentLivingType, __esLivingDetectCallback);
            }

        } else {
            callback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PARAME_ERROR, "传入的token为空", ""));
        }

    }

    /**
     * Returns true only when a run is active and the screen still exists. It closes the screen and
     * clears isRunning without calling the caller's callback.
     */
    public boolean stopCurrentLDT() {
        boolean ret = false;
        if (!isRunning) {
            MyLog.error("当前没有执行活体检测");
        } else if (FaceAuthActivity.instance == null) {
            MyLog.error("FaceAuthActivity 实例已被销毁");
        } else {
            FaceAuthActivity.instance.finish();
            isRunning = false;
            ret = true;
        }

        return ret;
    }

    /**
     * Gives null when the token maps to no path or no file exists yet.
     */
    public File getVideoFile(String _token) {
        return EsVideoManager.getLDTVideo(context, _token);
    }

    // On success with auto upload enabled, the verify message is posted to the server first;
    // otherwise the result is handed straight to the caller's callback.
    private static EsLivingDetectCallback __esLivingDetectCallback = new EsLivingDetectCallback() {
        public void onFinish(EsLivingDetectResult result) {
            // Example: a failed result, or a success with auto upload off, takes this branch. A
            // success with upload on goes to the else branch.
            if (!EsLivingDetectErrorCode.ELD_SUCCESS.equals(result.getCode()) || !EsLivingDetectionManager.s_isAutoUploadVerifyMsg) {
                if (EsLivingDetectionManager.s_isOpenVideoRecorder) {
                    // The video is looked up by the token stored at launch, not the one carried in
                    // the result.
                    result.setVideo(EsVideoManager.getLDTVideo(EsLivingDetectionManager.context, EsLivingDetectionManager.__currentToken));
                }

                EsLivingDetectionManager.__currentCallback.onFinish(result);
                FaceAuthActivity.instance.closeAndFinish();
            } else {
                // Copied into finals because the background task builds a fresh result from them.
                // This run's callback and screen are kept too, so a detection started during the
                // upload neither gets this result nor has its screen closed. The screen may be
                // gone already.
                final EsLivingDetectErrorCode code = result.getCode();
                final String msg = result.getMsg();
                final String data = result.getData();
                final String token = result.getToken();
                final EsLivingDetectCallback callback = EsLivingDetectionManager.__currentCallback;
                final FaceAuthActivity screen = FaceAuthActivity.instance;
                if (screen != null) {
                    screen.showStatusText(100, screen.getResources().getString(R.string.living_title_process));
                }
                AppExecutors.getInstance().networkIO().execute(new Runnable() {
                    public void run() {
                        EsLivingDetectResult result = new EsLivingDetectResult(code, msg, data);
                        result.setToken(token);
                        // The upload reply decides only the data field; the code the caller gets
                        // is the one the screen produced.
                        String responseBody = HTTPClient.postVerifyMsg(token, data);
                        // A failed, rejected or non-JSON upload reply keeps the success code and
                        // the original data. Only a "0000" reply replaces data with recID.
                        if (StringUtil.isBlank(responseBody)) {
                            MyLog.error(String.format("上传verifyMsg 失败， 服务器超时或异常"));
                        } else {
                            try {
                                JSONObject js = JSONObject.parseObject(responseBody);
                                String scode = js.getString("code");
                                String smsg = js.getString("msg");
                                if ("0000".equals(scode)) {
                                    result.setData(js.getString("recID"));
                                } else {
                                    MyLog.error(String.format("上传verifyMsg 失败 code:%s msg:%s", scode, smsg));
                                }
                            } catch (JSONException e) {
                                MyLog.error("上传verifyMsg 失败，服务器返回内容无法解析");
                            }
                        }

                        if (screen != null) {
                            screen.showStatusText(100, screen.getResources().getString(R.string.living_title_done));
                            screen.closeAndFinish();
                        }
                        // The video is attached after the upload, looked up by the result's token.
                        if (EsLivingDetectionManager.s_isOpenVideoRecorder) {
                            result.setVideo(EsVideoManager.getLDTVideo(EsLivingDetectionManager.context, token));
                        }

                        callback.onFinish(result);
                    }
                });
            }

            // On the upload branch this runs before the upload ends, so a new run can start while
            // the old result is still pending.
            EsLivingDetectionManager.isRunning = false;
        }
    };

    static {
        // Defaults until callers change the public flags: auto upload on, video recording off,
        // delete the old video on the next run, strict mode on, audio off.
        __currentCallback = null;
        s_isAutoUploadVerifyMsg = true;
        s_isOpenVideoRecorder = false;
        s_isDeleteVideoInNextAuth = true;
        s_isUseStrictMode = true;
        livingViewStyleInstance = null;
        s_isPlayAudio = false;
    }
}
