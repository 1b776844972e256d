/*
 * Exposes the living-detection manager to uni-app/Weex JavaScript. verifyInit must run first. It
 * copies the options into static manager flags, the shared view style and an EsLDTInitConfig,
 * creates the manager for the instance's Activity, and returns the verification code, message and
 * data. startLivingDetect and getLivingDetectVideo need that manager and a token. The first
 * answers through a JS callback when detection ends, and the second returns the stored video path.
 */
package com.valmeza.livingdetection.uniappmodule;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsLDTInitConfig;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsTitleLanguage;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.util.MyLog;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;

public class EsLivingDetectionModule extends WXModule {

    /**
     * Null until verifyInit reaches the point where it creates it. Every later verifyInit call
     * replaces it with a new manager.
     */
    EsLivingDetectionManager manager;

    /**
     * Nothing is returned to JS, and an exception from the manager's static Init is only logged.
     */
    @JSMethod(uiThread = false)
    public void Init() {
        MyLog.debug("EsLivingDetectionManager.Init()");
        try {
            EsLivingDetectionManager.Init();
        } catch (Exception e) {
            MyLog.debug(e.getMessage());
        }
    }

    @JSMethod(uiThread = false)
    public JSONObject verifyInit(JSONObject options) {
        MyLog.debug("verifyInit options:" + options.toJSONString());
        JSONObject ret = new JSONObject();
        try {
            int livingType = 0;
            // livingType is the only required option. Without it, nothing else is read and
            // ELD_PARAME_ERROR is returned.
            if (options.containsKey("livingType")) livingType = options.getIntValue("livingType");
            else {
                ret.put("code", EsLivingDetectErrorCode.ELD_PARAME_ERROR.name());
                ret.put("msg", "缺少livingType字段数据");
                MyLog.debug("verifyInit result: " + ret.toJSONString());
                return ret;
            }
            EsLDTInitConfig initConfig = new EsLDTInitConfig();
            // These options write static manager flags and the shared LivingViewStyleInstance, so
            // they stay set after this call until changed again.
            if (options.containsKey("isRecordVideo"))
                EsLivingDetectionManager.s_isOpenVideoRecorder = options.getBoolean("isRecordVideo");
            if (options.containsKey("isAutoUploadVerify"))
                EsLivingDetectionManager.s_isAutoUploadVerifyMsg = options.getBoolean("isAutoUploadVerify");
            if(options.containsKey("textColor")) EsLivingDetectionManager.LivingViewStyleInstance().setTextColor(options.getString("textColor"));
            if(options.containsKey("progressBgColor")) EsLivingDetectionManager.LivingViewStyleInstance().setProgressBgColor(options.getString("progressBgColor"));
            if(options.containsKey("progressStaGradient")) EsLivingDetectionManager.LivingViewStyleInstance().setProgressStaGradient(options.getString("progressStaGradient"));
            if(options.containsKey("backGroundColor")) EsLivingDetectionManager.LivingViewStyleInstance().setBackGroundColor(options.getString("backGroundColor"));
            if(options.containsKey("progressEndGradient")) EsLivingDetectionManager.LivingViewStyleInstance().setProgressEndGradient(options.getString("progressEndGradient"));
            if(options.containsKey("circleBackWidth")) EsLivingDetectionManager.LivingViewStyleInstance().setCircleBackWidth(options.getInteger("circleBackWidth"));
            if(options.containsKey("progressColor"))EsLivingDetectionManager.LivingViewStyleInstance().setProgressColor(options.getString("progressColor"));
            if(options.containsKey("visitedStepBorderDotColor")) EsLivingDetectionManager.LivingViewStyleInstance().setVisitedStepBorderDotColor(options.getString("visitedStepBorderDotColor"));
            if(options.containsKey("visitedStepFillDotColor")) EsLivingDetectionManager.LivingViewStyleInstance().setVisitedStepFillDotColor(options.getString("visitedStepFillDotColor"));
            if(options.containsKey("nextStepBorderDotColor")) EsLivingDetectionManager.LivingViewStyleInstance().setNextStepBorderDotColor(options.getString("nextStepBorderDotColor"));
            if(options.containsKey("nextStepFillDotColor")) EsLivingDetectionManager.LivingViewStyleInstance().setNextStepFillDotColor(options.getString("nextStepFillDotColor"));
            if(options.containsKey("visitedStepSeparatorColor")) EsLivingDetectionManager.LivingViewStyleInstance().setVisitedStepSeparatorColor(options.getString("visitedStepSeparatorColor"));
            if(options.containsKey("nextStepSeparatorColor")) EsLivingDetectionManager.LivingViewStyleInstance().setNextStepSeparatorColor(options.getString("nextStepSeparatorColor"));
            if(options.containsKey("exitIcon")) EsLivingDetectionManager.LivingViewStyleInstance().setExitIcon(options.getString("exitIcon"));
            // isAutoUploadVerify and isAutoUploadVerifyMsg both write the same flag; when both are
            // given, isAutoUploadVerifyMsg wins because it is applied later.
            if (options.containsKey("isAutoUploadVerifyMsg"))
                EsLivingDetectionManager.s_isAutoUploadVerifyMsg = options.getBooleanValue("isAutoUploadVerifyMsg");
            if (options.containsKey("takeMultiImg"))
                initConfig.setTakePhotoEveryType(options.getBooleanValue("takeMultiImg"));
            // The Weex context is cast to Activity. A context that is not an Activity throws here,
            // and the catch then reports ELD_EXCEPTION.
            manager = new EsLivingDetectionManager((Activity) mWXSDKInstance.getContext());
            // When uploadLogOnError is absent, the manager's upload-log setting is left untouched.
            Boolean uploadLogOnError = options.getBoolean("uploadLogOnError");
            if (uploadLogOnError != null)
                manager.setUploadLogFlag(uploadLogOnError);

            EsLivingDetectResult initResult = null;
            initConfig.setLivingType(livingType);
            if (options.containsKey("language")) {
                String language = options.getString("language");
                // The match ignores case, so "en" gives EN. Any unrecognized value falls back to
                // CN.
                EsTitleLanguage titleLanguage = EsTitleLanguage.CN;
                if ("JP".equalsIgnoreCase(language)) {
                    titleLanguage = EsTitleLanguage.JP;
                } else if ("KR".equalsIgnoreCase(language)) {
                    titleLanguage = EsTitleLanguage.KR;
                } else if ("CN".equalsIgnoreCase(language)) {
                    titleLanguage = EsTitleLanguage.CN;
                } else if ("EN".equalsIgnoreCase(language)) {
                    titleLanguage = EsTitleLanguage.EN;
                }else if ("TCN".equalsIgnoreCase(language)) {
                    titleLanguage = EsTitleLanguage.TCN;
                }
                initConfig.setTitleLanguage(titleLanguage);
            }

            if (options.containsKey("keyType")) {
                String keyType = options.getString("keyType");
                initConfig.setKeyType(keyType);
            }

            if (options.containsKey("navigate")) {
                boolean navigate = options.getBoolean("navigate");
                initConfig.setNavigate(navigate);
            }
            // The config was built from the options; navigate and keyType are applied
            // only when present.
            initResult = manager.verifyInit(initConfig);
            ret.put("code", initResult.getCode().toString());
            ret.put("msg", initResult.getMsg());
            ret.put("data", initResult.getData());
        } catch (Exception e) {
            // Failures return ELD_EXCEPTION with the exception message and no data field.
            ret.put("code", EsLivingDetectErrorCode.ELD_EXCEPTION.name());
            ret.put("msg", e.getMessage());
        }
        MyLog.debug("verifyInit result: " + ret.toJSONString());
        return ret;
    }

