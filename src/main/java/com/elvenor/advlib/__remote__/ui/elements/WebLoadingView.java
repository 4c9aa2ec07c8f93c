package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A white cover with a spinner over the page until it shows.
 */
public class WebLoadingView extends LinearLayout {
    /** The line under the spinner. */
    protected final TextView mText;

    public WebLoadingView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        addView(new ProgressBar(context));
        mText = new TextView(context);
        mText.setText("正在加载...");
        mText.setTextColor(Color.GRAY);
        addView(mText);
    }
}
