/*
 * Shows one dot per detection step, with a separator between neighbouring dots, and animates
 * moving from one step to the next. The constructor splits the living-type number into digits,
 * lets StepViewStyler fill the package-private colour and size fields, and then builds the
 * children. nextStep and resetToStart may be called from a background thread. They change
 * currentStep under the object lock and post all view work to the main looper, so child views are
 * only touched on the UI thread. nextStep finds views by index, so it depends on buildSteps adding
 * children in the order dot, separator, dot.
 */
package com.valmeza.livingdetection.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zenletra.esfaceauth.R;

/**
 * 活体动作导航条：每个动作一个步骤圆点，相邻圆点之间一条分割线，已完成的步骤高亮。
 * Colours and sizes are copied in by StepViewStyler from the shared style and the dimens.
 */
@SuppressLint("ViewConstructor")
public class BreadcrumbsView extends LinearLayout {

    // Written by StepViewStyler.applyStyle
    int visitedBorderDotColor;
    int visitedFillDotColor;
    int nextBorderDotColor;
    int nextFillDotColor;
    int visitedSeparatorColor;
    int nextSeparatorColor;
    int dotRadius;
    int dotBorderWidth;
    int separatorHeight;

    private final int separatorWidth;
    private final int separatorMargin;
    /** 每一步的动作类型，即活体类型列表从左到右的各位数字 */
    private final int[] livingTypes;
    /** 当前步骤，从 0 开始；由检测回调的后台线程修改 */
    private volatile int currentStep;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One step per decimal digit of livingTypeList, left to right. Example: 253 gives three steps,
     * 2, 5 and 3, with the first one already visited.
     */
    public BreadcrumbsView(Context context, int livingTypeList) {
        super(context);
        // A negative number gives a leading '-', for which Character.digit returns -1.
        String digits = String.valueOf(livingTypeList);
        livingTypes = new int[digits.length()];
        for (int i = 0; i < livingTypes.length; i++) {
            livingTypes[i] = Character.digit(digits.charAt(i), 10);
        }

        // Must run before buildSteps, which reads the colour and size fields this call writes.
        StepViewStyler.applyStyle(this);
        separatorWidth = getResources().getDimensionPixelSize(R.dimen.def_width_separator);
        separatorMargin = getResources().getDimensionPixelSize(R.dimen.def_margin_separator);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        buildSteps();
    }

    /**
     * Moves to the next step, never past the last one. The counter changes at once, so it can be
     * called from any thread; the separator and dot animations are posted to the UI thread.
     */
    public synchronized void nextStep() {
        // With a single step, or when already on the last step, the call does nothing; for
        // example, three steps stop at index 2.
        if (currentStep >= livingTypes.length - 1) {
            return;
        }
        // The step is copied into a final local so the posted task animates this step even if the
        // counter moves again before the task runs.
        final int step = ++currentStep;
        mainHandler.post(() -> {
            // Children alternate dot, separator, dot...: the dot of step i is child 2i and the
            // separator before it is child 2i-1.
            final StepDotView dot = (StepDotView) getChildAt(step * 2);
            StepSeparatorView separator = (StepSeparatorView) getChildAt(step * 2 - 1);
            separator.animateIn(() -> dot.animateIn(null));
        });
    }

    /**
     * Back to the first step: the counter is 0 at once, and the children are rebuilt on the UI
     * thread so that only the first step is visited.
     */
    public synchronized void resetToStart() {
        currentStep = 0;
        // Handler runs posts in order, so any nextStep animation already queued runs first and is
        // then wiped by this rebuild.
        mainHandler.post(this::buildSteps);
    }

    /**
     * 当前步骤的下标，从 0 开始
     */
    public int getCurrentStep() {
        return currentStep;
    }

    private void buildSteps() {
        // Clearing first lets resetToStart rebuild in place without doubling the children.
        removeAllViews();
        Context context = getContext();
        for (int i = 0; i < livingTypes.length; i++) {
            // There is no separator before the first dot, so n steps give 2n-1 children; for
            // example, 3 steps give 5.
            if (i > 0) {
                addView(new StepSeparatorView(context, false, visitedSeparatorColor, nextSeparatorColor,
                        separatorWidth, separatorHeight, separatorMargin));
            }
            // Only the first dot starts visited, and every separator starts unvisited.
            addView(new StepDotView(context, i == 0, visitedBorderDotColor, visitedFillDotColor,
                    nextBorderDotColor, nextFillDotColor, dotRadius, dotBorderWidth, livingTypes[i]));
        }
    }
}
