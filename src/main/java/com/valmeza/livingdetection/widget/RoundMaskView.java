/*
 * Clips a RelativeLayout and its children to a circle whose diameter is the shorter side of the
 * measured view. turnRound makes that circle be recomputed after the view's size changes.
 */
package com.valmeza.livingdetection.widget;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.RelativeLayout;

public class RoundMaskView extends RelativeLayout {

    public RoundMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {

                int height = view.getMeasuredHeight();
                int width = view.getMeasuredWidth();
                // Because the radius is half the shorter side, the rounded rect becomes a full
                // circle rather than a pill shape.
                int minSide = width > height ? height : width;
                int maxSide = width > height ? width : height;
                // For 720x960: minSide 720, top (960-720)/2=120, rect (0,120,720,840), radius
                // 360. The centering offset is applied vertically only.
                Rect rect = new Rect(0, (maxSide - minSide)/2, minSide, minSide + (maxSide - minSide)/2);
                outline.setRoundRect(rect, minSide / 2);

            }
        });
        // Without this flag the outline would only shape the shadow; with it the children are cut
        // to the circle.
        setClipToOutline(true);
    }

    public void turnRound(){

        // Makes the outline provider run again, so callers must call this after changing the
        // layout params, as CameraView does when the preview size is known.
        invalidateOutline();

    }

}
