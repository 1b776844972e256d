/*
 * Builds one step marker for the breadcrumb row as a RelativeLayout that stacks two identical
 * dot-and-label columns. The lower column uses the "next" colors and the upper one uses the
 * "visited" colors. The upper column starts at scale 0 unless the step is visited, and animateIn
 * grows it to full size so the visited colors cover the next ones. The label color comes from the
 * global LivingViewStyle, which the constructor fetches before building either column.
 */
package com.valmeza.livingdetection.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.zenletra.esfaceauth.R;

/**
 * 步骤圆点：下一步骤圆点上叠加已完成步骤圆点，并带有步骤文字
 */
@SuppressLint("ViewConstructor")
final class StepDotView extends RelativeLayout {

    /**
     * 已完成步骤的圆形，覆盖在下一步骤圆形之上
     */
    private final View stepView;
    private LivingViewStyle style;

    StepDotView(Context context,
      boolean visited,
      int visitedBorderDotColor,
      int visitedFillDotColor,
      int nextBorderDotColor,
      int nextFillDotColor,
      int dotRadius,
      int dotBorderWidth, int livingType) {

        super(context);


        // Must run before the createDot calls below, because createDot reads style for the label
        // color and the field is null until this line.
        style = EsLivingDetectionManager.LivingViewStyleInstance();

        setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        // Added first so it is drawn underneath, since RelativeLayout draws later children on top.
        addView(createDot(nextBorderDotColor, nextFillDotColor, dotRadius, dotBorderWidth,livingType));
        // Built with the same radius, border width and livingType as the lower column, so at full
        // scale it has the same size and covers the lower column exactly.
        stepView = createDot(visitedBorderDotColor, visitedFillDotColor, dotRadius, dotBorderWidth,livingType);
        // A visited step keeps the default scale of 1 and shows its visited colors at once.
        if (visited) {
        } else {
            // Scaling about the default center pivot makes animateIn grow the layer outward from
            // its middle.
            stepView.setScaleX(0);
            stepView.setScaleY(0);
        }
        addView(stepView);//完成时的圆点，未完成时缩放为0
        // These tags let other code find the marker and its visited layer with findViewWithTag.
        setTag("dotView");
        stepView.setTag("dotViewVisitedStep");
    }

    /**
     * Returns a vertical LinearLayout holding a circle with a bold label below it. The circle's
     * diameter is 2 * dotRadius, so a dotRadius of 12 px gives a 24x24 px circle.
     */
    private View createDot(int borderColor, int fillColor, int dotRadius, int dotBorderWidth , int livingType) {


        LinearLayout linearLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams llayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llayoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        llayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        linearLayout.setLayoutParams(llayoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        /* 圆圈 */
        View dot = new View(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotRadius * 2, dotRadius * 2);
        layoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        dot.setLayoutParams(layoutParams);

        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setShape(GradientDrawable.OVAL);
        shapeDrawable.setColor(fillColor);
        // Fill and border color are passed in separately, so the next and visited dots can differ
        // in both.
        shapeDrawable.setStroke(dotBorderWidth, borderColor);
        dot.setBackground(shapeDrawable);

        //文字内容
        TextView keyWordTextView = new TextView(this.getContext());
        keyWordTextView.setTextColor(style.getTextColor());
        // getDimension already returns pixels, so the value goes straight to the Paint;
        // TextView.setTextSize(float) would treat the same number as sp.
        keyWordTextView.getPaint().setTextSize(getResources().getDimension(R.dimen.text_size));
        keyWordTextView.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams txtParms = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 5 dp converted to pixels for the current screen, for example 10 px at density 2.0.
        txtParms.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics());
        txtParms.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        txtParms.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        /* 根据检测类型设置文字 */
        switch (livingType) {
            case 1:
            case 7:
                keyWordTextView.setText(getResources().getString(R.string.living_type_distance));
                break;
            case 2:
                keyWordTextView.setText(getResources().getString(R.string.living_type_blink));
                break;
            case 3:
            case 8:
                keyWordTextView.setText(getResources().getString(R.string.living_type_shake_head));
                break;
            case 4:
            case 9:
                keyWordTextView.setText(getResources().getString(R.string.living_type_nod));
                break;
            case 5:
                keyWordTextView.setText(getResources().getString(R.string.living_title_open_mouse));
                break;
            case 6:
                keyWordTextView.setText(getResources().getString(R.string.living_type_color));
                break;
            // Any other livingType, including 0 or a negative value, shows a fixed literal
            // placeholder instead of a resource string.
            default:
                keyWordTextView.setText("未定义");
                break;

        }
        keyWordTextView.setLayoutParams(txtParms);

        linearLayout.addView(dot);
        linearLayout.addView(keyWordTextView);

        return linearLayout;
    }

    /**
     * Animates only the visited layer up to scale 1 on both axes, with the animator's default
     * duration. endAction runs after the animation ends.
     */
    void animateIn(Runnable endAction) {
        stepView.animate().scaleX(1).scaleY(1).withEndAction(endAction);
    }
}
