/*
 * An ImageView clipped to a circle through its outline. The outline provider builds a square from
 * the measured width with a corner radius of half that width, and clipping to the outline hides
 * everything outside it.
 */
package com.valmeza.livingdetection.widget;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * 圆形图片，Api 21 以上版本
 */
public class XCRoundImageView extends ImageView {

    public XCRoundImageView(Context context) {
        this(context, null);
    }

    public XCRoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XCRoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Height is also taken from the width, so a view 200 px wide is clipped to a
                // 200x200 circle of radius 100 even if the view is taller.
                outline.setRoundRect(new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredWidth()),view.getMeasuredWidth()/2);
            }
        });
        setClipToOutline(true);
    }

    /**
     * Makes the outline provider run again; it is needed after the view's measured width changes.
     */
    public void turnRound(){
        invalidateOutline();
    }
}
