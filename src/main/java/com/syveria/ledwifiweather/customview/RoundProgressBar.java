/*
 * Draws a fixed-colour ring centred in the largest square that fits the view, with a progress arc
 * over it whose sweep follows the value given to setProgress; each call redraws.
 */
package com.syveria.ledwifiweather.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress goes from 0 to 100.
 */
public class RoundProgressBar extends View {

    private static final int MAX = 100;
    private static final int RING_COLOR = 0xFFDDDDDD;
    private static final int PROGRESS_COLOR = 0xFF00A2FF;
    private static final float RING_WIDTH_DP = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is converted from dp to pixels, for example 6 dp at density 2 gives 12
        // px.
        paint.setStrokeWidth(RING_WIDTH_DP * getResources().getDisplayMetrics().density);
    }

    /**
     * @param progress 0..100
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke straddles its path, so the oval is inset by half the stroke to keep the whole
        // ring inside the view.
        float inset = paint.getStrokeWidth() / 2;
        // The shorter side keeps the ring circular: a 200x100 view gives a 100 px square starting
        // at left 50.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        ringBounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        paint.setColor(RING_COLOR);
        canvas.drawOval(ringBounds, paint);
        paint.setColor(PROGRESS_COLOR);
        // Starting at -90 degrees puts the start of the arc at the top; progress 25 sweeps 90
        // degrees clockwise.
        canvas.drawArc(ringBounds, -90, 360f * progress / MAX, false, paint);
    }
}
