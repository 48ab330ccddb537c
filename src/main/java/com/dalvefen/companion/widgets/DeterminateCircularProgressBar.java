/*
 * Draws the same kind of ring as a track in light gray and an arc in the app's green, but takes
 * progress as a fraction. The fraction is clamped when it is set, and then drawn as it stands.
 */
package com.dalvefen.companion.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalvefen.companion.R;

/**
 * A ring that fills clockwise from the top with the progress, a fraction from 0 to 1 (an install's
 * INSTALL_PROGRESS value).
 */
public class DeterminateCircularProgressBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;

    public DeterminateCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 3 * getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(stroke);
        track.setColor(0xFFDDDDDD);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(stroke);
        arc.setColor(ContextCompat.getColor(context, R.color.dalvefen_green));
    }

    public void setProgress(float progress) {
        // Clamping here means onDraw needs no check, so 1.3 draws a full ring and -0.2 draws none.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = arc.getStrokeWidth() / 2;
        // Padding is ignored: the oval spans the whole view, pulled in by half the stroke so that
        // the stroke is not clipped.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, track);
        canvas.drawArc(bounds, -90, 360 * progress, false, arc);
    }
}
