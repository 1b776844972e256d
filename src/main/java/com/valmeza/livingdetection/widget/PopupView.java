/*
 * Shows a single permission-hint popup at the top centre of the anchor's window, tracked in a
 * static field. showPopup first closes any popup still showing, so only one is tracked at a time.
 * The dismiss listener clears the field and asks the anchor's parent to lay out again.
 */
package com.valmeza.livingdetection.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenletra.esfaceauth.R;

public class PopupView {
    private static PopupWindow activePopup = null;

    public static void showPopup(Context context, String title, String msg, View anchorView, int popupWidth) {
        dismissActive();
        // 填充布局
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_permission_hint, null);
        TextView tvTitle = popupView.findViewById(R.id.tv_title);
        TextView tvMsg = popupView.findViewById(R.id.tv_msg);
        tvTitle.setText(title);
        tvMsg.setText(msg);

        // 创建PopupWindow实例
        activePopup = new PopupWindow(
                popupView,
                popupWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true // 可获取焦点
        );
        // Focusable and outside-touchable together let a tap outside the popup or the back key
        // close it.
        activePopup.setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
        activePopup.setOutsideTouchable(true);
        activePopup.setFocusable(true);
        activePopup.setAnimationStyle(R.style.PopupAnimation); // 自定义动画
        // The gravity with zero offsets places it at the top of the window, centred horizontally;
        // the anchor only supplies the window it is shown in.
        activePopup.showAtLocation(anchorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

        // Runs however the popup closes, including through dismissActive, so activePopup is
        // cleared in every case.
        activePopup.setOnDismissListener(() -> {
            activePopup = null;
            // 关闭后让锚点的父布局重新布局
            if (anchorView != null && anchorView.getParent() instanceof ViewGroup) {
                ((ViewGroup) anchorView.getParent()).requestLayout();
            }
        });
    }

    /**
     * 关闭提示框
     */
    public static void dismissActive() {
        if (activePopup != null && activePopup.isShowing()) {
            // Drops focus from the content view before dismissing; the field itself is cleared by
            // the dismiss listener, not here.
            View contentView = activePopup.getContentView();
            if (contentView != null) {
                contentView.clearFocus();
                contentView.setFocusable(false);
                contentView.setFocusableInTouchMode(false);
            }
            activePopup.dismiss(); // 关闭弹窗
        }
    }

    /**
     * 预测量TextView高度
     */
    private static void measureTextViewHeight(TextView textView, int maxWidth) {
        // An exact width with an unspecified height makes the text wrap at maxWidth and report its
        // full wrapped height; a 300-pixel limit, for example, yields the height of all lines at
        // that width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthSpec, heightSpec);
        // 测量后的高度通过getMeasuredHeight()获取
    }
}
