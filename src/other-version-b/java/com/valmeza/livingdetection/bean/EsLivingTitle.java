/*
 * Translates string title codes into either display text or a LivingTitleEnum.
 * getTitleWithTitleEnum resolves a code to a string resource through the given Context. transEnum
 * maps the same codes onto the smaller enum and folds codes with no matching category into NONE.
 * Both methods switch on the code string, so a null code throws NullPointerException.
 */
package com.valmeza.livingdetection.bean;

import android.content.Context;

import com.zenletra.esfaceauth.R;

/**
 * <p>
 * 活体检测标题管理
 * </p>
 *
 */
public class EsLivingTitle {

    /**
     * Coarse categories for title codes, and transEnum picks among them. A code without its own
     * category maps to NONE.
     */
    public enum LivingTitleEnum {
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
        ENV_LIGHT//光线干扰
        ;
    }

    // 标题编号映射到对应的字符串资源
    public static String getTitleWithTitleEnum(Context context, String titleEnum) {
        // Fallback resource for codes without a case, such as "16" or anything above "21", so "16"
        // shows the living_title_error text.
        int res = R.string.living_title_error;
        // Matching uses the exact string, so "07" or " 7" falls to the default and shows the error
        // title.
        switch (titleEnum) {
            case "0":
                res = R.string.living_title_initializing;
                break;
            case "1":
                res = R.string.living_title_stay;
                break;
            case "2":
                res = R.string.living_title_no_face;
                break;
            case "3":
                res = R.string.living_title_much_face;
                break;
            case "4":
                res = R.string.living_title_more_light;
                break;
            case "5":
                res = R.string.living_title_less_light;
                break;
            case "6":
                res = R.string.living_title_face_screen;
                break;
            case "7":
                res = R.string.living_title_detecting;
                break;
            case "8":
                res = R.string.living_title_close_screen;
                break;
            case "9":
                res = R.string.living_title_faraway_screen;
                break;
            case "10":
                res = R.string.living_title_blink;
                break;
            case "11":
                res = R.string.living_title_shake_head;
                break;
            case "12":
                res = R.string.living_title_nod;
                break;
            case "13":
                res = R.string.living_title_open_mouse;
                break;
            case "14":
                res = R.string.living_title_living_success;
                break;
            case "15":
                res = R.string.living_title_envir_too_bright;
                break;
            case "17":
                res = R.string.living_title_close_mouse;
                break;
            case "18":
                res = R.string.living_title_open_eye;
                break;
            case "19":
                res = R.string.living_title_move_to_center;
                break;
            case "20":
                res = R.string.living_title_colorful_detecting;
                break;
            case "21":
                res = R.string.living_title_before_colorful_detecting;
                break;
            default:
                break;
        }

        // The Context's resources resolve the chosen id to text for the current configuration.
        return context.getResources().getString(res);
    }

    public static LivingTitleEnum transEnum(String titleType) {
        // NONE is also the starting value, so the explicit NONE cases and the default give the
        // same result.
        LivingTitleEnum livingTitleEnum = LivingTitleEnum.NONE;
        // Only codes "1", "3", "8" to "13" and "15" get their own value. For example, "15" gives
        // ENV_LIGHT, while getTitleWithTitleEnum shows living_title_envir_too_bright for it. Codes
        // "16" to "21" have no case here and return NONE.
        switch (titleType) {
            case "0":
                livingTitleEnum = LivingTitleEnum.NONE;
                break;
            case "1":
                livingTitleEnum = LivingTitleEnum.STAY;
                break;
            case "2":
                livingTitleEnum = LivingTitleEnum.NONE;
                break;
            case "3":
                livingTitleEnum = LivingTitleEnum.MUCH_FACE;
                break;
            case "4":
                livingTitleEnum = LivingTitleEnum.NONE;
                break;
            case "5":
                livingTitleEnum = LivingTitleEnum.NONE;
                break;
            case "6":
                livingTitleEnum = LivingTitleEnum.NONE;
                break;
            case "7":
                livingTitleEnum = LivingTitleEnum.NONE;
                break;
            case "8":
                livingTitleEnum = LivingTitleEnum.CLOSE_SCREEN;
                break;
            case "9":
                livingTitleEnum = LivingTitleEnum.FARAWAY_SCREEN;
                break;
            case "10":
                livingTitleEnum = LivingTitleEnum.BLINK;
                break;
            case "11":
                livingTitleEnum = LivingTitleEnum.SHAKE_HEAD;
                break;
            case "12":
                livingTitleEnum = LivingTitleEnum.NOD;
                break;
            case "13":
                livingTitleEnum = LivingTitleEnum.OPEN_MOUSE;
                break;
            case "14":
                livingTitleEnum = LivingTitleEnum.NONE;
                break;
            case "15":
                livingTitleEnum = LivingTitleEnum.ENV_LIGHT;
                break;
            default:
                livingTitleEnum = LivingTitleEnum.NONE;
                break;
        }
        return livingTitleEnum;
    }
}
