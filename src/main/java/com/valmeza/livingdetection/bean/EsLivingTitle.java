/*
 * Turns the numeric prompt codes of the detection process, passed as strings, into either a
 * localized prompt text or a coarse LivingTitleEnum. getTitleWithTitleEnum picks a string resource
 * for the code and hands it to getLanguage. getLanguage reads that resource in
 * EsLivingDetectionManager.currentLocale rather than the device locale, using the static
 * EsLivingDetectionManager.context. That context must be set before any text lookup.
 */
package com.valmeza.livingdetection.bean;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.zenletra.esfaceauth.R;

public class EsLivingTitle {

    /**
     * Codes are matched as exact strings, so "05" or " 5" fall to default and give the error text.
     * Code "16" has no case and likewise gives the error text. A null argument throws
     * NullPointerException from the string switch.
     */
    public static String getTitleWithTitleEnum(String titleEnum){
        int titleResId = -1;

        switch (titleEnum){
            case "0":
                titleResId = R.string.living_title_initializing;
                break;
            case "1":
                titleResId = R.string.living_title_stay;
                break;
            case "2":
                titleResId = R.string.living_title_no_face;
                break;
            case "3":
                titleResId = R.string.living_title_much_face;
                break;
            case "4":
                titleResId = R.string.living_title_more_light;
                break;
            case "5":
                titleResId = R.string.living_title_less_light;
                break;
            case "6":
                titleResId = R.string.living_title_face_screen;
                break;
            case "7":
                titleResId = R.string.living_title_detecting;
                break;
            case "8":
                titleResId = R.string.living_title_close_screen;
                break;
            case "9":
                titleResId = R.string.living_title_faraway_screen;
                break;
            case "10":
                titleResId = R.string.living_title_blink;
                break;
            case "11":
                titleResId = R.string.living_title_shake_head;
                break;
            case "12":
                titleResId = R.string.living_title_nod;
                break;
            case "13":
                titleResId = R.string.living_title_open_mouse;
                break;
            case "14":
                titleResId = R.string.living_title_living_success;
                break;
            case "15":
                titleResId = R.string.living_title_envir_too_bright;
                break;
            case "100":
                titleResId = R.string.living_title_process;
                break;
            case "101":
                titleResId = R.string.living_title_done;
                break;

            case "17":
                titleResId = R.string.living_title_close_mouse;
                break;
            case "18":
                titleResId = R.string.living_title_open_eye;
                break;
            case "19":
                titleResId = R.string.living_title_move_to_center;
                break;
            case "20":
                titleResId = R.string.living_title_colorful_detecting;
                break;
                case "21":
                titleResId = R.string.living_title_before_colorful_detecting;
                break;
            default:
                titleResId = R.string.living_title_error;
                break;
        }
        return getLanguage(titleResId);

    }

    /**
     * Reads the string through a context built from a configuration whose only change is the
     * locale. The text therefore follows currentLocale, and Android's usual fallback to default
     * resources applies when that locale has no translation.
     */
    public static String getLanguage(int id){

        Context context = EsLivingDetectionManager.context;

        // The configuration is copied so that setLocale below does not alter the Configuration
        // object held by the app's own resources.
        Configuration userLocalConfig = new Configuration(context.getResources().getConfiguration());

        userLocalConfig.setLocale(EsLivingDetectionManager.currentLocale);

        Context userLocalContext = context.createConfigurationContext(userLocalConfig);
        Resources userLocalResource = userLocalContext.getResources();
        return userLocalResource.getString(id);
    }

    /**
     * Coarse prompt categories. Several codes map to NONE, and ENV_LIGHT covers only code 15, not
     * codes 4 or 5.
     */
    public enum LivingTitleEnum{
        NONE,
        BLINK,
        CLOSE_SCREEN,
        FARAWAY_SCREEN,
        GOOD,
        MUCH_FACE,
        NOD,
        OPEN_MOUSE,
        SHAKE_HEAD,
        STAY,
        ENV_LIGHT
    }

    /**
     * Only codes 1, 3, 8 through 13 and 15 map to a category. Every other string, including 0, 2,
     * 4 to 7 and 14, yields NONE. For example, "11" gives SHAKE_HEAD and "14" gives NONE. A null
     * argument throws NullPointerException.
     */
    public static LivingTitleEnum transEnum(String titleEnumStr){

        LivingTitleEnum result = LivingTitleEnum.NONE;
        switch (titleEnumStr){
            case "1":
                result = LivingTitleEnum.STAY;
                break;
            case "3":
                result = LivingTitleEnum.MUCH_FACE;
                break;
            case "8":
                result = LivingTitleEnum.CLOSE_SCREEN;
                break;
            case "9":
                result = LivingTitleEnum.FARAWAY_SCREEN;
                break;
            case "10":
                result = LivingTitleEnum.BLINK;
                break;
            case "11":
                result = LivingTitleEnum.SHAKE_HEAD;
                break;
            case "12":
                result = LivingTitleEnum.NOD;
                break;
            case "13":
                result = LivingTitleEnum.OPEN_MOUSE;
                break;
            case "15":
                result = LivingTitleEnum.ENV_LIGHT;
                break;
            case "0":
            case "2":
            case "4":
            case "5":
            case "6":
            case "7":
            case "14":
            default:
                //ignore
                break;
        }
        return result;
    }

}
