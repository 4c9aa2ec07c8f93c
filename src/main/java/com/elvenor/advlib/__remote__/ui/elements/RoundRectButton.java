/*
 * Builds a centred text button whose background is one GradientDrawable filled with a single
 * colour. Build is the only way to create it, because the constructor is private. The corner
 * radius is recomputed from the current height whenever the view is resized, so a radius share set
 * through Build takes effect at the first layout.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A text button on a filled round rectangle; its corner radius is a share of its height (0.5: a pill).
 */
public class RoundRectButton extends TextView {
    /**
     * Build.fillColor sets this drawable's colour directly.
     */
    private final GradientDrawable background = new GradientDrawable();
    /**
     * Share of the height used as the corner radius; for a 40 px tall button, 0.5 gives 20 px
     * corners.
     */
    private float radius;

    private RoundRectButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundDrawable(background);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        background.setCornerRadius(h * radius);
    }

    public static class Build {
        private final RoundRectButton button;

        public Build(Context context) {
            button = new RoundRectButton(context);
        }

        public Build textColor(int color) {
            button.setTextColor(color);
            return this;
        }

        public Build radius(float radius) {
            button.radius = radius;
            return this;
        }

        public Build textSize(float sp) {
            button.setTextSize(sp);
            return this;
        }

        public Build text(CharSequence text) {
            button.setText(text);
            return this;
        }

        public Build fillColor(int color) {
            button.background.setColor(color);
            return this;
        }

        public Build padding(int left, int top, int right, int bottom) {
            button.setPadding(left, top, right, bottom);
            return this;
        }

        public RoundRectButton build() {
            return button;
        }
    }
}
