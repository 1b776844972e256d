/*
 * Holds the outcome of a living-detection run: an error code, a message, a token, a data string,
 * and a video file with its absolute path. Building it through the three-argument constructor or
 * initWithCode sends the message and data to LogManager whenever the code is neither ELD_SUCCESS
 * nor ELD_CANCEL. The plain setters never log.
 */
package com.valmeza.livingdetection.bean;

import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.util.LogManager;

import java.io.File;

public class EsLivingDetectResult {
    private EsLivingDetectErrorCode code;

    private String msg;

    private String token;

    private String data;

    private String videoABSPath;

    private File video;

    public String getVideoABSPath() {
        return videoABSPath;
    }
    public void setVideoABSPath(String videoABSPath) {
        this.videoABSPath = videoABSPath;
    }
    public File getVideo() {
        return video;
    }

    /**
     * Also refreshes videoABSPath from the file. A null file leaves the previous path in place, so
     * video and videoABSPath can then disagree.
     */
    public void setVideo(File video) {
        this.video = video;
        if(video != null){
            videoABSPath = video.getAbsolutePath();
        }
    }
    public EsLivingDetectErrorCode getCode() {
        return code;
    }
    public void setCode(EsLivingDetectErrorCode code) {
        this.code = code;
    }
    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getData() {
        return data;
    }
    public void setData(String data) {
        this.data = data;
    }

    public EsLivingDetectResult() {
    }

    public EsLivingDetectResult(EsLivingDetectErrorCode code, String msg,String data) {
        initWithCode(code,msg,data);
    }
    /**
     * The log call runs before any field is assigned, so if upLog throws, the object keeps its old
     * values.
     */
    public void initWithCode(EsLivingDetectErrorCode code, String msg,String data){
        if(code != EsLivingDetectErrorCode.ELD_SUCCESS && code != EsLivingDetectErrorCode.ELD_CANCEL){ //发送日志
            LogManager.getInstance().upLog(null,msg,data);
        }
        this.code = code;
        this.msg = msg;
        this.data= data;
    }
}
