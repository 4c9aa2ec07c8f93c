/*
 * Lays out a landing-page screen inside an activity: a 48 dp title bar, a 4 dp download bar hidden
 * until progress arrives, and an ExCh4omeLite web view taking the remaining height. The
 * constructor makes this view the web view's event listener, passes it the intent's extras and
 * "tbundle" bundle, then loads the intent's "url". Web view callbacks set the title, drive the
 * download bar or finish the activity.
 */
package com.elvenor.advlib.__remote__.ui.front;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.Ch4omeLite;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.ExCh4omeLite;
import com.elvenor.advlib.__remote__.ui.incite.ToastUtils;

/**
 * The landing-page screen of ADBrowser: a title bar over the web view, the download progress under it.
 * Reads "url", "tbundle" and the ad request's data (the other extras, e.g. "memberid") from the activity's intent.
 */
public class _imp_adbrowser extends LinearLayout implements Ch4omeLite.WebViewEventListener {
    private final Activity mActivity;
    private final TextView mTitle;
    private final ProgressBar mDownload;
    private final ExCh4omeLite mWeb;

    public _imp_adbrowser(Activity activity) {
        super(activity);
        mActivity = activity;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // The title height is reused below as the web view's top padding.
        int titleHeight = ICliUtils.PixelUtils.dp2px(activity, 48);
        mTitle = new TextView(activity);
        mTitle.setTextSize(17);
        mTitle.setTextColor(Color.parseColor("#212121"));
        mTitle.setBackgroundColor(Color.parseColor("#F5F5F5"));
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setSingleLine(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, titleHeight));
        mDownload = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        mDownload.setVisibility(GONE);
        addView(mDownload, new LayoutParams(LayoutParams.MATCH_PARENT, ICliUtils.PixelUtils.dp2px(activity, 4)));
        mWeb = new ExCh4omeLite(activity);
        // Zero height with weight 1 lets the web view fill whatever the title and download bar
        // leave.
        addView(mWeb, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        Intent intent = activity.getIntent();
        mWeb.setTopPadding(titleHeight);
        // Set before loadUrl so that events from the first load reach this view.
        mWeb.setWebViewEventListener(this);
        mWeb.PassAdRequestData(intent.getExtras());
        mWeb.PassSelf(this, intent.getBundleExtra("tbundle"));
        mWeb.loadUrl(intent.getStringExtra("url"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys return false so they pass on to default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // A false result means the web view did not consume the back press, so the activity
        // finishes; either way the press counts as handled.
        if (!mWeb.keyDownEventCallBack()) {
            mActivity.finish();
        }
        return true;
    }

    /** Ends the web view's reports when the screen goes. */
    public void release() {
        mWeb.force_stop();
    }

    @Override
    public void onCh4omeResizing(WebView view, int height, int width) {
        // Replaces the web view's layout params with a fixed height, dropping the weight it was
        // added with; the width argument is not used.
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    @Override
    public void onCh4omeRequestFinish(WebView view) {
        mActivity.finish();
    }

    @Override
    public void onDownloadFileFailed(WebView view, Bundle bundle) {
        mDownload.setVisibility(GONE);
        ToastUtils.showLong(mActivity, "安装包无法解析");
    }

    @Override
    public void onDownloadFileProgress(WebView view, Bundle bundle) {
        long total = bundle.getLong("filelength");
        mDownload.setVisibility(VISIBLE);
        // Percent done, guarded against a zero or missing length; 512000 of 2048000 bytes gives
        // 25.
        mDownload.setProgress(total > 0 ? (int) (bundle.getLong("downloadbyte") * 100 / total) : 0);
    }

    @Override
    public void onDownloadFileFinish(WebView view, Bundle bundle) {
        mDownload.setVisibility(GONE);
    }

    @Override
    public void onTitleAvailable(WebView view, String title, Bundle bundle) {
        mTitle.setText(title);
    }
}
