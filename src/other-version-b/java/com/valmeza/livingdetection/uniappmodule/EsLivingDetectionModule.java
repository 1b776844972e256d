/*
 * Exposes the liveness SDK to a JavaScript bridge through four calls. Init forwards to the static
 * manager setup. verifyInit builds an EsLivingDetectionManager and applies style and upload
 * options. startLivingDetect runs detection with that manager and answers through a JS callback,
 * and getLivingDetectVideo looks up the recorded video for a token. verifyInit must run first,
 * because the last two reject the call while manager is null.
 */
package com.valmeza.livingdetection.uniappmodule;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsTitleLanguage;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.util.StringUtil;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;

public class EsLivingDetectionModule extends WXModule {
    String TAG = "EsLivingDetectionModule";

    /**
     * Created by verifyInit whenever livingType is present and nothing throws before it, replacing
     * any earlier manager; startLivingDetect and getLivingDetectVideo read it.
     */
    EsLivingDetectionManager manager;

    @JSMethod(uiThread = false)
    public void Init() {
        MyLog.info("EsLivingDetectionManager.Init()");
        // Any exception from the static setup is only logged, so the JS side gets no result either
        // way.
        try {
            EsLivingDetectionManager.Init();
        } catch (Exception e) {
            MyLog.debug(e.getMessage());
        }
    }

    @JSMethod(uiThread = false)
    public JSONObject verifyInit(JSONObject options) {
        MyLog.info("verifyInit options:" + options.toJSONString());
        JSONObject jsonObj = new JSONObject();
        try {

            if (!options.containsKey("livingType")) {
                jsonObj.put("code", EsLivingDetectErrorCode.ELD_PARAME_ERROR.name());
                jsonObj.put("msg", "缺少livingType字段数据");
            } else {

            int livingType = options.getIntValue("livingType");

            //是否自动上传活体验证信息
            if (options.containsKey("isAutoUploadVerify")) {
                // These static flags and the shared style object outlive this call, so values set
                // here carry into later sessions, and absent keys keep whatever was set before.
                EsLivingDetectionManager.s_isAutoUploadVerifyMsg = options.getBoolean("isAutoUploadVerify");
            }

            //文字颜色
            if (options.containsKey("textColor")) {
                EsLivingDetectionManager.LivingViewStyleInstance().setTextColor(options.getString("textColor"));
            }
            //活体圆环进度条底色
            if (options.containsKey("progressBgColor")) {
                EsLivingDetectionManager.LivingViewStyleInstance().setProgressBgColor(options.getString("progressBgColor"));
            }
            //活体圆环进度条渐变起始颜色
            if (options.containsKey("progressStaGradient")) {
                EsLivingDetectionManager.LivingViewStyleInstance().setProgressStaGradient(options.getString("progressStaGradient"));
            }
            //活体UI界面背景色
            if (options.containsKey("backGroundColor")) {
                EsLivingDetectionManager.LivingViewStyleInstance().setBackGroundColor(options.getString("backGroundColor"));
            }
            //活体圆环进度条渐变结束颜色
            if (options.containsKey("progressEndGradient")) {
                EsLivingDetectionManager.LivingViewStyleInstance().setProgressEndGradient(options.getString("progressEndGradient"));
            }
            //活体圆环进度条大小
            if (options.containsKey("circleBackWidth")) {
                EsLivingDetectionManager.LivingViewStyleInstance().setCircleBackWidth(options.getInteger("circleBackWidth"));
            }
            //活体圆环进度条变化颜色
            if (options.containsKey("progressColor")) {
                EsLivingDetectionManager.LivingViewStyleInstance().setProgressColor(options.getString("progressColor"));
            }
            //轨迹圆点已选择的边框颜色
            if (options.containsKey("visitedStepBorderDotColor")) {
                EsLivingDetectionManager.LivingViewStyleInstance().setVisitedStepBorderDotColor(options.getString("visitedStepBorderDotColor"));
            }
            //轨迹圆点已选择的填充颜色
            if (options.containsKey("visitedStepFillDotColor")) {
                EsLivingDetectionManager.LivingViewStyleInstance().setVisitedStepFillDotColor(options.getString("visitedStepFillDotColor"));
            }
            //轨迹圆点未选择的边框颜色
            if (options.containsKey("nextStepBorderDotColor")) {
                EsLivingDetectionManager.LivingViewStyleInstance().setNextStepBorderDotColor(options.getString("nextStepBorderDotColor"));
            }
            //轨迹圆点未选择的填充颜色
            if (options.containsKey("nextStepFillDotColor")) {
                EsLivingDetectionManager.LivingViewStyleInstance().setNextStepFillDotColor(options.getString("nextStepFillDotColor"));
            }
            //轨迹线段已选择的颜色
            if (options.containsKey("visitedStepSeparatorColor")) {
                EsLivingDetectionManager.LivingViewStyleInstance().setVisitedStepSeparatorColor(options.getString("visitedStepSeparatorColor"));
            }
            //轨迹线段未选择的颜色
            if (options.containsKey("nextStepSeparatorColor")) {
                EsLivingDetectionManager.LivingViewStyleInstance().setNextStepSeparatorColor(options.getString("nextStepSeparatorColor"));
            }
            //退出按钮图标
            if (options.containsKey("exitIcon")) {
                EsLivingDetectionManager.LivingViewStyleInstance().setExitIcon(options.getString("exitIcon"));
            }

            // The page context is cast to Activity, so a context of another kind throws
            // ClassCastException, which is reported as ELD_EXCEPTION.
            manager = new EsLivingDetectionManager((Activity) mWXSDKInstance.getContext());

            // getBoolean returns a boxed value that is null when the key is absent, and in that
            // case the manager's flag is left untouched.
            Boolean uploadLogFlag = options.getBoolean("uploadLogOnError");
            if(uploadLogFlag != null){
                manager.setUploadLogFlag(uploadLogFlag);
            }

            EsLivingDetectResult result = null;
            // A language value that is blank or not CN, JP or KR falls back to CN, so "en" gives
            // CN; with no language key at all, the overload without a language is used.
            if(options.containsKey("language")){
                String language = options.getString("language");
                if(StringUtil.isBlank(language)){
                    result = manager.verifyInit(livingType, EsTitleLanguage.CN);
                }else if("CN".equalsIgnoreCase(language)){
                    result = manager.verifyInit(livingType, EsTitleLanguage.CN);
                }else if("JP".equalsIgnoreCase(language)){
                    result = manager.verifyInit(livingType, EsTitleLanguage.JP);
                }else if("KR".equalsIgnoreCase(language)){
                    result = manager.verifyInit(livingType, EsTitleLanguage.KR);
                }else{
                    result = manager.verifyInit(livingType, EsTitleLanguage.CN);
                }
            }else {
                result = manager.verifyInit(livingType);
            }

            // The code is sent in the enum's string form, while the error branches above use
            // name().
            jsonObj.put("code", result.getCode().toString());
            jsonObj.put("msg", result.getMsg());
            jsonObj.put("data", result.getData());
            }
        } catch (Exception e) {
            jsonObj.put("code", EsLivingDetectErrorCode.ELD_EXCEPTION.name());
            jsonObj.put("msg", e.getMessage());
        }
        MyLog.info("verifyInit result: " + jsonObj.toJSONString());
        return jsonObj;
    }

