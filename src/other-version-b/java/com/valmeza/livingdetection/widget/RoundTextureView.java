/*
 * A TextureView clipped through its outline to a rounded square, whose side is the measured width
 * and whose corner radius is the radius field. The radius starts at 0, which gives a plain square
 * clip. setRadius only stores the value, so refreshOutline must be called afterwards, as
 * CameraView does after setRadius(w / 2).
 */
package com.valmeza.livingdetection.widget;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * description: 想要得到圆形的效果，
 * 不是在onLayout中重设大小，
 * 而是在这里设置 TextureView的裁剪区域Outline大小 圆角
 */
public class RoundTextureView extends TextureView {

    private int radius = 0;
    private int borderWidth = 0;
    private int strokeColor = 0;

    public RoundTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //设置在结构上的轮廓 OutLine
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // With a width of 600 and a radius of 300, the result is a 600x600 circle; any
                // extra height is clipped away.
                outline.setRoundRect(new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredWidth()), radius);
            }
        });
        //裁剪的形状为OutLine的形状
        setClipToOutline(true);
    }

    /**
     * invalidateOutline makes getOutline run again, which picks up a new radius or width.
     */
    public void refreshOutline() {
        invalidateOutline();
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getRadius() {
        return radius;
    }
}
