/*
 * Exposes living detection to JavaScript as a Weex module whose replies are JSON objects holding a
 * code (an error-code enum name), a msg and, where present, data. verifyInit must run first: it
 * copies options into static flags and into the shared view style on EsLivingDetectionManager,
 * builds an EsLDTInitConfig, and stores a new manager in the manager field. startLivingDetect and
 * getLivingDetectVideo both answer ELD_FAILED while that field is null; otherwise they delegate to
 * it with a caller-supplied token. Init calls the manager's static initialiser separately and
 * reports nothing back.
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

public class EsLivingDetectionModule extends WXModule {

    String TAG = EsLivingDetectionModule.class.getSimpleName();

    /**
     * Assigned only in verifyInit, before the manager's own verifyInit runs, so it is non-null
     * even when that initialisation reports failure; each call replaces the previous instance.
     */
    EsLivingDetectionManager manager;


    @JSMethod(uiThread = false)
    public void Init(){
        MyLog.info("EsLivingDetectionManager.Init()");
        try {
            // Any exception is logged at debug level and swallowed, so the JavaScript side cannot
            // tell whether initialisation succeeded.
            EsLivingDetectionManager.Init();
        }catch (Exception e){
            MyLog.debug(e.getMessage());
        }
    }


    /**
     * 执行活体检测初始化
     * @param options
     * @return
     */
    @JSMethod(uiThread = false)
    public JSONObject verifyInit(JSONObject options){
        // Runs off the UI thread and returns its JSON result synchronously to the JavaScript
        // caller.
        MyLog.info( "verifyInit options:" + options.toJSONString());

        JSONObject result = new JSONObject();
        try {

            // Without livingType nothing else is read: no flags change and no manager is created.
            if (!options.containsKey("livingType")){
                result.put("code", EsLivingDetectErrorCode.ELD_PARAME_ERROR.name());
                result.put("msg", "\u7f3a\u5c11livingType\u5b57\u6bb5\u6570\u636e");
            }else {
                // livingType is read as an int here and is only put into the config later, after
                // the manager exists.
                int livingType = options.getIntValue("livingType");
                EsLDTInitConfig config = new EsLDTInitConfig();
                //是否需要录制活体检测
                if (options.containsKey("isRecordVideo")){
                    // These flags are static, so they outlive this call and any manager instance;
                    // a later verifyInit that omits a key keeps the earlier value.
                    EsLivingDetectionManager.s_isOpenVideoRecorder = options.getBoolean("isRecordVideo");
                }
                //是否自动上传校验报文
                if (options.containsKey("isAutoUploadVerify")){
                    EsLivingDetectionManager.s_isAutoUploadVerifyMsg = options.getBoolean("isAutoUploadVerify");
                }
                if (options.containsKey("textColor")){
                    // Each style option is forwarded only when its key is present, so omitted ones
                    // keep whatever the shared style instance already holds.
                    EsLivingDetectionManager.LivingViewStyleInstance().setTextColor(options.getString("textColor"));
                }
                if (options.containsKey("progressBgColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setProgressBgColor(options.getString("progressBgColor"));
                }
                if (options.containsKey("progressStaGradient")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setProgressStaGradient(options.getString("progressStaGradient"));
                }
                if (options.containsKey("backGroundColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setBackGroundColor(options.getString("backGroundColor"));
                }
                if (options.containsKey("progressEndGradient")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setProgressEndGradient(options.getString("progressEndGradient"));
                }
                if (options.containsKey("circleBackWidth")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setCircleBackWidth(options.getInteger("circleBackWidth"));
                }
                if (options.containsKey("progressColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setProgressColor(options.getString("progressColor"));
                }
                if (options.containsKey("visitedStepBorderDotColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setVisitedStepBorderDotColor(options.getString("visitedStepBorderDotColor"));
                }
                if (options.containsKey("visitedStepFillDotColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setVisitedStepFillDotColor(options.getString("visitedStepFillDotColor"));
                }
                if (options.containsKey("nextStepBorderDotColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setNextStepBorderDotColor(options.getString("nextStepBorderDotColor"));
                }
                if (options.containsKey("nextStepFillDotColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setNextStepFillDotColor(options.getString("nextStepFillDotColor"));
                }
                if (options.containsKey("visitedStepSeparatorColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setVisitedStepSeparatorColor(options.getString("visitedStepSeparatorColor"));
                }
                if (options.containsKey("nextStepSeparatorColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setNextStepSeparatorColor(options.getString("nextStepSeparatorColor"));
                }
                if (options.containsKey("exitIcon")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setExitIcon(options.getString("exitIcon"));
                }
                if (options.containsKey("isAutoUploadVerifyMsg")){
                    // Writes the same flag as isAutoUploadVerify above, and when both keys are
                    // present this later one wins; for example, isAutoUploadVerify=true with
                    // isAutoUploadVerifyMsg=false leaves the flag false.
                    EsLivingDetectionManager.s_isAutoUploadVerifyMsg = options.getBooleanValue("isAutoUploadVerifyMsg");
                }
                if(options.containsKey("takeMultiImg")){
                    config.setTakePhotoEveryType(options.getBooleanValue("takeMultiImg"));
                }

                // The Weex context must be an Activity, otherwise the cast throws and the catch
                // reports ELD_EXCEPTION. The field is replaced at this point even if a later step
                // fails.
                manager = new EsLivingDetectionManager((Activity) this.mWXSDKInstance.getContext());

                // getBoolean yields null for an absent key, so the upload-log flag is set only
                // when the caller provides it.
                Boolean uploadLog = options.getBoolean("uploadLogOnError");
                if(uploadLog != null){
                    manager.setUploadLogFlag(uploadLog);
                }

                EsLivingDetectResult initResult = null;

                config.setLivingType(livingType);
                //语音提示语言类型，默认为CN
                if (options.containsKey("language")){
                    // Matching ignores case. An unrecognised value such as "fr" falls back to CN,
                    // while an absent key leaves the config's own default.
                    String languageStr = options.getString("language");
                    EsTitleLanguage language = EsTitleLanguage.CN;
                    if ("JP".equalsIgnoreCase(languageStr)){
                        language = EsTitleLanguage.JP;
                    }else if ("KR".equalsIgnoreCase(languageStr)){
                        language = EsTitleLanguage.KR;
                    }else if ("CN".equalsIgnoreCase(languageStr)){
                        language = EsTitleLanguage.CN;
                    }else if ("EN".equalsIgnoreCase(languageStr)){
                        language = EsTitleLanguage.EN;
                    }else if ("TCN".equalsIgnoreCase(languageStr)){
                        language = EsTitleLanguage.TCN;
                    }
                    config.setTitleLanguage(language);
                }
                //设置key类型
                if (options.containsKey("keyType")){
                    String keyType = options.getString("keyType");
                    config.setKeyType(keyType);
                }

                // 设置是否取消导航界面，摄像头界面，true：跳过 ，false：不跳过
                if (options.containsKey("navigate")){
                    // An explicit null value fails to unbox here and ends in the ELD_EXCEPTION
                    // branch.
                    boolean navigate = options.getBoolean("navigate");
                    config.setNavigate(navigate);
                }

                // The manager's result is copied field by field, with the code in its enum's
                // string form.
                initResult = manager.verifyInit(config);
                result.put("code", initResult.getCode().toString());
                result.put("msg",initResult.getMsg());
                result.put("data",initResult.getData());

            }
        }catch (Exception e){
            // Any failure, including the Activity cast above, reports ELD_EXCEPTION with the
            // exception message and no data.
            result.put("code",EsLivingDetectErrorCode.ELD_EXCEPTION.name());
            result.put("msg", e.getMessage());
        }

        MyLog.info( "verifyInit result: " + result.toJSONString());
        return result;
    }

    /**
     * 调起活检检测
     */
    @JSMethod(uiThread=true)
    public void startLivingDetect(JSONObject options, JSCallback callback){
        // Runs on the UI thread and answers only through the callback, never by a return value;
        // both early exits invoke the callback at once.
        MyLog.info( "startLivingDetect options: " + options.toJSONString());

        JSONObject result = new JSONObject();
        String token = options.getString("token");
        // Only a missing or null token is rejected; an empty string is passed on to the manager.
        if ( token == null ){
            result.put("code",EsLivingDetectErrorCode.ELD_PARAME_ERROR.toString());
            result.put("msg","\u4f20\u5165token\u4e3a\u7a7a");
            callback.invoke(result);
            return;
        }

        // verifyInit must have run on this module instance, since only verifyInit assigns manager.
        if (manager == null){
            result.put("code",EsLivingDetectErrorCode.ELD_FAILED.toString());
            result.put("msg","\u8bf7\u5148\u6267\u884c\u521d\u59cb\u5316");
            callback.invoke(result);
            return;
        }

        // Maps the option to a camera index string: "FRONT" gives "1" and "REAR" gives "0".
        // Anything else, including lower-case "front" or an absent key, gives "1".
        String cameraID = options.getString("cameraID");
        if ( cameraID != null){
            //前置
            if (cameraID.equals("FRONT")){
                cameraID = "1";
            }else if ( cameraID.equals("REAR") ) {
                //后置
                cameraID = "0";
            }else{
                //默认前置
                cameraID = "1";
            }

        }else {
            //未传入默认为前置
            cameraID = "1";
        }


        // The result object is captured here and filled only when onFinish runs, which may be
        // after this method has returned.
        manager.startLivingDetect(cameraID,token, new EsLivingDetectCallback() {
            @Override
            public void onFinish(EsLivingDetectResult detectResult) {

                // Stays empty when the result has no video or reading its path throws, so the
                // callback still reports code, msg, data and token.
                String videoPath = "";
                try{
                    if (detectResult.getVideo() != null){
                        videoPath = detectResult.getVideo().getAbsolutePath();
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    MyLog.error("\u53d1\u751f\u5f02\u5e38 : " + e.getMessage());
                }
                result.put("code",detectResult.getCode().toString());
                result.put("msg",detectResult.getMsg());
                result.put("data",detectResult.getData());
                result.put("token",detectResult.getToken());
                result.put("videoPath", videoPath);

                MyLog.info( "startLivingDetect result: " + result.toJSONString());
                //回传结果
                callback.invoke(result);
            }
        });
    }

    /**
     * 获取录制视频
     * @param options
     * @return
     */
    @JSMethod(uiThread=false)
    public JSONObject getLivingDetectVideo(JSONObject options){
        // Returns ELD_PARAME_ERROR without a token, ELD_FAILED before verifyInit, and the absolute
        // video path in data on success. An exception, such as a missing video file, gives ELD_FAILED.
        JSONObject result = new JSONObject();
        try {
            String token = options.getString("token");
            if ( token == null ){
                result.put("code",EsLivingDetectErrorCode.ELD_PARAME_ERROR.toString());
                result.put("msg","\u4f20\u5165token\u4e3a\u7a7a");
            }else if (manager == null){
                result.put("code",EsLivingDetectErrorCode.ELD_FAILED.toString());
                result.put("msg","\u8bf7\u5148\u6267\u884c\u521d\u59cb\u5316");
            }else {
                String filePath = manager.getVideoFile(token).getAbsolutePath();
                if ( null == filePath ){
                    result.put("code",EsLivingDetectErrorCode.ELD_FAILED.toString());
                    result.put("msg","\u83b7\u53d6\u5931\u8d25");
                }else {
                    result.put("code",EsLivingDetectErrorCode.ELD_SUCCESS.toString());
                    result.put("msg","\u83b7\u53d6\u6210\u529f");
                    // data carries the absolute path of the video recorded for this token.
                    result.put("data",filePath);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            result.put("code",EsLivingDetectErrorCode.ELD_FAILED.toString());
            result.put("msg","\u83b7\u53d6\u5931\u8d25");
        }
        MyLog.info( "verifyInit result: " + result.toJSONString());
        return result;
    }
}