    /**
     * Runs on the UI thread. The same ret object is filled either at once with an error or later
     * in onFinish with the detection result, and the JS callback is invoked from whichever path is
     * taken.
     */
    @JSMethod(uiThread = true)
    public void startLivingDetect(JSONObject options, JSCallback callback) {
        MyLog.debug("startLivingDetect options: " + options.toJSONString());
        JSONObject ret = new JSONObject();
        String token = options.getString("token");
        if (token == null) {
            ret.put("code", EsLivingDetectErrorCode.ELD_PARAME_ERROR.toString());
            ret.put("msg", "传入token为空");
            callback.invoke(ret);
            return;
        }

        if (manager == null) {
            ret.put("code", EsLivingDetectErrorCode.ELD_FAILED.toString());
            ret.put("msg", "请先执行初始化");
            callback.invoke(ret);
            return;
        }
        // Matching is case-sensitive: "FRONT" gives "1", "REAR" gives "0", and any other or
        // missing value also gives "1".
        String cameraID = options.getString("cameraID");
        if(cameraID!=null) {
            if (cameraID.equals("FRONT"))
                cameraID = "1";
            else if (cameraID.equals("REAR"))
                cameraID = "0";
            else cameraID = "1";
        }else cameraID = "1";
        manager.startLivingDetect(cameraID,token, new EsLivingDetectCallback() {
            @Override
            public void onFinish(EsLivingDetectResult result) {
                // videoPath stays empty when there is no video or reading its path throws, so JS
                // always gets a string.
                String videoPath = "";
                try {
                    if (result.getVideo() != null)
                        videoPath = result.getVideo().getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.error("发生异常 : " + e.getMessage());
                }
                ret.put("code", result.getCode().toString());
                ret.put("msg", result.getMsg());
                ret.put("data", result.getData());
                ret.put("token", result.getToken());
                ret.put("videoPath", videoPath);
                MyLog.debug("startLivingDetect result: " + ret.toJSONString());
                callback.invoke(ret);
            }
        });
    }

    /**
     * A token without a recorded video answers ELD_FAILED. Other errors are only printed, so the
     * caller gets whatever fields were set before the failure.
     */
    @JSMethod(uiThread = false)
    public JSONObject getLivingDetectVideo(JSONObject options) {
        JSONObject ret = new JSONObject();
        try {
            String token = options.getString("token");
            // The token is checked before the manager, so a missing token is reported even before
            // verifyInit has run.
            if (token == null) {
                ret.put("code", EsLivingDetectErrorCode.ELD_PARAME_ERROR.toString());
                ret.put("msg", "传入token为空");
            } else if (manager == null) {
                ret.put("code", EsLivingDetectErrorCode.ELD_FAILED.toString());
                ret.put("msg", "请先执行初始化");
            } else {
                File file = manager.getVideoFile(token);
                String filePath = file == null ? null : file.getAbsolutePath();
                if (null == filePath) {
                    ret.put("code", EsLivingDetectErrorCode.ELD_FAILED.toString());
                    ret.put("msg", "获取失败");
                } else {
                    ret.put("code", EsLivingDetectErrorCode.ELD_SUCCESS.toString());
                    ret.put("msg", "获取成功");
                    ret.put("data", filePath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MyLog.debug("verifyInit result: " + ret.toJSONString());

        return ret;
    }


    String TAG = "EsLivingDetectionModule";
}
