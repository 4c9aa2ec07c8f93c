package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;

/**
 * The loading cover that counts the seconds down while the page loads; when the count ends (and the cover is still
 * shown) its listener's onTimeout is called.
 */
public class WebTimeLoadingView extends WebLoadingView {
    private static final int SECONDS = 5;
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
            mText.setText("正在加载 " + mLeft + "s");
            mLeft--;
            postDelayed(this, 1000);
        }
    };

    public WebTimeLoadingView(Context context) {
        super(context);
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
