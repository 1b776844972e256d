/*
 * Runs one face liveness check at a time through static state that the instance methods and the
 * internal callback share. The constructor must run first: it stores the context and copies the
 * bundled model assets to internal storage for the native library. verifyInit then loads the blink
 * model, runs the native init and switches the app locale. startLivingDetect validates and parses
 * the token, refuses to start while a check is running, stores the token and caller callback,
 * reads per-token settings, and opens FaceAuthActivity with the internal callback. That callback
 * either uploads the verify message off the main thread or reports directly, attaching the video
 * when recording is on.
 */
package com.valmeza.livingdetection;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.bean.EsLDTInitConfig;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsLivingTitle;
import com.valmeza.livingdetection.bean.EsTitleLanguage;
import com.valmeza.livingdetection.bean.LDTToken;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.jni.DetectionConfig;
import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.jni.LDTResult;
import com.valmeza.livingdetection.util.AppExecutors;
import com.valmeza.livingdetection.util.HTTPClient;
import com.valmeza.livingdetection.util.LogManager;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 活体检测管理类	<br>
 * 功能包含：
 * 1：设置日志上传开关
 * 2：活体检测初始化
 * 3：根据初始化参数，启动活体检测
 * 4：根据token 和 相机ID启动活体检测
 * 5：活体检测回调
 * 6：活体检测过程视频获取
 * 7：终止本次活体检测
 *
 */
public class EsLivingDetectionManager {

    /**
     * Used by the non-upload result path to look up the recorded video.
     */
    public static String __currentToken ; // 当前正在进行的活体检测 token
    public static String permissionToastTitle = "";		 // 相机权限运行时动态请求时的 提示标题内容
    public static String permissionToastMsg = "";		 // 相机权限运行时动态请求时的 提示内容文字

    // 回调函数
    public static EsLivingDetectCallback __currentCallback;

    /**
     * 根据token获取的配置变量
     */
    public static String __ossPolicy;

    /**
     * Defaults to "1" and is replaced only by the three-argument startLivingDetect, which keeps
     * the new value even if the start then fails.
     */
    public static String cameraID = "1";  // 相机ID
    /**
     * Holds the last token that parsed successfully; getConfigFromToken reads its settings from
     * this.
     */
    public static String _token = new String();     // 用于解析token获得需要的配置信息时使用
    /**
     * Merged from the caller's config by verifyInit; navigate is copied out of it there.
     */
    public static EsLDTInitConfig g_config = new EsLDTInitConfig();	// 用户自定义配置信息
    private  static LivingViewStyle livingViewStyleInstance;
    public static Context context;				// 主activity的上下文环境
    /**
     * Set by verifyInit to the locale it applied.
     */
    public static Locale currentLocale = Locale.SIMPLIFIED_CHINESE;
    /**
     * startLivingDetect rejects a new check while this is true; the internal callback and
     * stopCurrentLDT clear it.
     */
    public static boolean isRunning = false;	//当前是否有活体检测在执行.True:有，否则没有

    public static int isExitButtonVisible = View.VISIBLE;

    /**
     * Set by verifyInit, then overwritten by the type list read from the token in
     * startLivingDetect.
     */
    public static int sg_currentLivingType = 2; // 设备支持的活体检测方式按照 检测顺序号 保存

    public static boolean s_isAutoUploadVerifyMsg = false;		// 是否自动上传活体检测结果，True : 自动，否则，否
    /**
     * Overwritten from the token settings unless those report -1.
     */
    public static boolean s_isOpenVideoRecorder = false;        // 是否开启活体检测过程的视频录制功能，True : 开启，否则，否
    public static boolean s_isDeleteVideoInNextAuth = true;		// 在下次活体检测时，是否删除上次录制的活体检测视频：true, 删除，否则保留
    /**
     * Overwritten from the token settings unless those report -1, like the recorder flag.
     */
    public static boolean s_isUseStrictMode = true;             // 是否使用严格模式, True : 开启，否则，否
    public static boolean s_isPlayAudio = false;  				// 是否播放声音提示,True : 开启，否则，否

