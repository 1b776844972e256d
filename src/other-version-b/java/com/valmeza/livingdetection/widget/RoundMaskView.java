/*
 * Clips this layout and its children to a circle centered in the view, sized by the shorter side.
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

        this.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int selfHeight = view.getMeasuredHeight();
                int selfWidth = view.getMeasuredWidth();
                int edge = Math.min(selfWidth, selfHeight);
                // For a 300x200 view, edge is 200, dx is 50 and dy is 0, giving a centered
                // 200-pixel square with radius 100.
                int dx = (selfWidth-edge)/2;
                int dy = (selfHeight-edge)/2;
                Rect rect = new Rect(dx, dy, dx+edge,dy+edge);
                outline.setRoundRect(rect, edge/2f);
            }
        });
        // Without this, the outline would only shape shadows and would not clip drawing.
        this.setClipToOutline(true);

    }

    public void turnRound(){
        // Reruns getOutline so the circle follows newly measured sizes.
        invalidateOutline();
    }
}
