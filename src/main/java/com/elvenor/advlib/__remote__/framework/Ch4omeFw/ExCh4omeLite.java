/*
 * Adds optional overlays and behaviours to the base web view, each switched on by an experiment
 * code. dataReady splits the bundle's comma-separated exp_feature into mExperiments, and each
 * show/start helper then checks for its own code and either adds a full-size overlay child or
 * changes settings. The web view client and chrome client installed at init hide or update those
 * overlays as the page commits, finishes, fails or progresses, and the countdown's timeout reveals
 * the error panel. For one exp_style value, page finish also schedules delayed GETs of activation
 * URLs, and each response code selects which toast to show.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.framework.ImageLoader;
import com.elvenor.advlib.__remote__.ui.elements.ExTextView;
import com.elvenor.advlib.__remote__.ui.elements.LoadingProgress;
import com.elvenor.advlib.__remote__.ui.elements.WebErrorView;
import com.elvenor.advlib.__remote__.ui.elements.WebLoadingView;
import com.elvenor.advlib.__remote__.ui.elements.WebTimeLoadingView;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.elvenor.advlib.__remote__.ui.incite.ResponseBody;
import com.elvenor.advlib.__remote__.ui.incite.ToastUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the countdown's timeout listener so showLoadingTime can register this view and
 * onTimeout can reveal the error panel.
 */
public class ExCh4omeLite extends Ch4omeLite implements WebTimeLoadingView.LoadTimeoutListener {

    /**
     * Each overlay stays null unless its experiment code was present in dataReady, and every later
     * use null-checks it, so the clients work with any subset of overlays enabled.
     */
    private WebErrorView mErrorView;
    private WebLoadingView mLoadingView;
    private WebTimeLoadingView mTimeLoadingView;
    private LoadingProgress mLoadingProgress;
    /**
     * Amount text inside mToastView; its placeholder is replaced with the bundle's coin value
     * before each success toast.
     */
    private ExTextView mCoin;
    /**
     * Built once here and reused as the custom view of every success toast.
     */
    private RelativeLayout mToastView;

    /**
     * Both shorter constructors chain to the three-argument one, using the platform web view style
     * as the default.
     */
    public ExCh4omeLite(Context context) {
        this(context, null);
    }

