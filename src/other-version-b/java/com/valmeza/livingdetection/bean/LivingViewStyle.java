/*
 * Holds the colors, a ring width and an exit icon for the liveness view, shared through a lazily
 * created instance. Each string setter accepts only "#RRGGBB" or "#RGB" hex, converts it with
 * parseColor and returns this for chaining. A string that fails the check leaves the current value
 * unchanged. Getters return the ARGB ints that Color.parseColor produced.
 */
package com.valmeza.livingdetection.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.util.regex.Pattern;

public class LivingViewStyle {
    private static LivingViewStyle instance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards. The
     * constructor is public, so a separately built instance does not share this one's settings.
     */
    public static LivingViewStyle Instance() {
        if (instance == null) {
            instance = new LivingViewStyle();
        }
        return instance;
    }

    /**
     * Field initializers run before this body, so the gradient, progress background, background
     * and text colors come from them, and the remaining colors come from here.
     */
    public LivingViewStyle() {
        progressColor = Color.parseColor("#0000FF");
        statusBarColor= Color.parseColor("#ffffff");
        visitedStepBorderDotColor = Color.parseColor("#3CB371");
        visitedStepFillDotColor = Color.parseColor("#3CB371");
        nextStepBorderDotColor = Color.parseColor("#eeeeee");
        nextStepFillDotColor = Color.parseColor("#dddddd");


        visitedStepSeparatorColor = Color.parseColor("#eeeeee");

        nextStepSeparatorColor = Color.parseColor("#eeeeee");

        // Default ring width of 5. setCircleBackWidth stores any int without a check.
        circleBackWidth = 5;


        exitIcon = null;
        // -1 marks that no icon resource id has been set.
        exitIconId = -1;
    }

    /**
     * Six-digit strings give opaque colors, with alpha 0xFF.
     */
    int progressStaGradient = Color.parseColor("#1781b5");
    int progressEndGradient = Color.parseColor("#66a9c9");
    int progressBgColor = Color.parseColor("#DDDDDD");
    int backGroundColor = Color.parseColor("#FFFFFF");
    int textColor = Color.parseColor("#222222");
    int progressColor;
    Bitmap exitIcon;
    int exitIconId;
    int statusBarColor;
    int visitedStepBorderDotColor;  // 已完成步骤边框
    int visitedStepFillDotColor;    // 已完成步骤填充
    int nextStepBorderDotColor;     // 未完成步骤边框
    int nextStepFillDotColor;       // 未完成步骤填充


    int visitedStepSeparatorColor;  // 已完成步骤灰色横线
    int nextStepSeparatorColor;     // 未完成步骤灰色横线

    int circleBackWidth;

    public int getVisitedStepBorderDotColor() {
        return visitedStepBorderDotColor;
    }

    public int getVisitedStepFillDotColor() {
        return visitedStepFillDotColor;
    }

    public int getNextStepBorderDotColor() {
        return nextStepBorderDotColor;
    }

    public int getNextStepFillDotColor() {
        return nextStepFillDotColor;
    }

    public int getVisitedStepSeparatorColor() {
        return visitedStepSeparatorColor;
    }

    public int getNextStepSeparatorColor() {
        return nextStepSeparatorColor;
    }

    public int getCircleBackWidth() {
        return circleBackWidth;
    }

    public int getProgressBgColor() {
        return progressBgColor;
    }

    public int getProgressStaGradient() {
        return progressStaGradient;
    }

    public int getProgressEndGradient() {
        return progressEndGradient;
    }

    public int getBackGroundColor() {
        return backGroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getProgressColor() {
        return progressColor;
    }

    public Bitmap getExitIcon() {
        return exitIcon;
    }

    public int getExitIconID() {
        return exitIconId;
    }

    public LivingViewStyle setProgressEndGradient(String color) {
        if (checkColorLegal(color)) {
            progressEndGradient = parseColor(color);
        }
        return this;
    }

    public LivingViewStyle setProgressStaGradient(String color) {
        if (checkColorLegal(color)) {
            progressStaGradient = parseColor(color);
        }
        return this;
    }

    public LivingViewStyle setProgressBgColor(String color) {
        if (checkColorLegal(color)) {
            progressBgColor = parseColor(color);
        }
        return this;
    }

    public LivingViewStyle setBackGroundColor(String color) {
        if (checkColorLegal(color)) {
            backGroundColor = parseColor(color);
        }
        return this;
    }

    public LivingViewStyle setTextColor(String color) {
        if (checkColorLegal(color)) {
            textColor = parseColor(color);
        }
        return this;
    }

    public LivingViewStyle setProgressColor(String color) {
        if (checkColorLegal(color)) {
            progressColor = parseColor(color);
        }
        return this;
    }

    public LivingViewStyle setCircleBackWidth(int circleBackWidth) {
        this.circleBackWidth = circleBackWidth;
        return this;
    }

    public LivingViewStyle setExitIcon(String base64) {
        // Base64.decode throws IllegalArgumentException on invalid Base64. If the bytes are not a
        // decodable image, decodeByteArray returns null, and exitIcon becomes null.
        byte[] exitBitmapByte = Base64.decode(base64, Base64.DEFAULT);
        exitIcon = BitmapFactory.decodeByteArray(exitBitmapByte, 0, exitBitmapByte.length);
        return this;
    }

    /**
     * Sets only the id, and any decoded exitIcon bitmap is kept, so both icon sources can be set
     * at the same time.
     */
    public LivingViewStyle setExitIcon(int id) {
        this.exitIconId = id;
        return this;
    }


    public LivingViewStyle setNextStepBorderDotColor(String color) {
        if (checkColorLegal(color)) {
            nextStepBorderDotColor = parseColor(color);
        }
        return this;
    }

    public LivingViewStyle setVisitedStepFillDotColor(String color) {
        if (checkColorLegal(color)) {
            visitedStepFillDotColor = parseColor(color);
        }
        return this;
    }

    public LivingViewStyle setVisitedStepBorderDotColor(String color) {
        if (checkColorLegal(color)) {
            visitedStepBorderDotColor = parseColor(color);
        }
        return this;
    }

    public LivingViewStyle setNextStepFillDotColor(String color) {
        if (checkColorLegal(color)) {
            nextStepFillDotColor = parseColor(color);
        }
        return this;
    }

    public LivingViewStyle setVisitedStepSeparatorColor(String color) {
        if (checkColorLegal(color)) {
            visitedStepSeparatorColor = parseColor(color);
        }
        return this;
    }

    public LivingViewStyle setNextStepSeparatorColor(String color) {
        if (checkColorLegal(color)) {
            nextStepSeparatorColor = parseColor(color);
        }
        return this;
    }

    private boolean checkColorLegal(String color) {
        // Accepts exactly 3 or 6 hex digits after '#', in either case. "#FFF" passes, while
        // "#FFFF", "FFFFFF" and alpha forms such as "#80FFFFFF" fail. A null color makes
        // Pattern.matches throw.
        String reg = "^#(([0-9a-fA-F]{6})|([0-9a-fA-F]{3}))$";
        return Pattern.matches(reg, color);
    }

    /**
     * Color.parseColor takes "#RRGGBB" but not "#RGB", so a "#RGB" string that passed
     * checkColorLegal is widened first, e.g. "#1aB" gives "#11aaBB".
     */
    private static int parseColor(String color) {
        // The pattern needs exactly three characters after '#', so six-digit strings pass through
        // unchanged.
        return Color.parseColor(color.replaceAll("^#(.)(.)(.)$", "#$1$1$2$2$3$3"));
    }
}
