/*
 * Draws a grey full ring and, over it, a coloured arc whose sweep grows with progress between min
 * and max, starting at the top (-90 degrees). onMeasure forces the view square, and onDraw
 * recomputes the ring's bounds from the current size and stroke width on every pass. Both paints
 * are built once in init; setStrokeWidth updates the field and both paints together. setProgress
 * clamps the value and redraws, and setProgressWithAnimation drives that setter through a property
 * animator.
 */
package com.melnolia.powerbooster.Misc;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * A ring with a progress arc drawn clockwise from the top; progress runs from 0 to 100.
 */
public class CircleProgressBarSimple extends View {
    private float strokeWidth = 4;
    private float progress = 0;
    private int min = 0;
    private int max = 100;
    private int startAngle = -90;
    private int color = Color.parseColor("#1fcc80");
    private int backgroundColor = Color.parseColor("#d9d9d9");
    private RectF rectF;
    private Paint backgroundPaint;
    private Paint foregroundPaint;

    public CircleProgressBarSimple(Context context) {
        super(context);
        init();
    }

    public CircleProgressBarSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        rectF = new RectF();

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setColor(color);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(strokeWidth);
        foregroundPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // The smaller side wins, so a 300 by 200 space measures as 200 by 200.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring sits inside the view, half a stroke in from the shorter side.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + strokeWidth / 2;
        float top = (getHeight() - size) / 2 + strokeWidth / 2;
        // The half-stroke inset keeps the stroke inside the view: with a 200 px view and a 4 px
        // stroke, the oval runs from 2 to 198.
        rectF.set(left, top, left + size - strokeWidth, top + size - strokeWidth);

        canvas.drawOval(rectF, backgroundPaint);
        // Sweep grows with progress, e.g. 25 gives 360 * 25 / 100 = 90 degrees, a quarter ring
        // from the top to the right.
        float angle = 360 * (progress - min) / (max - min);
        canvas.drawArc(rectF, startAngle, angle, false, foregroundPaint);
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Public because the animator in setProgressWithAnimation calls it by the name "progress".
     * Values outside 0-100 are clamped.
     */
    public void setProgress(float progress) {
        if (progress < min) {
            progress = min;
        } else if (progress > max) {
            progress = max;
        }
        this.progress = progress;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        // The field must follow the paints because onDraw uses it for the inset.
        strokeWidth = width;
        backgroundPaint.setStrokeWidth(width);
        foregroundPaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * Animates from the current progress to the given value over 1.5 s.
     */
    public void setProgressWithAnimation(float value) {
        // With only an end value given, the animator starts from the current getProgress value;
        // every frame calls setProgress, which clamps and invalidates.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "progress", value);
        objectAnimator.setDuration(1500);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.start();
    }
}