    /**
     * 活体检测  地址
     */
    public static String service_base_url = "https://edis.esandcloud.com";

    //是否显示步骤导航条
    public static boolean navigate = false;

    /**
     * 获取活体检测 自定义UI样式
     * @return
     */
    public static LivingViewStyle LivingViewStyleInstance(){
        // Created on first call and the same instance is returned afterwards.
        if(livingViewStyleInstance == null){
            livingViewStyleInstance = new LivingViewStyle();
        }
        return livingViewStyleInstance;
    }

    public static void Init(){
        // Native init runs on the network executor, so Init returns before it finishes; if the
        // library did not load, it only logs.
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                if( EsLivingDetection.loadLibrarySuccess ) {
                    EsLivingDetection.init();
                }else{
                    MyLog.error("so 库加载失败");
                }
            }
        });
    }

    /**
     * 活体检测回调函数
     */
    private static EsLivingDetectCallback __esLivingDetectCallback = new EsLivingDetectCallback() {
        @Override
        public void onFinish(EsLivingDetectResult result) {
            // The upload path needs both a successful result and auto-upload; failures, and
            // successes without upload, take the else branch.
            if ( EsLivingDetectErrorCode.ELD_SUCCESS == result.getCode() && s_isAutoUploadVerifyMsg) {
				/*
				 *   如果开启 活体检测结果自动上传 ， 则
				 *   执行 HTTPClient.postVerifyMsg 上传活体检测结果，并根据结果，设置 回调 EsLivingDetectResult 中 的 data 字段值
				 *   然后，判断是否开启 视频录制。
				 *       如果开启，则获取视频路径，并设置 回调 EsLivingDetectResult 中 的 video 字段值
				 */
                final EsLivingDetectErrorCode code = result.getCode();
                final String msg = result.getMsg();
                final String verifyMsg = result.getData();

                final String token = result.getToken();
                // The detection counts as running until this result is delivered, so no other one
                // starts meanwhile; its callback and screen are kept here. The screen may be gone
                // already. Title "100" is shown while the upload runs and "101" once it ends.
                final EsLivingDetectCallback callback = __currentCallback;
                final FaceAuthActivity screen = FaceAuthActivity.currentInstance;
                if (screen != null) {
                    screen.updateTitle(100, EsLivingTitle.getTitleWithTitleEnum("100"));
                }

                AppExecutors.getInstance().networkIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Data starts as the verifyMsg. It is replaced by the server's recID only
                        // when the server answers "0000". On a blank, non-JSON or other response
                        // the callback still gets the verifyMsg.
                        EsLivingDetectResult esLdtResult = new EsLivingDetectResult(code, msg, verifyMsg);
                        esLdtResult.setToken(token);

                        // Blocks this network thread until the server answers; a blank reply is
                        // treated as a failed upload.
                        String verifyResponse = HTTPClient.postVerifyMsg(token,verifyMsg);

                        if(StringUtil.isBlank(verifyResponse)) {
                            MyLog.error(String.format("上传verifyMsg 失败， " +
                                    "服务器超时或异常"));
                        }else{
                            try {
                                // parseObject throws JSONException on text that is not JSON, which
                                // is caught below.
                                JSONObject jo = JSONObject.parseObject(verifyResponse);
                                String responseCode = jo.getString("code");
                                String responseMsg = jo.getString("msg");
                                if(!"0000".equals(responseCode)) {
                                    MyLog.error(String.format("上传verifyMsg 失败 code:%s msg:%s",
                                            responseCode,responseMsg));
                                }else{
                                    String recID = jo.getString("recID");
                                    esLdtResult.setData(recID);	// 校验 verifyMsg 的 recID
                                }
                            } catch (JSONException e) {
                                MyLog.error("上传verifyMsg 失败，服务器返回内容无法解析");
                            }
                        }

                        if (screen != null) {
                            screen.updateTitle(100, EsLivingTitle.getTitleWithTitleEnum("101"));
                            screen.close();
                        }

                        // The video is attached after the upload; getLDTVideo gives null when the
                        // path cannot be built or the file does not exist.
                        if(s_isOpenVideoRecorder) {
                            File  file = EsVideoManager.getLDTVideo(EsLivingDetectionManager.context,token);
                            if(file!= null && file.exists()) {
                                MyLog.debug("设置视频文件到结果，文件大小：" + file.length()+ " bytes" );
                            }
                            esLdtResult.setVideo(file);
                        }
                        // Cleared before the callback, so the callback can start a new check
                        // without being refused as running.
                        isRunning = false;
                        // Uses the callback captured before the upload, so replacing
                        // __currentCallback meanwhile does not redirect this result.
                        callback.onFinish(esLdtResult);

                    }
                });
            }else{
                if ( s_isOpenVideoRecorder) {
                    // Looks the video up by the stored current token, not by the token inside the
                    // result.
                    File  file = EsVideoManager.getLDTVideo(EsLivingDetectionManager.context,__currentToken);
                    result.setVideo(file);
                }

                // Runs before the screen closes and before isRunning is cleared, so a start made
                // from inside this callback is refused as running.
                __currentCallback.onFinish(result);
                if(FaceAuthActivity.currentInstance != null) {
                    FaceAuthActivity.currentInstance.close();
                }
                // On the upload path this is cleared once the upload has ended.
                isRunning = false;
            }
        }
    };

    public EsLivingDetectionManager(Context ctx) {
        // Kept in a static field that verifyInit, setUploadLogFlag and the video lookups read;
        // those need this constructor to have run.
        context = ctx;
        if( EsLivingDetection.loadLibrarySuccess ) {
            // Models are copied only when the native library loaded, because the copy first hands
            // the path to native code.
            CopyModelToInternalStorage(ctx);
            Log.i("es_ldt", "================version:1.24.0================\n================b:master================\n================commit:feff76c1================");
        }else {
            MyLog.error("无法调用jni");
        }
    }

    public void setUploadLogFlag(boolean isUpload){
        // Uses the static context set by the constructor.
        LogManager.init(context,isUpload);
    }

    /**
     * 活体检测初始化
     * @param livingType
     * @param language 文字显示语言
     */
    public EsLivingDetectResult verifyInit(int livingType, EsTitleLanguage language) {
        EsLDTInitConfig config = new EsLDTInitConfig(language, livingType);
        return verifyInit(config);
    }

    /**
     * 活体检测初始化，文字显示语言为中文
     * @param livingType
     * @return
     */
    public EsLivingDetectResult verifyInit(int livingType) {

        return verifyInit(livingType,EsTitleLanguage.CN);
    }

    /**
     * 根据初始化配置进行活体检测初始化
     */
    public EsLivingDetectResult verifyInit(EsLDTInitConfig esLDTInitConfig) {

        EsLivingDetectResult result = new EsLivingDetectResult();

        try{
            if( EsLivingDetection.loadLibrarySuccess ) {
                // The global config is updated even when native init later fails.
                g_config.updateValues( esLDTInitConfig);
                navigate = g_config.navigate;
                // 加载眨眼检测模型
                int initBlinkResult = EsLivingDetection.initBlinkModel();
                // Starts at process 0, so a blink model failure ends as ELD_FAILED with the
                // message set below.
                LDTResult ldtResult = new LDTResult(0, "", "");
                if(initBlinkResult == 1){
                    ldtResult = EsLivingDetection.verifyInit(EsLivingDetectionManager.context,
                            esLDTInitConfig.getLivingType(),esLDTInitConfig.getKeyType(),
                            esLDTInitConfig.isTakePhotoEveryType());
                } else{
                    ldtResult.msg = "眨眼模型初始化失败";
                }

                // 保存当前活体检测类型
                sg_currentLivingType = esLDTInitConfig.getLivingType();

                // Only process 100 from native init counts as success; any other value is reported
                // as ELD_FAILED with the native message and data.
                if(ldtResult.process == 100) {
                    result.initWithCode(EsLivingDetectErrorCode.ELD_SUCCESS, ldtResult.msg, ldtResult.data);
                }else{
                    result.initWithCode(EsLivingDetectErrorCode.ELD_FAILED, ldtResult.msg, ldtResult.data);
                }

                //根据不同的设置改变语言
                EsTitleLanguage language = esLDTInitConfig.getTitleLanguage();
                // If the constructor was never called, context is null here and the catch returns
                // ELD_EXCEPTION.
                Resources resources=context.getResources();
                Configuration config=resources.getConfiguration();
                DisplayMetrics dm=resources.getDisplayMetrics();

                //根据传参获取语言
                if(language == EsTitleLanguage.CN) {
                    config.locale = Locale.SIMPLIFIED_CHINESE;
                }else if(language == EsTitleLanguage.JP){
                    config.locale = Locale.JAPANESE;
                }else if(language == EsTitleLanguage.KR){
                    config.locale = Locale.KOREAN;
                }else if(language == EsTitleLanguage.EN){
                    config.locale = Locale.ENGLISH;
                }else if(language == EsTitleLanguage.TCN){
                    config.locale = Locale.TAIWAN;
                }else if(language == EsTitleLanguage.THA){
                    config.locale = new Locale("th","TH");
                }else{
                    // A language not matched above, for example one added later to the enum, falls
                    // back to the device default locale.
                    config.locale = Locale.getDefault();
                }
                currentLocale = config.locale;
                // Applies the locale to the context's resources, so later string lookups through
                // them use it.
                resources.updateConfiguration(config,dm);
            } else {
                result.initWithCode(EsLivingDetectErrorCode.ELD_EXCEPTION, "so库加载失败", "");
            }
        }catch(Exception e){
            e.printStackTrace();
            result.initWithCode(EsLivingDetectErrorCode.ELD_EXCEPTION, "异常 ： " +e.getMessage(), "");
        }
        return result;
    }
    
    public void startLivingDetect(String cameraID, String token, EsLivingDetectCallback callback){
        EsLivingDetectionManager.cameraID  = cameraID;
        startLivingDetect(token,callback);
    }

    /**
     * 根据令牌 token ，启动活体检测
     * @param token
     * @param callback
     */
    public void startLivingDetect(String token, EsLivingDetectCallback callback){

        MyLog.error("token length : " + (token == null ? 0 : token.length()));

        if( ! EsLivingDetection.loadLibrarySuccess ) {
            EsLivingDetectResult result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXCEPTION,"so库加载失败","");
            callback.onFinish(result);
            return ;
        }

        // Trimming also rejects tokens made only of whitespace.
        if(token == null || token.trim().equals("")) {

            EsLivingDetectResult result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PARAME_ERROR,"传入的token为空","");
            callback.onFinish(result);
            return;
        }else {

            try {
                token = new String(token.getBytes(StandardCharsets.UTF_8));
                // Any exception while parsing, including from fromJsonStr, is answered below with
                // ELD_PARAME_ERROR.
                LDTToken _token_obj = LDTToken.fromJsonStr(token);
                if (_token_obj.getBaseURL() != null) {
                    // A base URL inside the token replaces the service address for later requests,
                    // and stays replaced even if the token is then rejected.
                    EsLivingDetectionManager.service_base_url = _token_obj.getBaseURL();
                }

                // A token that parses as JSON but carries no inner token is rejected the same way
                // as one that fails to parse.
                if(_token_obj.getToken() == null){
                    EsLivingDetectResult result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PARAME_ERROR,"传入的token解析失败","");
                    callback.onFinish(result);
                    return;
                }

                _token = token;
            }catch(Exception e){
                e.printStackTrace();
                EsLivingDetectResult result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PARAME_ERROR,"传入的token解析失败","");
                callback.onFinish(result);
                return;
            }


        }
        // Tags later log output with the token before the running check.
        LogManager.setBusinessId(token);
        if(isRunning) {

            EsLivingDetectResult result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_FAILED,"活体检测正在执行","");
            callback.onFinish(result);
            return;
        }else{
            // 更新 当前token
            __currentToken = token;
            // 更新 回调函数
            __currentCallback = callback;

            // 根据 token 获取 配置信息，
            DetectionConfig detectionConfig = EsLivingDetection.getConfigFromToken(context,_token);
            // Settings read from the token override the values verifyInit stored for this check.
            sg_currentLivingType = detectionConfig.sg_livingTypeList;
            __ossPolicy = detectionConfig.ossPolicy;

            // -1 keeps the current flag; any other value turns it on when non-zero, e.g. 0 gives
            // false and 2 gives true.
            if (detectionConfig.isUploadVideo != -1) {
                s_isOpenVideoRecorder = ( (detectionConfig.isUploadVideo != 0) );
            }

            if (detectionConfig.isUseStrictMode != -1) {
                s_isUseStrictMode = ( (detectionConfig.isUseStrictMode != 0) );
            }

            // The internal callback, not the caller's, goes to the screen; the caller's callback
            // is reached through __currentCallback once the result is ready.
            FaceAuthActivity.startFaceAuthActivity(context,sg_currentLivingType, __esLivingDetectCallback);
        }
    }

    /**
     * 终止当前活体检测
     * @return
     */
    public boolean stopCurrentLDT() {
        // Stays false when no check is running or the screen instance is already gone.
        boolean result = false;

        if(!isRunning) {
            MyLog.error("当前没有执行活体检测");
        }else {
            if(FaceAuthActivity.currentInstance == null) {
                MyLog.error("FaceAuthActivity 实例已被销毁");
            }else {
                // Only finishes the screen and clears the flag; this method itself invokes no
                // callback.
                FaceAuthActivity.currentInstance.finish();
                isRunning = false;
                result = true;
            }
        }

        return result;
    }


    /**
     * 获取活体检测视频
     * @param token
     * @return
     */
    public File getVideoFile(String token) {
        // Gives null when the path cannot be built or no video exists for this token.
        return EsVideoManager.getLDTVideo(context, token);
    }

    /**
     * The model path is handed to native code before copying. Files already present are never
     * overwritten, so a copy that fails is deleted. An IOException stops the copying of any
     * remaining models.
     */
    private void CopyModelToInternalStorage(Context context) {
        // Models live in a "model" folder under the app's internal files directory.
        String modelPath = context.getFilesDir() + "/model/";
        EsLivingDetection.SetModelPath(modelPath);
        try {
            // Each asset name under the "model" assets folder is copied to a file of the same
            // name.
            String[] models = context.getAssets().list("model");

            for (String path : models) {
                File file = new File(modelPath, path);
                File modelDirectory = new File(modelPath);
                // Existing files are skipped, so models are copied once per install unless
                // deleted.
                if(!file.exists()) {
                    InputStream is = context.getAssets().open("model/" + path);
                    if (!modelDirectory.exists()) {
                        modelDirectory.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int length;

                    try {
                        // read returns -1 at end of stream, which ends the loop; each pass writes
                        // up to 1024 bytes.
                        while ((length = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, length);
                        }
                    } catch (IOException e) {
                        file.delete();
                        throw e;
                    } finally {
                        // Both streams are closed whether the copy succeeds or fails.
                        is.close();
                        fos.close();
                    }
                }

            }
        } catch (IOException e) {
            // Only logged; the constructor goes on, and native code gets the path even if some
            // models are missing.
            e.printStackTrace();
            Log.e("Es", "COPY MODEL ERROR");
        }
    }

}
