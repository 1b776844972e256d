/*
 * Draws the connecting bar between two step dots as two bars of the same size stacked in a
 * RelativeLayout, the lower in nextColor and the upper in visitedColor. The upper bar is anchored
 * at its left edge and, unless visited, starts with a horizontal scale of 0. animateIn then
 * stretches it from left to right until it covers the lower bar.
 */
package com.valmeza.livingdetection.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 步骤之间的分割线：下一步骤分割线上叠加已完成步骤分割线
 */
@SuppressLint("ViewConstructor")
final class StepSeparatorView extends RelativeLayout {
    /**
     * 已完成步骤的分隔线view，位于最上层
     */
    private final View stepView;

    StepSeparatorView(Context context,
             boolean visited,
             int visitedColor,
             int nextColor,
             int separatorWidth,
             int separatorHeight,
             int separatorMargin) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));
        addView(createSeparator(nextColor, separatorWidth, separatorHeight, separatorMargin));
        stepView = createSeparator(visitedColor, separatorWidth, separatorHeight, separatorMargin);
        // A pivot of 0 keeps the left edge fixed while scaling; with the default center pivot the
        // bar would grow outward from its middle.
        stepView.setPivotX(0);
        if (visited) {
        } else {
            // Only X is zeroed, so the bar keeps its full height and just has no width until
            // animateIn.
            stepView.setScaleX(0);
        }
        addView(stepView);

        setTag("separatorView");
        stepView.setTag("separatorViewVisitedStep");
    }

    /**
     * 两个圆圈的中间连接线
     * @param color
     * @param separatorWidth
     * @param separatorHeight
     * @param separatorMargin
     * @return
     */
    private View createSeparator(int color, int separatorWidth, int separatorHeight, int separatorMargin) {
        View separator = new View(getContext());
        LayoutParams separatorParams = new LayoutParams(separatorWidth, separatorHeight);
        // Pushes the bar down by half of margin plus height; for example, a margin of 20 and a
        // height of 4 give a top margin of 12 px.
        separatorParams.topMargin = (separatorMargin + separatorHeight) / 2;
        separator.setLayoutParams(separatorParams);
        GradientDrawable separatorShape = new GradientDrawable();
        separatorShape.setShape(GradientDrawable.RECTANGLE);
        separatorShape.setColor(color);
        separator.setBackground(separatorShape);
        return separator;
    }

    void animateIn(Runnable endAction) {
        // Only scaleX is animated, because the constructor never changes the bar's vertical scale.
        stepView.animate().scaleX(1).withEndAction(endAction);
    }
}
