package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * A TextView whose text is outlined by a stroke of its own colour.
 */
public class StrokeTextView extends TextView {
    private final int mStrokeColor;
    private final int mStrokeWidth;

    public StrokeTextView(Context context, int strokeColor, int strokeWidth) {
        super(context);
        mStrokeColor = strokeColor;
        mStrokeWidth = strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getLayout() != null) {
            // the outline first, with the layout's own paint, then the text over it
            TextPaint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mStrokeWidth);
            paint.setColor(mStrokeColor);
            canvas.save();
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            getLayout().draw(canvas);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
        }
        super.onDraw(canvas);
    }
}
