/*
 * Draws a round progress ring: a full background circle with a gradient arc over it whose sweep
 * follows mProgress. The stroke width and colours are read from the shared LivingViewStyle when
 * the view is built. onSizeChanged then fits the oval and the gradient to the current size.
 * setProgress moves mProgress through a ValueAnimator whose updates call invalidate, so onDraw
 * repaints with each new value.
 */
package com.valmeza.livingdetection.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.LivingViewStyle;

/**
 * 检测进度圆环：底色圆环上绘制渐变色的进度弧，进度 0..100 对应 0..360 度，从正上方顺时针开始。
 * The ring follows the view's bounds, inset by half the stroke so the stroke is not clipped.
 */
public class CircularProgressView extends View {

    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final int mStaColor;
    private final int mEndColor;

    /** 当前绘制的进度（动画中的值），0..100 */
    private float mProgress;
    private ValueAnimator mAnimator;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The style values are copied into the paints and final fields here, so later changes to
        // the style do not reach a view that already exists.
        LivingViewStyle style = EsLivingDetectionManager.LivingViewStyleInstance();
        // The style gives the ring width in dp. Example: 5 dp at density 3 is 15 px.
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                style.getCircleBackWidth(), getResources().getDisplayMetrics());

        mBgPaint.setStyle(Paint.Style.STROKE);
        mBgPaint.setStrokeWidth(strokeWidth);
        mBgPaint.setColor(style.getProgressBgColor());

        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(strokeWidth);
        mStaColor = style.getProgressStaGradient();
        mEndColor = style.getProgressEndGradient();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The stroke is centred on the oval's edge, so the oval is inset by half the stroke; for
        // example, a 15 px stroke in a 300 px view gives an oval from 7.5 to 292.5.
        float inset = mBgPaint.getStrokeWidth() / 2;
        mOval.set(inset, inset, w - inset, h - inset);
        // SweepGradient starts at 3 o'clock; rotating it by -90 degrees makes the start colour
        // begin at the top, where the arc starts.
        SweepGradient gradient = new SweepGradient(w / 2f, h / 2f, mStaColor, mEndColor);
        Matrix matrix = new Matrix();
        matrix.setRotate(-90, w / 2f, h / 2f);
        gradient.setLocalMatrix(matrix);
        // The shader is rebuilt on every size change so the gradient stays centred on the view.
        mProgressPaint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: mProgress 25 sweeps 90 degrees, from the top (-90) round to 3 o'clock (0).
        super.onDraw(canvas);
        // 底色圆环
        canvas.drawArc(mOval, 0, 360, false, mBgPaint);
        // 进度弧，-90 度即正上方
        canvas.drawArc(mOval, -90, mProgress * 360 / 100f, false, mProgressPaint);
    }

    /**
     * Animates from the value shown now to progress (clamped to 0..100) over durationMs. A running
     * animation is cancelled and the new one starts from where it stopped. Call on the main thread.
     */
    public void setProgress(int progress, int durationMs) {
        // For example, 150 becomes 100 and -5 becomes 0.
        int target = Math.max(0, Math.min(100, progress));
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // The animation starts from mProgress rather than the last target, so the arc does not
        // jump when an earlier animation is cut short.
        mAnimator = ValueAnimator.ofFloat(mProgress, target);
        // A negative duration is turned into 0, because ValueAnimator.setDuration throws on
        // negative values.
        mAnimator.setDuration(Math.max(0, durationMs));
        mAnimator.addUpdateListener(animation -> {
            // Each frame stores the value and then invalidates, so the next onDraw reads the
            // latest value.
            mProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }
}