    @JSMethod(uiThread = true)
    public void startLivingDetect(final JSONObject options, final JSCallback callback) {
        MyLog.info("startLivingDetect options: " + options.toJSONString());
        final JSONObject jsonObj = new JSONObject();

        String token = options.getString("token");
        if (null == token) {
            jsonObj.put("code", EsLivingDetectErrorCode.ELD_PARAME_ERROR.toString());
            jsonObj.put("msg", "传入token为空");
            callback.invoke(jsonObj);
            return;
        }

        if (null == manager) {
            jsonObj.put("code", EsLivingDetectErrorCode.ELD_FAILED.toString());
            jsonObj.put("msg", "请先执行初始化");
            callback.invoke(jsonObj);
            return;
        }

        // Front is "1" and rear is "0"; a missing or unrecognised cameraID, such as "SIDE", keeps
        // the front camera.
        String cameraID = "1";
        String tempCameraId = options.getString("cameraID");
        if(tempCameraId != null){
            if(tempCameraId.equals("FRONT")){
                cameraID = "1";
            }else if(tempCameraId.equals("REAR")){
                cameraID = "0";
            }
        }


        // jsonObj is captured by the anonymous callback and filled only when onFinish runs, which
        // then hands it to the JS callback.
        manager.startLivingDetect(cameraID, token, new EsLivingDetectCallback() {
            @Override
            public void onFinish(EsLivingDetectResult result) {
                jsonObj.put("code", result.getCode().toString());
                jsonObj.put("msg", result.getMsg());
                jsonObj.put("data", result.getData());
                // Alongside code, msg and data, the result's token is returned too.
                jsonObj.put("token", result.getToken());

                MyLog.info("startLivingDetect result: " + jsonObj.toJSONString());
                callback.invoke(jsonObj);
            }
        });
    }

    /**
     * 获取视频路径
     */
    @JSMethod(uiThread = false)
    public JSONObject getLivingDetectVideo(JSONObject options) {
        JSONObject jsonObj = new JSONObject();
        try {
            String token = options.getString("token");
            if (null == token) {
                jsonObj.put("code", EsLivingDetectErrorCode.ELD_PARAME_ERROR.toString());
                jsonObj.put("msg", "传入token为空");
            } else if (null == manager) {
                jsonObj.put("code", EsLivingDetectErrorCode.ELD_FAILED.toString());
                jsonObj.put("msg", "请先执行初始化");
            } else {

            File file = manager.getVideoFile(token);
            // A null file becomes a null path, so it lands in the failure branch below.
            String address = file == null ? null : file.getAbsolutePath();

            if (null == address) {
                jsonObj.put("code", EsLivingDetectErrorCode.ELD_FAILED.toString());
                jsonObj.put("msg", "获取失败");
            } else {
                jsonObj.put("code", EsLivingDetectErrorCode.ELD_SUCCESS.toString());
                jsonObj.put("msg", "获取成功");
                jsonObj.put("data", address);
            }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        MyLog.info("verifyInit result: " + jsonObj.toJSONString());
        return jsonObj;
    }


}
