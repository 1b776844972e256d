/*
 * A TextureView whose content is clipped to a centred circle. Each constructor installs the same
 * outline provider, which centres a square with sides equal to the shorter measured side and
 * rounds it with a radius of half that side. It then turns on clipping to that outline. turnRound
 * makes the view query the provider again, so the circle follows the current measured size.
 */
package com.valmeza.livingdetection.widget;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

public class RoundTextureView extends TextureView {
    private final static String TAG = "CustomTextureView";
    private int ratioW = 0;
    private int ratioH = 0;

    public RoundTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                //首先获取到view的宽高
                int height = view.getMeasuredHeight();
                // The size is read every time the outline is queried, not stored at construction,
                // so each rebuild uses the latest measurement.
                int width = view.getMeasuredWidth();
                //创建边框:距离左边，距离顶部，距离右边，距离底部
                //取宽高较小值为边长，其一半为圆角半径
                int minSide = (width > height ? height : width);
                int maxSide = (width > height ? width : height);
                // Example: width 300, height 400 gives rect (0, 50, 300, 350) and width 400, height
                // 300 gives (50, 0, 350, 300), both with radius 150, so the outline is a centred
                // circle. Before measuring, both sizes are 0, so the outline is empty.
                Rect rect = width > height ? new Rect((maxSide - minSide)/2, 0, minSide + (maxSide - minSide)/2, minSide)
                        : new Rect(0, (maxSide - minSide)/2, minSide, minSide + (maxSide - minSide)/2);
                //绘制圆角矩形
                outline.setRoundRect(rect, minSide / 2);
            }
        });
        // Without this the outline only shapes shadows, and the texture would still draw as a full
        // rectangle.
        setClipToOutline(true);
    }

    /**
     * All three constructors repeat the same provider and clipping, so a change to the shape must
     * be made in each of them.
     */
    public RoundTextureView(Context context) {
        super(context);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                //首先获取到view的宽高
                int height = view.getMeasuredHeight();
                int width = view.getMeasuredWidth();
                //创建边框:距离左边，距离顶部，距离右边，距离底部
                //取宽高较小值为边长，其一半为圆角半径
                int minSide = (width > height ? height : width);
                int maxSide = (width > height ? width : height);
                Rect rect = width > height ? new Rect((maxSide - minSide)/2, 0, minSide + (maxSide - minSide)/2, minSide)
                        : new Rect(0, (maxSide - minSide)/2, minSide, minSide + (maxSide - minSide)/2);
                //绘制圆角矩形
                outline.setRoundRect(rect, minSide / 2);
            }
        });
        // Same clipping as in the two-argument constructor.
        setClipToOutline(true);
    }
    public RoundTextureView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                //首先获取到view的宽高
                int height = view.getMeasuredHeight();
                int width = view.getMeasuredWidth();
                //创建边框:距离左边，距离顶部，距离右边，距离底部
                //取宽高较小值为边长，其一半为圆角半径
                int minSide = (width > height ? height : width);
                int maxSide = (width > height ? width : height);
                Rect rect = width > height ? new Rect((maxSide - minSide)/2, 0, minSide + (maxSide - minSide)/2, minSide)
                        : new Rect(0, (maxSide - minSide)/2, minSide, minSide + (maxSide - minSide)/2);
                //绘制圆角矩形
                outline.setRoundRect(rect, minSide / 2);
            }
        });
        // Same clipping as in the other constructors.
        setClipToOutline(true);
    }
    /**
     * Call this after the view's size changes so the circle is recomputed from the new measured
     * width and height.
     */
    public void turnRound(){
        invalidateOutline();
    }

}
