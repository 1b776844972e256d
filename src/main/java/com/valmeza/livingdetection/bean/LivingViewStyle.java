/*
 * Holds packed-int colors, a ring width and an exit icon for styling, shared through a lazily
 * created instance from Instance(). The public constructor also allows separate instances.
 * Defaults come from the field initializers and the constructor. The String color setters accept
 * only "#RGB" or "#RRGGBB" hex and silently keep the old color otherwise. Every setter returns
 * this, so calls chain, and the getters return whatever was last stored.
 */
package com.valmeza.livingdetection.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.util.regex.Pattern;

public class LivingViewStyle {
    /**
     * The shared instance, created on the first Instance() call and reused afterwards.
     */
    private static LivingViewStyle instance;
    int progressStaGradient = Color.parseColor("#1781b5");
    int progressEndGradient = Color.parseColor("#66a9c9");
    int progressBgColor = Color.parseColor("#DDDDDD");
    int progressColor;
    int backGroundColor = Color.parseColor("#FFFFFF");
    int textColor = Color.parseColor("#222222");
    int circleBackWidth;

    int statusBarColor;
    int visitedStepBorderDotColor;
    int visitedStepFillDotColor;
    int nextStepBorderDotColor;
    int nextStepFillDotColor;
    int visitedStepSeparatorColor;
    int nextStepSeparatorColor;
    Bitmap exitIcon;
    int exitIconId;

    public static LivingViewStyle Instance() {
        if(instance == null){
            instance = new LivingViewStyle();
        }
        return instance;
    }


    /**
     * Sets the defaults that the field initializers do not give. exitIconId -1 and a null exitIcon
     * are what remain when neither setExitIcon overload has been called.
     */
    public LivingViewStyle() {
        progressColor =Color.parseColor("#0000FF");
        statusBarColor = Color.parseColor("#ffffff");
        visitedStepBorderDotColor =Color.parseColor("#3CB371");
        visitedStepFillDotColor =Color.parseColor("#3CB371");
        nextStepBorderDotColor =Color.parseColor("#eeeeee");
        nextStepFillDotColor = Color.parseColor("#dddddd") ;
        visitedStepSeparatorColor = Color.parseColor("#eeeeee");
        nextStepSeparatorColor = Color.parseColor("#eeeeee");
        circleBackWidth = 5;
        exitIcon = null;
        exitIconId = -1;
    }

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

    public int getProgressColor() { return progressColor; }

    public Bitmap getExitIcon() { return exitIcon; }

    public int getExitIconID() { return exitIconId; }

    /**
     * Like every color setter here, an input failing checkColorLegal (such as "red" or "#12345")
     * is ignored rather than rejected. The previous value stays and the caller gets no signal. A
     * null string throws NullPointerException from the regex match.
     */
    public LivingViewStyle setProgressEndGradient(String progressEndGradient) {
        if(checkColorLegal(progressEndGradient)) this.progressEndGradient = parseColor(progressEndGradient);
        return this;
    }

    public LivingViewStyle setProgressStaGradient(String progressStaGradient) {
        if(checkColorLegal(progressStaGradient)) this.progressStaGradient = parseColor(progressStaGradient);
        return this;
    }

    public LivingViewStyle setProgressBgColor(String progressBgColor) {
        if(checkColorLegal(progressBgColor)) this.progressBgColor = parseColor(progressBgColor);
        return this;
    }

    public LivingViewStyle setBackGroundColor(String backGroundColor) {
        if(checkColorLegal(backGroundColor)) this.backGroundColor = parseColor(backGroundColor);
        return this;
    }

    public LivingViewStyle setTextColor(String topLabelColor) {
        if(checkColorLegal(topLabelColor)) this.textColor = parseColor(topLabelColor);
        return this;
    }

    public LivingViewStyle setProgressColor(String progressColor) {
        if(checkColorLegal(progressColor)) this.progressColor = parseColor(progressColor);
        return this;
    }

    /**
     * Not validated: zero or negative widths are stored as given.
     */
    public LivingViewStyle setCircleBackWidth(int lineWidth) {
        this.circleBackWidth = lineWidth;
        return this;
    }

    /**
     * Decodes a Base64 string with Base64.DEFAULT into a Bitmap. Invalid Base64 throws
     * IllegalArgumentException. Bytes that are not a decodable image leave exitIcon null,
     * replacing any earlier icon. This overload does not touch exitIconId.
     */
    public LivingViewStyle setExitIcon(String exitIcon) {
        byte [] imageBytes = Base64.decode(exitIcon, Base64.DEFAULT);
        this.exitIcon = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        return this;
    }

    /**
     * Stores a resource id alone and keeps the Bitmap set by the other overload, so getExitIcon
     * and getExitIconID may both return set values.
     */
    public LivingViewStyle setExitIcon(int exitIconId) {
        this.exitIconId = exitIconId;
        return this;
    }

    public LivingViewStyle setNextStepBorderDotColor(String nextStepBorderDotColor) {
        if(checkColorLegal(nextStepBorderDotColor)) this.nextStepBorderDotColor = parseColor(nextStepBorderDotColor);
        return this;
    }

    public LivingViewStyle setVisitedStepFillDotColor(String visitedStepFillDotColor) {
        if(checkColorLegal(visitedStepFillDotColor)) this.visitedStepFillDotColor = parseColor(visitedStepFillDotColor);
        return this;
    }

    public LivingViewStyle setVisitedStepBorderDotColor(String visitedStepBorderDotColor) {
        if(checkColorLegal(visitedStepBorderDotColor)) this.visitedStepBorderDotColor = parseColor(visitedStepBorderDotColor);
        return this;
    }

    public LivingViewStyle setNextStepFillDotColor(String nextStepFillDotColor) {
        if(checkColorLegal(nextStepFillDotColor)) this.nextStepFillDotColor = parseColor(nextStepFillDotColor);
        return this;
    }

    public LivingViewStyle setVisitedStepSeparatorColor(String visitedStepSeparatorColor) {
        if(checkColorLegal(visitedStepSeparatorColor)) this.visitedStepSeparatorColor = parseColor(visitedStepSeparatorColor);
        return this;
    }

    public LivingViewStyle setNextStepSeparatorColor(String nextStepSeparatorColor) {
        if(checkColorLegal(nextStepSeparatorColor)) this.nextStepSeparatorColor = parseColor(nextStepSeparatorColor);
        return this;
    }


    /**
     * Accepts exactly '#' plus 3 or 6 hex digits in either case. Alpha forms such as "#AARRGGBB"
     * are refused even though Color.parseColor would take them. For example, "#1aB" and "#1781b5"
     * pass, while "1781b5" and "#1781b5ff" fail.
     */
    private boolean checkColorLegal(String color) {
        String regex = "^#(([0-9a-fA-F]{6})|([0-9a-fA-F]{3}))$";
        return Pattern.matches(regex, color);
    }

    /**
     * Color.parseColor takes "#RRGGBB" but not "#RGB", so a "#RGB" string that passed
     * checkColorLegal is widened first, e.g. "#1aB" gives "#11aaBB".
     */
    private static int parseColor(String color) {
        // A 6-digit value does not match the three-character pattern, so it passes through
        // unchanged.
        return Color.parseColor(color.replaceAll("^#(.)(.)(.)$", "#$1$1$2$2$3$3"));
    }
}