    public ExCh4omeLite(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public ExCh4omeLite(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Builds the toast layout up front: title on top, amount text below it, and an image below
        // the title, all on a translucent rounded background.
        mToastView = new RelativeLayout(getContext());
        int hPadding = ICliUtils.PixelUtils.dp2px(getContext(), 20);
        mToastView.setPadding(hPadding, 0, hPadding, 0);
        ExTextView mTitle = new ExTextView(getContext());
        mTitle.setText("领取成功");
        mTitle.setTextColor(Color.WHITE);
        mTitle.setBackgroundColor(Color.TRANSPARENT);
        mTitle.setTextSize(15);
        // The id gives the amount text and the image an anchor for their BELOW rules; without
        // setId those rules would have nothing to refer to.
        int mTitleViewId = 8001;
        mTitle.setId(mTitleViewId);
        RelativeLayout.LayoutParams mTitleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mTitleParams.topMargin = ICliUtils.PixelUtils.dp2px(getContext(), 10);
        mToastView.addView(mTitle, mTitleParams);
        mCoin = new ExTextView(getContext());
        mCoin.setTextColor(Color.parseColor("#FFFFDA13"));
        mCoin.setTextSize(40);
        mCoin.setBackgroundColor(Color.TRANSPARENT);
        mCoin.getPaint().setFakeBoldText(true);
        // Placeholder only; onPageFinished's success path overwrites it with a spanned "+coin"
        // string.
        mCoin.setText("+30");
        RelativeLayout.LayoutParams mCoinParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mCoinParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mCoinParams.addRule(RelativeLayout.BELOW, mTitleViewId);
        mToastView.addView(mCoin, mCoinParams);
        int width = ICliUtils.PixelUtils.dp2px(getContext(), 102);
        int height = ICliUtils.PixelUtils.dp2px(getContext(), 110);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        ImageView coin = new ImageView(getContext());
        coin.setBackgroundColor(Color.TRANSPARENT);
        params.addRule(RelativeLayout.BELOW, mTitleViewId);
        params.topMargin = ICliUtils.PixelUtils.dp2px(getContext(), 20);
        mToastView.addView(coin, params);
        ImageLoader.get().load("http://cdn.example/nsdk/res/imgstatic/solarcoin.png", coin);
        float radius = ICliUtils.PixelUtils.dp2px(getContext(), 10);
        // The eight values are the x and y radii for the four corners, so every corner is rounded
        // by the same 10dp.
        float[] round = new float[]{
                radius, radius,
                radius, radius,
                radius, radius,
                radius, radius
        };
        // Null inset and null inner radii give a solid rounded rectangle with no hole.
        Shape shape = new RoundRectShape(round, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
        // ARGB value with alpha 0x80, so the black fill is about half transparent.
        shapeDrawable.getPaint().setColor(Color.parseColor("#80000000"));
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        mToastView.setBackgroundDrawable(shapeDrawable);
    }

    @Override
    protected void onCh4omeLiteInit() {
        // Replaces the base clients with the subclasses below, so overlay hiding, progress updates
        // and the reward timer run on page events.
        super.onCh4omeLiteInit();
        setWebChromeClient(new ExADChromeClient());
        setWebViewClient(new ExADWebViewClient());
    }

    @Override
    protected void dataReady() {
        // Experiments are parsed before the helpers run because each helper decides only from
        // mExperiments.
        super.dataReady();
        // exp_feature：逗号分隔的实验编号
        if (databundle != null) {
            String exp_feature = databundle.getString("exp_feature");
            if (!TextUtils.isEmpty(exp_feature)) {
                // Example: "101,104" gives ["101","104"]; items are matched exactly as split, with
                // no trimming.
                String[] expArr = exp_feature.split(",");
                // If databundle is null or exp_feature is missing or empty, mExperiments stays
                // null and every helper below does nothing.
                mExperiments = Arrays.asList(expArr);
            }
        }
        // The addView order sets stacking: later overlays (the countdown, then the error panel)
        // are drawn over earlier ones.
        showLoadingProgress();
        showLoadingFrame();
        showLoadingTime();
        showErrorView();
        startImageLazyLoad();
        bannerTitleAsCh4omeTitle();
    }

    private void bannerTitleAsCh4omeTitle() {
        //使用数据中的标题作为页面标题，禁止网页修改标题
        if (mExperiments != null && mExperiments.contains("106")) {
            setAllowWebPageChangeTitle(false);
            // databundle is not null-checked here, but mExperiments can only be non-null if
            // databundle was non-null in dataReady. A missing title gives an empty string.
            String adTitle = databundle.getString("title", "");
            pageTitle = adTitle;
            setGrantContentTitle(pageTitle);
        }
    }

    /**
     * Code 105 blocks network images; onPageFinished turns them back on, so images load only after
     * the page finishes.
     */
    private void startImageLazyLoad() {
        if (mExperiments != null && mExperiments.contains("105")) {
            getSettings().setBlockNetworkImage(true);
        }
    }

    private void showErrorView() {
        // Code 104 adds a full-size error panel that stays GONE until onTimeout or showErrorPage
        // reveals it.
        if (mExperiments != null && mExperiments.contains("104")) {
            AbsoluteLayout.LayoutParams errorParams = new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
            mErrorView = new WebErrorView(getContext());
            mErrorView.setVisibility(GONE);
            // Reload button: show the spinner, restart the countdown, hide the panel, report the
            // reload, then load current_url again.
            mErrorView.setReloadClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(VISIBLE);
                    }
                    if (mTimeLoadingView != null) {
                        mTimeLoadingView.reStart();
                    }
                    if (mErrorView != null) {
                        mErrorView.setVisibility(GONE);
                    }
                    Ch4omeLiteAsyncReport(
                            current_url,
                            REPORT_LANDPAGE_RELOAD,
                            "NONE"
                    );
                    loadUrl(current_url);
                }
            });
            // Second button: resets the overlays the same way, but it reports a click and loads
            // ERROR_AD_PAGE instead of retrying the failed URL.
            mErrorView.setAdClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mErrorView != null) {
                        mErrorView.setVisibility(GONE);
                    }
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(VISIBLE);
                    }
                    if (mTimeLoadingView != null) {
                        mTimeLoadingView.reStart();
                    }
                    Ch4omeLiteAsyncReport(
                            current_url,
                            REPORT_USER_CLICK_MAKEUP_AD,
                            "NONE"
                    );
                    loadUrl(ERROR_AD_PAGE);
                }
            });
            // Added last among the overlays, so it covers the spinner and the countdown when
            // shown.
            addView(mErrorView, errorParams);
        }
    }

    private void showLoadingTime() {
        // Code 102 adds a full-size countdown that starts at once; this view receives its timeout.
        if (mExperiments != null && mExperiments.contains("102")) {
            AbsoluteLayout.LayoutParams mTimeLoadingParams = new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
            mTimeLoadingView = new WebTimeLoadingView(getContext());
            addView(mTimeLoadingView, mTimeLoadingParams);
            mTimeLoadingView.setTimeoutListener(this);
            mTimeLoadingView.startCountDown();
        }
    }

    private void showLoadingFrame() {
        boolean isShow = false;
        // Uses code 103 on API 23 and above and code 108 on API 22 and below, so one device can
        // match at most one of them.
        if (mExperiments != null && mExperiments.contains("103") && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            isShow = true;
        } else if (mExperiments != null && mExperiments.contains("108") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            isShow = true;
        }
        if (isShow) {
            AbsoluteLayout.LayoutParams mSpinnerParams = new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
            mLoadingView = new WebLoadingView(getContext());
            addView(mLoadingView, mSpinnerParams);
        }
    }

    private void showLoadingProgress() {
        boolean isShow = false;
        // Same API split as the loading frame: code 101 on API 23 and above, code 107 on API 22
        // and below.
        if (mExperiments != null && mExperiments.contains("101") && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            isShow = true;
        } else if (mExperiments != null && mExperiments.contains("107") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            isShow = true;
        }
        if (isShow) {
            mLoadingProgress = new LoadingProgress(getContext());
            int size = ICliUtils.PixelUtils.dp2px(getContext(), 60);
            DisplayMetrics outMetrics = getResources().getDisplayMetrics();
            int screenWidth = outMetrics.widthPixels;
            int screenHeight = outMetrics.heightPixels;
            // Centres the bar horizontally with its bottom edge at mid-screen. Example: a
            // 1080x1920 screen with size 180px gives x = (1080-180)/2 = 450 and y = 960-180 = 780.
            AbsoluteLayout.LayoutParams mProgressParams = new AbsoluteLayout.LayoutParams(
                    size, size, (screenWidth - size) / 2, screenHeight / 2 - size);
            addView(mLoadingProgress, mProgressParams);
        }
    }

    /**
     * Called by the countdown when it expires; if code 104 did not create the error panel, nothing
     * happens.
     */
    @Override
    public void onTimeout() {
        if (mErrorView != null) {
            mErrorView.setVisibility(VISIBLE);
        }
    }

    /**
     * Null until dataReady parses a non-empty exp_feature; null means no experiment is on.
     */
    private List<String> mExperiments;

    /**
     * Hides overlays when content is drawn or loading finishes, shows the error panel on failure,
     * and schedules the reward requests.
     */
    class ExADWebViewClient extends ADWebViewClient {
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Once the first frame is committed, the spinner and countdown are hidden before the
            // base handling runs.
            if (mLoadingView != null) {
                mLoadingView.setVisibility(GONE);
            }
            if (mTimeLoadingView != null) {
                mTimeLoadingView.setVisibility(GONE);
            }
            super.onPageCommitVisible(view, url);
        }

        @Override
        protected void showErrorPage() {
            // Only when the error panel exists is the failing page replaced with blankpage; this
            // override does not call the base error handling.
            if (mErrorView != null) {
                mErrorView.setVisibility(VISIBLE);
                loadData(blankpage, "text/html", null);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageCommitVisible is only delivered from API 23, so page finish hides the spinner
            // as well.
            if (mLoadingView != null && mLoadingView.getVisibility() == VISIBLE) {
                mLoadingView.setVisibility(GONE);
            }
            //关闭图片懒加载
            view.getSettings().setBlockNetworkImage(false);
            // Runs only for this exp_style value. A non-null addCoinTimer means a later finish,
            // such as a reload, does not schedule the requests again.
            if (databundle != null && databundle.getInt("exp_style", 0) == 510127 && addCoinTimer == null) {
                addCoinTimer = new Timer();
                // After 3000 ms on the timer thread, every URL under key 0 of activation_url gets
                // a GET; a missing map, key or array means no request.
                addCoinTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        @SuppressWarnings("unchecked")
                        Map<Integer, String[]> activation_url = (Map<Integer, String[]>) databundle
                                .getSerializable("activation_url");
                        // The Bundle is captured here, but its coin value is read later on the UI
                        // thread inside the posted runnable.
                        final Bundle incite = databundle.getBundle("incite");
                        if (activation_url != null && activation_url.containsKey(0)) {
                            String[] urls = activation_url.get(0);
                            if (urls != null) {
                                for (String url : urls) {
                                    HttpLite.get().doGet(url, null, new HttpLite.HttpCallback<ResponseBody>() {

                                        @Override
                                        public void onSuccess(final ResponseBody responseBody) {
                                            if (responseBody != null) {
                                                final int code = responseBody.getCode();
                                                // Toasts and view changes must run on the UI thread,
                                                // so the handling of each response is posted to this
                                                // view.
                                                ExCh4omeLite.this.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        int coin = 0;
                                                        if (incite != null) {
                                                            // coin stays 0 when incite is absent, and
                                                            // Bundle.getInt also returns 0 when the key is
                                                            // missing.
                                                            coin = incite.getInt("coin");
                                                        }
                                                        // Code 1 shows the custom toast, code 2 shows the
                                                        // repeat-claim text, and any other code shows
                                                        // nothing. Each URL answering 1 shows its own toast.
                                                        if (code == 1) {
                                                            Toast toast = new Toast(ExCh4omeLite.this.getContext());
                                                            String str = "+" + coin;
                                                            SpannableString spannableString = new SpannableString(str);
                                                            // Only the first character, the plus sign, is set to
                                                            // 30dp; the digits keep the 40sp size from the
                                                            // constructor. For example, coin 30 gives "+30" with
                                                            // a 30dp "+".
                                                            spannableString.setSpan(new AbsoluteSizeSpan(
                                                                            ICliUtils.PixelUtils.dp2px(ExCh4omeLite.this.getContext(), 30)), 0, 1,
                                                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                            mCoin.setText(spannableString);
                                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                                            // The same mToastView instance is reused for every
                                                            // success toast.
                                                            toast.setView(mToastView);
                                                            toast.show();
                                                        } else if (code == 2) {
                                                            ToastUtils.showLong(ExCh4omeLite.this.getContext(), "不能重复领取金币");
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onFail() {
                                            // Failures go to the callback's default handling; no
                                            // toast is shown.
                                            super.onFail();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }, 3000);
            }
            // Base finish handling runs after the image unblock and the reward scheduling.
            super.onPageFinished(view, url);
        }
    }

    /**
     * Passes load progress to the progress bar that code 101 or 107 created, then to the base
     * client.
     */
    class ExADChromeClient extends ADWebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mLoadingProgress != null) {
                mLoadingProgress.setProgress(newProgress);
                // At 100 the bar is hidden after 200 ms, so the full bar is briefly visible;
                // reaching 100 again only posts another hide.
                if (newProgress == 100) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mLoadingProgress != null) {
                                mLoadingProgress.setVisibility(GONE);
                            }
                        }
                    }, 200);
                }
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
