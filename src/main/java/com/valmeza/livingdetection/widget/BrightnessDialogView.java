/*
 * Shows one modal brightness-warning dialog at a time, kept in a static field so that show and
 * dismiss act on the same instance. show inflates the layout, sizes the window and writes the
 * remaining count. It wires both buttons to report a yes or no answer through Callback and then
 * close the dialog. Once the dialog is on screen, an animation stretches a thumb bar across its
 * track.
 */
package com.valmeza.livingdetection.widget;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmeza.livingdetection.util.MyLog;
import com.zenletra.esfaceauth.R;

/**
 * 屏幕亮度太暗提示弹框
 */
public class BrightnessDialogView {
    /**
     * Non-null only between show and dismiss; dismiss clears it so the next show builds a fresh
     * dialog.
     */
    private static Dialog brightnessDialog;
    public static void show(Context context, int count, Callback callback) {
        // A second call while the dialog is up returns here, so its count and callback are ignored
        // and the first callback stays in charge.
        if (brightnessDialog != null && brightnessDialog.isShowing()) {
            MyLog.debug("亮度提示：已显示则不重复弹");
            return;
        }
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_brightness, null);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        TextView tvRemainingCount = dialogView.findViewById(R.id.es_living_detection_brightness_count);
        View thumb = dialogView.findViewById(R.id.es_living_detection_brightness_animation_thumb);
        View track = dialogView.findViewById(R.id.es_living_detection_brightness_animation_track);
        ImageView icon1 = dialogView.findViewById(R.id.icon1);
        ImageView icon2 = dialogView.findViewById(R.id.icon2);
        ImageView thumb_image = dialogView.findViewById(R.id.thumb_image);
        brightnessDialog = new Dialog(context, R.style.CustomDialogStyle);
        brightnessDialog.setContentView(dialogView);
        // The back key and outside taps cannot close it, so one of the two buttons is the only way
        // to get a result.
        brightnessDialog.setCancelable(false);
        // 获取对话框窗口并设置位置与大小
        Window window = brightnessDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER); // 设置窗体的位置在最中央
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 设置dialog的背景透明
            WindowManager.LayoutParams params = window.getAttributes();
            // For example, a 1080-pixel-wide screen gives a window 864 pixels wide.
            params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8); // 设置窗体宽度为屏宽的80%
            params.height = WindowManager.LayoutParams.WRAP_CONTENT; // 窗体高度，包裹内容
            window.setAttributes(params);
            window.setGravity(Gravity.CENTER);
        }
        // Started on show rather than here because the views have no size until the dialog window
        // is laid out.
        brightnessDialog.setOnShowListener(d -> startStretchThumbAnimation(thumb, track, thumb_image));
        tvRemainingCount.setText("剩余认证次数 " + count);
        // The callback runs before dismiss, so it still sees the dialog as showing; a null
        // callback just closes it.
        btnConfirm.setOnClickListener(v -> {
            if (callback != null) callback.onResult(true);
            dismiss();
        });
        btnCancel.setOnClickListener(v -> {
            if (callback != null) callback.onResult(false);
            dismiss();
        });
        brightnessDialog.show();
    }
    private static void startStretchThumbAnimation(View thumb, View track, ImageView thumbImage) {
        // 等待布局完成后再读取轨道与滑块的宽度
        track.post(() -> {
            // The nested posts queue the work behind the pending layout pass of both views, so
            // getWidth returns measured sizes instead of zero.
            thumb.post(() -> {
                int maxWidth = track.getWidth();
                int minWidth = thumb.getWidth();
                ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                animator.setDuration(1000); // 动画总时长
                animator.addUpdateListener(animation -> {
                    float fraction = (float) animation.getAnimatedValue(); // 0~1
                    // 线性变长：宽度从初始到最大
                    int currentWidth = minWidth + (int)((maxWidth - minWidth) * fraction);
                    ViewGroup.LayoutParams layoutParams = thumb.getLayoutParams();
                    layoutParams.width = currentWidth;
                    thumb.requestLayout();
                    thumb.setX(track.getX());
                    // Centres the image on the thumb's right edge: at width 350 with a 40-pixel
                    // image, it sits at track x + 330.
                    thumbImage.setX(thumb.getX() + currentWidth - (thumbImage.getWidth()/2F));
                });
                animator.start();
            });
        });
    }
    /**
     * Does nothing when no dialog is showing, so calling it a second time after a button press has
     * no further effect.
     */
    public static void dismiss() {
        if (brightnessDialog != null && brightnessDialog.isShowing()) {
            brightnessDialog.dismiss();
            brightnessDialog = null;
        }
    }
    /**
     * Receives true from the confirm button and false from the cancel button.
     */
    public interface Callback { void onResult(boolean confirmed); }
}
