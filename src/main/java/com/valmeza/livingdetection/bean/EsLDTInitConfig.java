/*
 * Holds the options for one living-detection session: title language, key type, living type, and
 * the OCR, navigation and photo flags. Values come through the constructors, the setters or the
 * public fields. updateValues copies one config onto another, and toJsonStr renders it as a JSON
 * string together with the manager's current token.
 */
package com.valmeza.livingdetection.bean;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.util.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 活体检测初始化配置信息
 */
public class EsLDTInitConfig {
    EsTitleLanguage titleLanguage = EsTitleLanguage.CN;// 标题语言类型
    String keyType = EsCryptKeyType.DEFAULT;// 证书的加密解密类型
    /**
     * This field has no initializer, so the no-argument constructor leaves it at 0 until
     * setLivingType is called.
     */
    int livingType;//活体检测类型
    boolean takePhotoEveryType = false; //组合动作时, 是否每完成一个动作采集一张图片，true:采集，false:不采集
    public int mode = 0;//识别模式
    public boolean withOCR = false;//是否开启OCR
    public boolean navigate = false;//是否显示步骤导航条
    public boolean ocrFirst = false;//是否先进行OCR
    public boolean ocrIncFront = false;//OCR是否包含正面
    public String permissionToastMsg = "";//无相机权限时的提示内容
    public String permissionToastTitle = "";//无相机权限时的提示标题

    public EsLDTInitConfig() {
        super();
    }

    public EsLDTInitConfig(EsTitleLanguage titleLanguage, int livingType) {
        this.titleLanguage = titleLanguage;
        this.livingType = livingType;
    }

    public EsLDTInitConfig(EsTitleLanguage titleLanguage, String keyType, int livingType) {
        this.titleLanguage = titleLanguage;
        this.keyType = keyType;
        this.livingType = livingType;
    }

    /**
     * The public fields of initconfig are read directly, so the argument must not be null.
     */
    public void updateValues(EsLDTInitConfig initconfig)
    {// 从另一份配置复制检测相关的值（不含权限提示文案）
        titleLanguage = initconfig.getTitleLanguage();
        keyType = initconfig.getKeyType();
        livingType = initconfig.getLivingType();
        takePhotoEveryType = initconfig.takePhotoEveryType;
        mode = initconfig.mode;
        withOCR = initconfig.withOCR;
        navigate = initconfig.navigate;
        ocrFirst = initconfig.ocrFirst;
        ocrIncFront = initconfig.ocrIncFront;
    }

    public EsLDTInitConfig(int livingType) {
        this.livingType = livingType;
    }

    public EsTitleLanguage getTitleLanguage() {
        return titleLanguage;
    }

    public void setTitleLanguage(EsTitleLanguage titleLanguage) {
        this.titleLanguage = titleLanguage;
    }

    public String getKeyType() {
        return keyType;
    }

    public boolean isTakePhotoEveryType() {
        return takePhotoEveryType;
    }

    public void setTakePhotoEveryType(boolean takePhotoEveryType) {
        this.takePhotoEveryType = takePhotoEveryType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public int getLivingType() {
        return livingType;
    }

    public void setLivingType(int livingType) {
        this.livingType = livingType;
    }

    //步骤导航条，默认值为false
    public boolean isNavigate() {
        return navigate;
    }

    //步骤导航条，默认值为false
    public void setNavigate(boolean navigate) {
        this.navigate = navigate;
    }


    /**
     * The token is read from EsLivingDetectionManager._token at call time, so the JSON carries
     * whichever token is current then. navigate and the two permission texts are not written. A
     * JSONException is only printed, and the string then holds just the keys put before it.
     */
    public String toJsonStr() {
     JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", EsLivingDetectionManager._token);
            jsonObject.put("titleLanguage", titleLanguage);
            jsonObject.put("livingType", livingType);
            jsonObject.put("keyType", keyType);
            jsonObject.put("takePhotoEveryType", takePhotoEveryType);
            jsonObject.put("mode", mode);
            jsonObject.put("withOCR", withOCR);
            jsonObject.put("ocrFirst", ocrFirst);
            jsonObject.put("ocrIncFront", ocrIncFront);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String result = jsonObject.toString();
        MyLog.debug("配置信息 ： "+result);
        return result;
    }

}
