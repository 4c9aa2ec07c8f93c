/*
 * Redraws a grey bar with a yellow filled part and a percentage each time setProgress changes the
 * fraction.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The incite popup's download bar: a yellow pill filling a grey one, the percentage on it.
 */
public class InciteProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private float progress;

    public InciteProgress(Context context) {
        super(context);
    }

    /**
     * @param progress 0..1
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bar is inset by a twelfth of the width on each side, and a radius of half the height
        // gives it round ends.
        float inset = getWidth() / 12f;
        float radius = getHeight() / 2f;
        bar.set(inset, 0, getWidth() - inset, getHeight());
        paint.setColor(Color.parseColor("#EEEEEE"));
        canvas.drawRoundRect(bar, radius, radius, paint);
        // The same rect shrinks to the filled part: at width 240 the bar runs from 20 to 220, and
        // progress 0.25 puts its right edge at 70.
        bar.right = bar.left + (bar.width() * progress);
        paint.setColor(Color.parseColor("#FFE24A"));
        canvas.drawRoundRect(bar, radius, radius, paint);
        paint.setColor(Color.parseColor("#333333"));
        paint.setTextSize(getHeight() * 0.6f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The cast drops the fraction, so 0.999 shows "99%"; a baseline of (height - ascent -
        // descent) / 2 centres the text vertically.
        canvas.drawText((int) (progress * 100) + "%", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
