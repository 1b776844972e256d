/*
 * Holds the settings used to start liveness detection: title language, key type, living type and a
 * take-photo flag. Whatever a constructor leaves out keeps its default.
 */
package com.valmeza.livingdetection.bean;

/**
 * 用来设置标题文案及类型的信息
 */
public class EsLDTInitConfig {

    public EsLDTInitConfig() {
    }

    /**
     * keyType keeps EsCryptKeyType.DEFAULT with this constructor.
     */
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
     * Defaults are CN titles, the EsCryptKeyType.DEFAULT key type, livingType 0 and no photo per
     * type, unless a constructor or setter changes them. The fields are package-private, so code
     * in this package can read them without getters.
     */
    EsTitleLanguage titleLanguage = EsTitleLanguage.CN;
    String keyType = EsCryptKeyType.DEFAULT;
    int livingType;
    boolean takePhotoEveryType = false;

    /**
     * Only livingType is set, and the other fields keep their defaults.
     */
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
}
