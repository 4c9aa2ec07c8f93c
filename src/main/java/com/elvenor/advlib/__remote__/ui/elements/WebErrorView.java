/*
 * Builds a white, centred vertical column: a grey message line, then a reload button, then a
 * button that leads to other content. Neither button does anything until its listener is set
 * through the two setters, which hand the listener straight to that button.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The cover shown when the page fails: a reload button and a button to another ad.
 */
public class WebErrorView extends LinearLayout {
    /**
     * Kept as a field so the setters can attach listeners after construction.
     */
    private final Button mReload;
    private final Button mAd;

    public WebErrorView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        TextView text = new TextView(context);
        text.setText("网络不给力，页面加载失败");
        text.setTextColor(Color.GRAY);
        addView(text);
        mReload = new Button(context);
        mReload.setText("重新加载");
        addView(mReload);
        mAd = new Button(context);
        mAd.setText("看看其他精彩内容");
        addView(mAd);
    }

    public void setReloadClickListener(OnClickListener listener) {
        mReload.setOnClickListener(listener);
    }

    public void setAdClickListener(OnClickListener listener) {
        mAd.setOnClickListener(listener);
    }
}
