package com.valmeza.livingdetection.widget;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.zenletra.esfaceauth.R;

/**
 * 从全局样式设置步骤视图的颜色和尺寸
 */
final class StepViewStyler {

    /**
     * Copies colors from the global style and sizes from dimension resources into BreadcrumbsView's
     * fields. getDimensionPixelSize rounds to whole pixels. These are int copies, so later style
     * changes need another call.
     */
    static void applyStyle(BreadcrumbsView stepView) {

        LivingViewStyle style = EsLivingDetectionManager.LivingViewStyleInstance();

        stepView.visitedBorderDotColor = style.getVisitedStepBorderDotColor();
        stepView.visitedFillDotColor = style.getVisitedStepFillDotColor();
        stepView.nextBorderDotColor = style.getNextStepBorderDotColor();
        stepView.nextFillDotColor = style.getNextStepFillDotColor();
        stepView.visitedSeparatorColor = style.getVisitedStepSeparatorColor();
        stepView.nextSeparatorColor = style.getNextStepSeparatorColor();

        stepView.dotRadius =  stepView.getResources().getDimensionPixelSize(R.dimen.def_radius_dot);
        stepView.dotBorderWidth = stepView.getResources().getDimensionPixelSize(R.dimen.def_size_dot_border);
        stepView.separatorHeight = stepView.getResources().getDimensionPixelSize(R.dimen.def_height_separator);

    }
}
