/*
 * Holds the settings for one living-detection run: title language, key type, living type, and
 * flags for per-action photos, OCR, navigation, OCR order and front inclusion. A config is filled
 * through a constructor or setters, can take over every field of another config through
 * updateValues, and is turned into a JSON string by toJsonStr. Defaults are CN for the language,
 * EsCryptKeyType.DEFAULT for the key, 0 for livingType and false for each flag. The JSON also
 * carries the manager's shared token, read at serialisation time.
 */
package com.valmeza.livingdetection.bean;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.util.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活体检测类型实体类（活体検出タイプェンティティクラス）
 */
public class EsLDTInitConfig {

    /**
     *  标题语言（タイトル）
     */
    EsTitleLanguage titleLanguage = EsTitleLanguage.CN;
    /**
     * 加密key
     */
    String keyType = EsCryptKeyType.DEFAULT;

    /**
     * 活体检测类型（活体検出タイプ）
     */
    int livingType;

    /**
     * 是否每个动作拍照（各アクションを撮影するかどうか）
     */
    boolean takePhotoEveryType = false;
    /**
     * 证件信息识别
     */
    public boolean withOCR = false;

    /**
     * 导航过程（ナビゲーション処理）
     */
    public boolean navigate = false;

    /**
     * ocrFirst and ocrIncFront have no accessors, so they are set directly as public fields and
     * reach updateValues and the JSON only that way.
     */
    public boolean ocrFirst = false;

    public boolean ocrIncFront = false;

    /**
     * Leaves every field at its declared default, so livingType is 0 until setLivingType is
     * called.
     */
    public EsLDTInitConfig(){}


    /**
     * keyType keeps its default when this constructor is used.
     */
    public EsLDTInitConfig(EsTitleLanguage titleLanguage, int livingType) {
        this.titleLanguage = titleLanguage;
        this.livingType = livingType;
    }

    public EsLDTInitConfig(EsTitleLanguage titleLanguage, String keyType, int livingType ) {
        this.titleLanguage = titleLanguage;
        // keyType is taken as given, so a null replaces the default and toJsonStr then leaves the
        // keyType key out, since org.json drops null values.
        this.keyType = keyType;
        this.livingType = livingType;
    }

    /**
     * Copies every field from initConfig, including the public OCR and navigate flags. A null
     * initConfig throws NullPointerException.
     */
    public void updateValues(EsLDTInitConfig initConfig){
        titleLanguage = initConfig.getTitleLanguage();
        keyType = initConfig.getKeyType();
        livingType =  initConfig.getLivingType();
        takePhotoEveryType = initConfig.takePhotoEveryType;
        withOCR = initConfig.withOCR;
        navigate = initConfig.navigate;
        ocrFirst = initConfig.ocrFirst;
        ocrIncFront = initConfig.ocrIncFront;

    }

    /**
     * titleLanguage stays CN and keyType keeps its default.
     */
    public EsLDTInitConfig(int livingType){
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

    public boolean isNavigate(){return navigate;}
    public void setNavigate(boolean navigate){this.navigate = navigate;}
    /**
     * 将此类转为Json字符串方便传递(このクラスをJSON文字列に変換して渡しやすくする)
     */
    public String toJsonStr(){
        JSONObject jsonObject = new JSONObject();
        try {
            // The token comes from the shared manager field at call time, not from this object.
            jsonObject.put("token", EsLivingDetectionManager._token);
            jsonObject.put("titleLanguage", titleLanguage);
            jsonObject.put("livingType", livingType);
            jsonObject.put("keyType", keyType);
            jsonObject.put("takePhotoEveryType", takePhotoEveryType);
            jsonObject.put("withOCR", withOCR);
            jsonObject.put("navigate", navigate);
            jsonObject.put("ocrFirst", ocrFirst);
            jsonObject.put("ocrIncFront", ocrIncFront);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = jsonObject.toString();
        // Logs the whole configuration, including the token, before returning it.
        MyLog.info("配置信息 ： " + str);
        return str;
    }
}
