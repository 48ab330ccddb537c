/*
 * Draws a progress ring: a light gray full circle as the track, with a colored arc over it that
 * starts at the top and sweeps the share of progress to maximum. Both setters only store the value
 * and call invalidate(), so the ring is recomputed in the next onDraw.
 */
package com.dalvefen.companion.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to the maximum.
 */
public class CircularProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private long maximum = 100;
    private long progress = 0;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 4 dp turned into pixels by the screen density, so at density 2 it is 8 px
        // wide.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
    }

    public void setMaximum(long maximum) {
        this.maximum = maximum;
        invalidate();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its outline, so pulling the oval in by half the stroke keeps the
        // whole ring inside the padding.
        float inset = trackPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(bounds, trackPaint);
        // A maximum of zero or less draws no arc instead of dividing by zero, and the fraction is
        // clamped, so progress 25 of 100 sweeps 90 degrees and 150 of 100 draws a full ring.
        float fraction = maximum > 0 ? Math.min(1f, Math.max(0f, (float) progress / maximum)) : 0f;
        canvas.drawArc(bounds, -90, 360 * fraction, false, progressPaint);
    }
}
