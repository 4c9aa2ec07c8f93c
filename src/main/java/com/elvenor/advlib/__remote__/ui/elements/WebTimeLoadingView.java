package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A white cover that counts the seconds down while the page loads; when the count ends (and the cover is still
 * shown) its listener's onTimeout is called.
 */
public class WebTimeLoadingView extends LinearLayout {
    private static final int SECONDS = 5;
    private final TextView mCount;
    private LoadTimeoutListener mListener;
    private int mLeft;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (getVisibility() != VISIBLE) {
                return;
            }
            if (mLeft == 0) {
                if (mListener != null) {
                    mListener.onTimeout();
                }
                return;
            }
            mCount.setText("正在加载 " + mLeft + "s");
            mLeft--;
            postDelayed(this, 1000);
        }
    };

    public WebTimeLoadingView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        addView(new ProgressBar(context));
        mCount = new TextView(context);
        mCount.setTextColor(Color.GRAY);
        addView(mCount);
    }

    public void setTimeoutListener(LoadTimeoutListener listener) {
        mListener = listener;
    }

    public void startCountDown() {
        removeCallbacks(mTick);
        mLeft = SECONDS;
        mTick.run();
    }

    public void reStart() {
        setVisibility(VISIBLE);
        startCountDown();
    }

    public interface LoadTimeoutListener {
        void onTimeout();
    }
}
