/*
 * Sets its own fixed size and paints itself in onDraw with one reused Paint.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.elvenor.advlib.__remote__.core.ICliUtils;

/**
 * The incite popup's close button: a grey cross in a light circle.
 */
public class InciteDialogCloseView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InciteDialogCloseView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is 20 dp whatever the parent allows, e.g. 60 px at density 3.
        int size = ICliUtils.PixelUtils.dp2px(getContext(), 20);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the width is read, so the drawing relies on the square size set in onMeasure.
        float half = getWidth() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#EEEEEE"));
        canvas.drawCircle(half, half, half, paint);
        paint.setColor(Color.GRAY);
        // The stroke is a sixth of the radius and each arm 0.4 of it: at 60 px the radius is 30,
        // the stroke 5 px and the cross spans 24 px.
        paint.setStrokeWidth(half / 6f);
        float arm = half * 0.4f;
        canvas.drawLine(half - arm, half - arm, half + arm, half + arm, paint);
        canvas.drawLine(half - arm, half + arm, half + arm, half - arm, paint);
    }
}
