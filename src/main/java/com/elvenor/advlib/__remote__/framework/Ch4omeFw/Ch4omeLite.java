/*
 * Loads ad landing pages in a WebView, hands non-HTTP URLs to other apps through intents, and
 * reports page, download, deep-link and stay-time events. Each report is built as a Bundle by
 * Ch4omeLiteAsyncReport and put on a queue. A background thread started in onCh4omeLiteInit drains
 * that queue through reportEvent, which flattens each bundle into a sorted key/value map for
 * ICliUtils.SingleReport, and force_stop ends the thread with a "dead" marker bundle. The inner
 * WebView clients, the download listener and the JavaScript bridge all read and write the shared
 * fields current_url, page_url, PAGE_LOAD_FINISH and PAGE_LOAD_NORMAL_FLAG. Hosts pass the
 * tracking bundle through PassSelf and set a WebViewEventListener before loading.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elvenor.advlib.__remote__.__bootstrap__.Stabber;
import com.elvenor.advlib.__remote__.core.ICliFactory;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.framework.DownloadMan;
import com.elvenor.advlib.__remote__.ui.elements.InciteDialog;
import com.elvenor.advlib.__remote__.ui.front._imp_adbrowser;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.elvenor.advlib.__remote__.ui.incite.ResponseBody;
import com.elvenor.advlib.ui.front.ADBrowser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class Ch4omeLite extends WebView {
    public final static String ERROR_AD_PAGE = "http://cfg.adserve.example/reqhd?adslotid=7946320";
    /**
     * Report action names. Each goes into a report bundle as webview_action, which reportEvent
     * sends as op1, or as user_action, sent as op2. REPORT_LANDPAGE_ERR is a prefix:
     * onReceivedHttpError appends the status code, so a 404 becomes "REPORT_LANDPAGE_404".
     */
    public static final String REPORT_USER_UNCARE_CLICK = "REPORT_USER_UNCARE_CLICK";
    public static final String REPORT_LANDPAGE_BEGIN = "REPORT_LANDPAGE_BEGIN";
    public static final String REPORT_LANDPAGE_ERR = "REPORT_LANDPAGE_";
    public static final String REPORT_LANDPAGE_EXIT = "REPORT_LANDPAGE_EXIT";
    public static final String REPORT_LANDPAGE_RELOAD = "REPORT_LANDPAGE_RELOAD";
    public static final String REPORT_LANDPAGE_REDIRECT = "REPORT_LANDPAGE_REDIRECT";
    public static final String REPORT_LANDPAGE_OK = "REPORT_LANDPAGE_OK";
    public static final String REPORT_LANDPAGE_BADURL = "REPORT_LANDPAGE_BADURL";
    public static final String REPORT_VLP_ENTER_SEEK = "REPORT_VLP_ENTER_SEEK";
    public static final String REPORT_VLP_EXIT_SEEK = "REPORT_VLP_EXIT_SEEK";
    public static final String REPORT_TRACEJS_WILL_LOAD = "REPORT_TRACEJS_WILL_LOAD";
    public static final String REPORT_TRACEJS_PREPARE = "REPORT_TRACEJS_PREPARE";
    public static final String REPORT_TRACEJS_LOAD_FAIL = "REPORT_TRACEJS_LOAD_FAIL";
    public static final String REPORT_USER_STAYINWX = "REPORT_USER_STAYINWX";
    public static final String REPORT_USER_STAYINWX_MEANTIME = "REPORT_USER_STAYINWX_MEANTIME";
    public static final String REPORT_USER_STAYINWX_SHORT = "REPORT_USER_STAYINWX_SHORT";
    public static final String REPORT_USER_STAYINWX_LONG = "REPORT_USER_STAYINWX_LONG";
    public static final String REPORT_ICON_STAYINWX = "REPORT_ICON_STAYINWX";
    public static final String REPORT_ICON_STAYINWX_MEANTIME = "REPORT_ICON_STAYINWX_MEANTIME";
    public static final String REPORT_ICON_STAYINWX_SHORT = "REPORT_ICON_STAYINWX_SHORT";
    public static final String REPORT_ICON_STAYINWX_LONG = "REPORT_ICON_STAYINWX_LONG";
    public static final String REPORT_USER_CHOOSE_RIGHT = "REPORT_USER_CHOOSE_RIGHT";
    public static final String REPORT_USER_CLICK_MAKEUP_AD = "REPORT_USER_CLICK_MAKEUP_AD";
    public static final String REPORT_USER_ADD_COIN = "REPORT_USER_ADD_COIN";
    public static final String REPORT_USER_ADD_COIN_REPEAT = "REPORT_USER_ADD_COIN_REPEAT";
    public final static int MSG_STAYIN_WX_MEANTIME = 1;
    public final static int MSG_STAYIN_WX_SHORT = 5000;
    public final static int MSG_STAYIN_WX = 10000;
    public final static int MSG_STAYIN_WX_LONG = 15000;

    /**
     * 着陆页初始化会有空白页或模板页存在，前端没办法重复获取title，提供一个空白，等标题改变后再进行通知
     */
    public static final String blankpage = "<title> </title>";
    /**
     * Scheme-relative, so the injected script takes the scheme of the page it is added to.
     */
    private final static String trace_js = "//cdn.adtrace.example/trace/trace.js?auto=1";
    /**
     * A javascript: URL that defines appendScript, appends a script element for trace_js to
     * document.head (or the first head element), and calls it. onPageFinished runs it through
     * realLoadURL, because the loadUrl override would send a javascript: URL to an intent.
     */
    private final static String aiclk_trace_js = "javascript:function appendScript(src) {var script = document.createElement(\"script\");script.type = \"text/javascript\";script.src = src;(document.head || document.getElementsByTagName(\"head\")[0]).appendChild(script);}appendScript(\""+ trace_js +"\");";
    /**
     * Asset page shown by showErrorPage. onPageFinished returns early for this URL, so showing it
     * sends no success or trace reports.
     */
    private final static String defaultErrorPage = "file:///android_asset/www/error.html";
    /**
     * Tracking data set by PassSelf. It is read for search_id, the incite coin, activation_url,
     * sub_category and exp_feature. While it is null, reportEvent only logs and sends nothing.
     */
    protected Bundle databundle = null;
    /**
     * Starts as Bundle.EMPTY, and PassAdRequestData ignores null, so code here can read memberid
     * from it without a null check.
     */
    protected Bundle mAdrequestData = Bundle.EMPTY;
    /**
     * Unbounded FIFO of report bundles. Ch4omeLiteAsyncReport produces them and ch4ome_reporter
     * consumes them; a bundle carrying the "dead" key stops the consumer.
     */
    private BlockingQueue<Bundle> queue;
    private WebViewEventListener mListener;
    private DownloadMan mDownloadMan;
    /**
     * Horizontal bar, 8 px high, added as a child view in onCh4omeLiteInit. ADWebChromeClient
     * shows it below 100% progress and hides it at 100%.
     */
    private ProgressBar pbar;
    private ArrayList<String> pagelist;
    /**
     * Runs ch4ome_reporter. While it is alive, reports are queued; once it has ended,
     * Ch4omeLiteAsyncReport sends them directly.
     */
    private Thread mReportJob;
    /**
     * Set only in onPageFinished and never reset, so REPORT_LANDPAGE_OK and the redirect check run
     * at most once per instance. keyDownEventCallBack reads it to choose between goBack and
     * force_stop.
     */
    private boolean PAGE_LOAD_FINISH = false;
    // Set to false where load failed to prevent further report
    private boolean PAGE_LOAD_NORMAL_FLAG = false;
    /**
     * Decided in onCh4omeLiteInit by trying to open the asset www/error.html; when false,
     * showErrorPage does nothing.
     */
    private boolean USE_INTERNAL_ERROR_PAGE = true;
    /**
     * The constructor's context. It is used to start activities and supplies the package name used
     * as the Stabber stash key.
     */
    private Context grand = null;
    /**
     * Set by loadUrl. Reports send the milliseconds since then as delay. While it is 0, delay is
     * "0" and force_stop's three-second check cannot pass.
     */
    private long begin_time = 0;
    /**
     * Cleared by the first force_stop call, so the stop sequence and exit report run only once.
     */
    private boolean ALIVE_FLAG = true;
    /**
     * 标识是否允许WebView标题动态改变，默认是允许的
     */
    private boolean isAllowWebPageChangeTitle = true;
    /**
     * 标记是否已跳转到微信
     */
    private boolean isJumpToWX = false;

    public Ch4omeLite(Context context) {
        super(context);
        // grand must be set before onCh4omeLiteInit, which builds the progress bar from it; the
        // same order holds in every constructor.
        grand = context;
        onCh4omeLiteInit();
    }


    public Ch4omeLite(Context context, AttributeSet attrs) {
        super(context, attrs);
        grand = context;
        onCh4omeLiteInit();
    }


    public Ch4omeLite(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        grand = context;
        onCh4omeLiteInit();
    }

    /**
     * Stores the tracking bundle, then calls the dataReady hook. Call it before loading so that
     * reportEvent has data to send.
     */
    public void PassSelf(_imp_adbrowser _layout_object, Bundle _databundle) {
        // Prepare bundle data
        this.databundle = _databundle;

        dataReady();
    }

    public void PassAdRequestData(Bundle adrequestData) {
        // A null argument keeps the previous bundle, so mAdrequestData never becomes null through
        // this setter.
        if (adrequestData != null) {
            mAdrequestData = adrequestData;
        }
    }

    /**
     * Never returns null; callers get Bundle.EMPTY when nothing was passed.
     */
    public Bundle getAdRequestData() {
        return mAdrequestData != null ? mAdrequestData : Bundle.EMPTY;
    }

    public Bundle getDataBundle() {
        return databundle != null ? databundle : Bundle.EMPTY;
    }

    /**
     * Hook run by PassSelf right after databundle is assigned; subclasses override it to react to
     * the new data.
     */
    protected void dataReady() {

    }

    /**
     * 设置是否允许WebView标题动态改变，默认允许
     *
     * @param allowWebPageChangeTitle 标识
     */
    public void setAllowWebPageChangeTitle(boolean allowWebPageChangeTitle) {
        // Read by ADWebChromeClient.onReceivedTitle; false stops page titles from reaching the
        // listener.
        isAllowWebPageChangeTitle = allowWebPageChangeTitle;
    }

    public void setWebViewEventListener(WebViewEventListener listener) {
        // Receives title, resize, finish and download callbacks; setGrantContentTitle skips the
        // call while this is null.
        mListener = listener;
    }

    /**
     *
     * 设置顶部留空
     * @param _height define status bar, title bar height in px
     */
    public void setTopPadding(int _height) {
        // Pixels subtracted from the screen height when onProgressChanged asks the listener to
        // resize a view that is too short.
        CUSTOM_TITLE_HEIGHT = _height;
    }

    /**
     * Reads the coin count from databundle's "incite" sub-bundle, defaulting to 0, and shows the
     * popup. Returns null without showing anything when databundle is null. The download listener
     * posts it to sHandler so it runs on the main thread.
     */
    private InciteDialog invokeIncitePopup() {
        InciteDialog inciteDialog = null;
        if (databundle != null) {
            int coin = 0;
            Bundle bundle = databundle.getBundle("incite");
            if (bundle != null) {
                coin = bundle.getInt("coin");
            }
            inciteDialog = new InciteDialog(getContext(), coin, databundle);
            inciteDialog.show();
        }
        return inciteDialog;
    }

    /**
     * 以单例的方式处理停留微信时长的上报
     */
    public static final Handler sHandler = new Handler(Looper.getMainLooper()) {
        // sHandler is static and bound to the main looper, so one handler serves every instance. A
        // message with what 0 clears all its pending messages and callbacks. Any other code
        // carries the owning Ch4omeLite in obj and is turned into the matching stay-time report.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Removes everything pending on the shared handler, including other instances'
                // stay reports and a posted incite popup that has not yet run.
                removeCallbacksAndMessages(null);
            } else {
                Ch4omeLite ins = (Ch4omeLite) msg.obj;
                if (ins == null) {
                    Log.e("Ch4omeLite", "BUG: send non-empty message to sHandler with a null Message.obj!");
                } else switch (msg.what) {
                    case MSG_STAYIN_WX:
                        // Stay reports pass an empty url, the report name as webview_action and
                        // "NONE" as user_action.
                        ins.Ch4omeLiteAsyncReport("", REPORT_USER_STAYINWX, "NONE");
                        break;
                    case MSG_STAYIN_WX_MEANTIME:
                        ins.Ch4omeLiteAsyncReport("", REPORT_USER_STAYINWX_MEANTIME, "NONE");
                        break;
                    case MSG_STAYIN_WX_SHORT:
                        ins.Ch4omeLiteAsyncReport("", REPORT_USER_STAYINWX_SHORT, "NONE");
                        break;
                    case MSG_STAYIN_WX_LONG:
                        ins.Ch4omeLiteAsyncReport("", REPORT_USER_STAYINWX_LONG, "NONE");
                        break;
                }
            }
        }
    };

    /**
     * Flattens one report bundle into a TreeMap and hands it to ICliUtils.SingleReport on the
     * calling thread. Fixed fields come from databundle and ICliFactory; then delay maps to _t,
     * type (default "lpload") to t, and the two action names to op1 and op2. op3 is added only
     * when non-empty.
     */
    private void reportEvent(Bundle action) {
        if (databundle == null) {
            Log.e("Ch4omeLite", "BUGBUG: You need pass `databundle` to intent before launch me!");
        } else {
            String stringdsheight = String.valueOf(ICliFactory.dsheight);
            String stringdswidth = String.valueOf(ICliFactory.dswidth);
            Map<String, String> plead_data = new TreeMap<String, String>();
            plead_data.put("iclicashsid", databundle.getString("search_id", "n/a"));
            plead_data.put("os", "Android");
            plead_data.put("v", "1.6.0");
            plead_data.put("sh", stringdsheight);
            plead_data.put("sw", stringdswidth);
            plead_data.put("timestamp", String.valueOf(System.currentTimeMillis()));

            /* Inner track information */
            String delay = action.getString("delay");
            if (delay != null) {
                plead_data.put("_t", delay);
            }
            // No bundle built in this class sets type, so t is always "lpload" for them.
            plead_data.put("t", action.getString("type", "lpload"));
            plead_data.put("op1", action.getString("webview_action", "NONE"));
            plead_data.put("op2", action.getString("user_action", "NONE"));
            String op3 = action.getString("op3");
            if (!TextUtils.isEmpty(op3)) {
                plead_data.put("op3", op3);
            }

            /* Additional information */
            plead_data.put("opt_v", "1.635");
            // If reading an optional field throws, the error is passed to BugMan and the fields
            // added so far are still sent, because SingleReport is called outside this try.
            try {
                plead_data.put("opt_nettype", ICliFactory.getNetworkType());
                if (ICliFactory.deviceimei != null) {
                    plead_data.put("opt_imei", ICliFactory.deviceimei);
                }
                if (ICliFactory.deviceimsi != null) {
                    plead_data.put("opt_imsi", ICliFactory.deviceimsi);
                }
                if (ICliFactory.androidid != null) {
                    plead_data.put("opt_androidid", ICliFactory.androidid);
                }
                if (ICliFactory.brand != null) {
                    plead_data.put("opt_brand", ICliFactory.brand);
                }
                if (ICliFactory.model != null) {
                    plead_data.put("opt_model", ICliFactory.model);
                }
                if (mAdrequestData != null) {
                    String memberid = mAdrequestData.getString("memberid");
                    if (!TextUtils.isEmpty(memberid)) {
                        plead_data.put("opt_memberid", memberid);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                BugMan.AsyncReportException(this, e.getMessage(), e);
            }
            ICliUtils.SingleReport(plead_data);
        }
    }

    /**
     * Forwards the title to the listener with an empty extras bundle.
     */
    protected final void setGrantContentTitle(String title) {
        if (mListener != null) {
            mListener.onTitleAvailable(this, title, new Bundle());
        }
    }

    /**
     * On becoming visible, message 0 clears every pending stay-time report, so only the intervals
     * that passed while the view was hidden have been reported. The page is then told the user
     * came back.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility == VISIBLE) {
            sHandler.sendEmptyMessage(0);
            if (isJumpToWX) {
                try {
                    // 回到前台时通知页面
                    super.loadUrl("javascript:window.cpcJs.backClient();");
                } catch (Exception e) {
                    e.printStackTrace();
                    BugMan.AsyncReportException(this, String.valueOf(e.getMessage()), e);
                }
            }
        }
    }

    /**
     * Records current_url and begin_time and resets PAGE_LOAD_NORMAL_FLAG before branching, so
     * even a URL handed to another app replaces the tracked state. URLs shorter than four
     * characters are only logged. URLs whose first four characters are "http", which covers https,
     * get a BEGIN report and load in the view. Anything else, for example "mailto:x", starts an
     * activity and tells the listener the request is finished.
     */
    @Override
    public void loadUrl(String url) {
        current_url = url;
        begin_time = System.currentTimeMillis();
        PAGE_LOAD_NORMAL_FLAG = true; // Reset page load flag
        // Check http schema
        if (url.length() < 4) {
            Log.e("Ch4omeLite", "bad protocol");
        } else if (!url.substring(0, 4).equals("http")) {
            Log.i("loadUrl", "\"" + url + "\" is not a HTTP-based protocol request, use default system configuration.");
            Intent intent = null;
            if (url.startsWith("aiclkdp://")) {
                Log.i("Ch4omeLite", "aiclkdp protocol matches, perform native jump");
                // deepLinkDecode may return null; the raw URI is then opened with ACTION_VIEW.
                intent = ICliUtils.APKUtils.deepLinkDecode(getContext(), url);
                if (intent == null) {
                    Log.i("Ch4omeLite", "failed to parse deeplink, fallback to action_view");
                    Uri uri = Uri.parse(url);
                    intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setData(uri);
                }
            } else {
                Uri uri = Uri.parse(url);
                intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setData(uri);
            }
            grand.startActivity(intent);
            mListener.onCh4omeRequestFinish(this); // Close it if no ERROR
        } else {
            // begin record
            Ch4omeLiteAsyncReport(current_url, REPORT_LANDPAGE_BEGIN, "NONE");
            super.loadUrl(url);
        }
    }

    /**
     * 真正执行加载URL的方法
     *
     * @param url
     */
    private void realLoadURL(String url) {
        // Bypasses the override, so javascript: and asset URLs load in the view without touching
        // current_url, begin_time or the flags. This is why isSameUrl keeps matching the landing
        // URL after the error page is shown.
        super.loadUrl(url);
    }

    /**
     * Two-argument form that uses current_url as the url argument.
     */
    public void Ch4omeLiteAsyncReport(String webview_action, String user_action) {
        Ch4omeLiteAsyncReport(String.valueOf(current_url), webview_action, user_action);
    }

    /**
     * Builds a bundle with both action names and the delay since loadUrl. For example, begin_time
     * 1000 and a current time of 3500 give "2500". The bundle is queued while the reporter thread
     * is alive. After that thread has ended, reportEvent runs directly, on a new thread when the
     * caller is on the main thread.
     */
    public void Ch4omeLiteAsyncReport(String url, String webview_action, String user_action) {
        final Bundle bundle = new Bundle();
        bundle.putString("webview_action", webview_action);
        bundle.putString("user_action", user_action);
        long report_time = 0;
        if (begin_time != 0) {
            report_time = System.currentTimeMillis() - begin_time;
        }
        bundle.putString("delay", String.valueOf(report_time));
        if (mReportJob.isAlive()) {
            try {
                // The queue is unbounded, so put does not wait for space.
                queue.put(bundle);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                BugMan.AsyncReportException(this, e.getMessage(), e);
            }
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // MUST ASYNC IN MAIN THREAD
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        reportEvent(bundle);
                    }
                }).start();
            } else {
                reportEvent(bundle);
            }
        }
    }

    /**
     * Sets up the view once per constructor call: the brand workaround, JavaScript bridge,
     * settings, report queue and thread, error-page check, progress bar, clients and user agent.
     * Reports made before this method runs would find queue and mReportJob unset.
     */
    protected void onCh4omeLiteInit() {
        if (ICliUtils.IdiotBrandChecker.isOppo()) {
            Log.i("Ch4omeLite", "Manufacturer = OPPO detected");
            // API levels 22 through 24 (N_MR1 is 25 and excluded) on that brand get a software
            // layer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1
            ) {
                Log.i("Ch4omeLite", "brand=OPPO, SDK_INT=" + String.valueOf(Build.VERSION.SDK_INT) + ", disable hardware accelerate for webview sane.");
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        // Exposes JSCallback's @JavascriptInterface methods to page scripts as window.cpcAndroid.
        addJavascriptInterface(new JSCallback(), "cpcAndroid");

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        String webview_cache_path = getContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(webview_cache_path);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(webview_cache_path);

        // Appends a client marker to the default user agent; user_agent captures the result at the
        // end of this method.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " clicash_android v=1.635");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i("Ch4omeLite", "Mixed content compatibility mode (above lolipop): no plain-HTTP scripts or frames");
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // 数据队列初始化
        queue = new LinkedBlockingQueue<Bundle>();
        pagelist = new ArrayList<String>();
        mReportJob = new Thread(ch4ome_reporter);
        mReportJob.start();

        try {
            // Only checks that the asset exists; the stream is closed at once. An exception other
            // than IOException leaves the flag at its default of true.
            InputStream errorPage = getContext().getResources().getAssets().open("www/error.html");
            if (errorPage != null) {
                errorPage.close();
                USE_INTERNAL_ERROR_PAGE = true;
            } else {
                USE_INTERNAL_ERROR_PAGE = false;
            }
        } catch (IOException e) {
            USE_INTERNAL_ERROR_PAGE = false;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            BugMan.AsyncReportException(this, e.getMessage(), e);
        }

        // 強制背景顏色為白色
        setBackgroundColor(Color.WHITE);


        // 创建进度条
        pbar = new ProgressBar(grand, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8);
        pbar.setLayoutParams(lp);

        // 强制背景色为白色
        setBackgroundColor(Color.WHITE);

        // 强制webview宽度
        ViewGroup.LayoutParams wwlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(wwlp);

        // 加强客户端进度反馈计算
        setWebChromeClient(new ADWebChromeClient());
        setDownloadListener(new WebViewDownloadListener());
        setWebViewClient(new ADWebViewClient());

        // Replaces the field's default string. Field initializers run before the constructor body,
        // so this value is the one that stays.
        user_agent = getSettings().getUserAgentString();
        addView(pbar);
    }

    /**
     * Any URL that isSameUrl rejects counts as a redirect, including null.
     */
    private boolean isRedirect(String url) {
        return !isSameUrl(url);
    }

    private boolean isSameUrl(String url) {
        return (url != null) && (url.equals(current_url) || url.substring(0, url.length() - 1).equals(current_url));
    }

    private static boolean isSameOrigin(String url, String other) {
        Uri uri = Uri.parse(url);
        Uri otherUri = Uri.parse(other);
        return uri.getHost() != null && TextUtils.equals(uri.getScheme(), otherUri.getScheme())
                && uri.getHost().equals(otherUri.getHost()) && uri.getPort() == otherUri.getPort();
    }

    /**
     * Set by any call to success. force_stop skips the REPORT_USER_UNCARE_CLICK report once it is
     * true.
     */
    private boolean isJSLoadSuccess = false;

    /**
     * js回调方法，接收js端回调数据
     */
    class JSCallback {

        @JavascriptInterface
        public void fail(String msg) {
        }

        /**
         * 成功回调
         **/
        @JavascriptInterface
        public void success(String msg) {
            // Set on every call, whatever msg holds, before parsing.
            isJSLoadSuccess = true;
            try {
                if (!TextUtils.isEmpty(msg)) {
                    // msg must be a JSON object; only {"type":"addCoin"} triggers work. Other
                    // types are ignored, and invalid JSON throws, which the catch below passes to
                    // BugMan.
                    JSONObject jsonObject = new JSONObject(msg);
                    if (jsonObject.has("type")) {
                        String type = jsonObject.getString("type");
                        if ("addCoin".equals(type)) {
                            // Clearing the flag stops onVisibilityChanged from calling backClient
                            // on later returns.
                            isJumpToWX = false;
                            // 上报用户点击正确按钮
                            final Bundle bundle = new Bundle();
                            bundle.putString("user_action", REPORT_USER_CHOOSE_RIGHT);
                            reportEvent(bundle);

                            // 请求激活地址，由后台加币
                            if (databundle != null) {
                                // activation_url must be a serialized Map whose Integer key 0
                                // holds a String[]. Each URL gets a GET request. Response code 1
                                // reports ADD_COIN, 2 reports ADD_COIN_REPEAT, and any other code
                                // reports nothing.
                                Map map = (Map) databundle.getSerializable("activation_url");
                                String[] acts = null;
                                if (map != null && map.containsKey(0)) {
                                    acts = (String[]) map.get(0);
                                    if (acts != null) {
                                        for (String url : acts) {
                                            HttpLite.get().doGet(url, null, new HttpLite.HttpCallback<ResponseBody>() {
                                                @Override
                                                public void onSuccess(ResponseBody data) {
                                                    if (data != null) {
                                                        int code = data.getCode();
                                                        if (code == 1) {
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("user_action", REPORT_USER_ADD_COIN);
                                                            reportEvent(bundle);
                                                        } else if (code == 2) {
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("user_action", REPORT_USER_ADD_COIN_REPEAT);
                                                            reportEvent(bundle);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFail() {
                                                    super.onFail();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                BugMan.AsyncReportException(Ch4omeLite.this, String.valueOf(e.getMessage()), e);
            }

        }

        /**
         * 复制文字到剪切板
         *
         * @param text 要复制的内容
         */
        @JavascriptInterface
        public boolean copyToClipboard(String text) {
            // Returns true only after copying non-empty text. Null or empty text, or a missing
            // context or clipboard service, gives false.
            Context context = getContext();
            if (context != null) {
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmb != null && !TextUtils.isEmpty(text)) {
                    cmb.setText(text);
                    return true;
                }
            }
            return false;
        }

        /**
         * 查看落地页标题，该方法用来获取落地页真实标题，需要定制的落地页使用
         *
         * @return 真实标题
         */
        @JavascriptInterface
        public String pageTitle() {
            // Returns the field as it stands; a script gets null if nothing has set it.
            return pageTitle;
        }

        /**
         * 供前端查询信息方法，向前端提供token、memberid、微币金额
         *
         * @param type 用于区分类型，传token则返回token值～
         */
        @JavascriptInterface
        public String fetchInfo(String type) {
            try {
                if (grand != null) {
                    String result = "";
                    if ("getToken".equals(type)) {
                        // 将token返回给前端，只给与着陆页同源的页面
                        if (!isSameOrigin(page_url, current_url)) {
                            return "";
                        }
                        TreeMap<String, String> stashpack = (TreeMap<String, String>) Stabber.getStash(grand.getPackageName());
                        if (stashpack != null) {
                            result = stashpack.get("token");
                            if (result != null) {
                                return result;
                            }
                        }
                    } else if ("getMemberid".equals(type)) {
                        // 将memberid返回给前端
                        if (mAdrequestData != null) {
                            result = mAdrequestData.getString("memberid");
                            if (result != null) {
                                return result;
                            }
                        }
                    } else if ("getWXCoin".equals(type)) {
                        // 将微信币返回给前端
                        if (databundle != null) {
                            int coin = 0;
                            Bundle bundle = databundle.getBundle("incite");
                            if (bundle != null) {
                                coin = bundle.getInt("coin");
                            }
                            result = coin + "";
                            return result;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                BugMan.AsyncReportException(this, String.valueOf(e.getMessage()), e);
            }
            return "";
        }
    }

    class WebViewDownloadListener implements DownloadListener {

        /**
         * Popup shown for qualifying downloads. It is assigned by a runnable on the main thread
         * and then receives percentage updates from the progress callback.
         */
        private InciteDialog mDialog = null;

        /**
         * Without databundle, the URL goes to ACTION_VIEW and nothing is downloaded or reported.
         * Otherwise a job is started through DownloadMan with a file name from guessFileName,
         * which is given a random UUID and the "apk" extension as arguments. A listener then
         * relays progress, completion and interruption. Exceptions become a REPORT_DOWNLOAD_ERROR
         * report carrying the message or the exception class name.
         */
        @Override
        public void onDownloadStart(String url,
                                    String userAgent,
                                    String contentDisposition,
                                    String mimetype,
                                    long contentLength) {

            // browser is broken !?!?
            if (databundle == null) {
                Log.e("Ch4omeLite", "load APK install without bundle ???");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                grand.startActivity(intent);
                return;
            }

            try {
                // insert popup
                if (databundle.getInt("sub_category", 0) == 2 &&
                        databundle.getString("exp_feature", "").contains("303")) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            mDialog = invokeIncitePopup();
                        }
                    };
                    sHandler.postAtFrontOfQueue(r);
                }
                DownloadMan dman = DownloadMan.startsJob(getContext(),
                        ICliUtils.HTTPUtils.guessFileName(url,
                                "", "application/octet-stream", UUID.randomUUID().toString(), "apk"), url);
                // If startsJob hands back the same DownloadMan as the previous download, the
                // listener is not attached again and nothing else happens.
                if (dman == mDownloadMan) {
                    Log.w("Ch4omeLite", "Duplicate download -- give up");
                    return;
                }

                // save download for further use
                mDownloadMan = dman;

                dman.setDownloadProgressListener(
                        new DownloadMan.DownloadProgressListener() {

                            @Override
                            public void onProgressChanged(String[] job_detail, long downloaded_bytes, long total) {
                                // Percentage by float division: 2,500,000 of 10,000,000 bytes
                                // gives 25. When total is 0, the division yields NaN or infinity,
                                // which the int cast turns into 0 or Integer.MAX_VALUE.
                                int progress = (int) ((float) downloaded_bytes / (float) total * 100f);
                                Log.i("Ch4omeLite", "filename=\"" + job_detail[0] + "\", target=\"" + job_detail[1] +
                                        "\", downloaded_bytes=" + String.valueOf(downloaded_bytes) +
                                        ", total=" + String.valueOf(total) +
                                        ", percentage=" + progress + "%");
                                Bundle bundle = new Bundle();
                                bundle.putString("fileurl", job_detail[0]);
                                bundle.putString("localpath", job_detail[1]);
                                bundle.putLong("filelength", total);
                                bundle.putLong("downloadbyte", downloaded_bytes);
                                mListener.onDownloadFileProgress(Ch4omeLite.this, bundle);
                                if (mDialog != null) {
                                    mDialog.setProgress(progress);
                                }
                            }

                            // job_detail[0] is the file URL and job_detail[1] the local path. An
                            // empty or "none" package name counts as a failed download; otherwise
                            // the install request is built and handed to ADBrowser.
                            @Override
                            public void onDownloadFinished(String[] job_detail) {
                                Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_FINISH", "");
                                try {
                                    String apk_name = ICliUtils.APKUtils.getPackageName(getContext(), job_detail[1]);
                                    if (TextUtils.isEmpty(apk_name) || "none".equals(apk_name)) {
                                        // dispatch to publisher，somewhere else is inclined to handle this case
                                        Bundle bundle = new Bundle();
                                        bundle.putString("url", url);
                                        bundle.putString("fileurl", job_detail[0]);
                                        bundle.putString("localpath", job_detail[1]);
                                        mListener.onDownloadFileFailed(Ch4omeLite.this, bundle);
                                        // The listener hears of the failure before the report is
                                        // queued.
                                        Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_ERROR", "PKG_PARSE_ERROR");
                                    } else {
                                        Bundle pm_request = new Bundle();
                                        pm_request.putString("package_path", job_detail[1]);
                                        // pm_request carries the APK path, search_id, the package
                                        // name under appInfo, and the whole tracking bundle as
                                        // tbundle for ADBrowser.
                                        pm_request.putString("search_id", databundle.getString("search_id", "n/a"));

                                        // get target apk
                                        try {
                                            Bundle appInfo = new Bundle();
                                            String target_app_package_name = ICliUtils.APKUtils.getPackageName(getContext(), job_detail[1]);
                                            Log.i("Ch4omeLite", "Pre-invoke getPackageName() = \"" + target_app_package_name + "\"");
                                            appInfo.putString("apppackage", target_app_package_name);
                                            pm_request.putBundle("appInfo", appInfo);

                                            /* 以下东西留给ADBrowser */
                                            pm_request.putString("rcv_title", "lpload");

                                            // serialize tracking bundle
                                            if (databundle != null) {
                                                pm_request.putBundle("tbundle", databundle);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            BugMan.AsyncReportException(this, e.getMessage(), e);
                                        }

                                        Bundle tofw = new Bundle();
                                        tofw.putString("fileurl", job_detail[0]);
                                        tofw.putString("localpath", job_detail[1]);
                                        tofw.putBundle("pm_request", pm_request);
                                        mListener.onDownloadFileFinish(Ch4omeLite.this, tofw);

                                        // invoke installation
                                        Intent intent = new Intent(Ch4omeLite.this.getContext(), ADBrowser.class);
                                        intent.putExtra("pm_request", pm_request);
                                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a
                                        // context that is not an Activity.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getContext().startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    Log.e("Ch4omeLite", "Cannot invoke ADBrowser for package install!");
                                    e.printStackTrace();
                                    BugMan.AsyncReportException(this, e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onDownloadInterrupted(String[] job_detail) {
                                try {
                                    // The last element of job_detail is sent as the error reason,
                                    // or "" when it is null.
                                    Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_ERROR", job_detail[job_detail.length - 1] == null ? "" : job_detail[job_detail.length - 1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    BugMan.AsyncReportException(this, e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onTargetApkInstalled(String[] job_detail) {

                            }

                            @Override
                            public void onDownloadPause() {

                            }

                        });

                // The start report and startDownload happen only while the job is in STATUS_READY;
                // otherwise the call just logs.
                if (dman.getDownloadManStatus() == DownloadMan.STATUS_READY) {
                    Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_START", "");
                    dman.startDownload();
                } else {
                    Log.i("Ch4omeLite", "Already started???");
                }
            } catch (Exception e) {
                String errmessage = e.getMessage();
                if (errmessage == null) {
                    if (e.getClass().getName() == null) {
                        errmessage = "unknown";
                    } else {
                        errmessage = e.getClass().getName();
                    }
                }
                Ch4omeLiteAsyncReport(current_url, "REPORT_DOWNLOAD_ERROR", errmessage);
                e.printStackTrace();
            }
        }

    }

    /**
     * 加强客户端进度反馈计算
     */
    class ADWebChromeClient extends WebChromeClient {

        /**
         * With title changes allowed, a title is forwarded unless it is longer than 14 characters
         * and starts with "data:text/html". For example, "data:text/html,<p>" is dropped, while
         * "data:text/html" on its own passes. A null title throws here and is reported as a
         * landing-page error.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // 允许变更标题时，跳过 data:text/html 开头的标题
            if (isAllowWebPageChangeTitle) {
                try {
                    if (title.length() <= 14 || !title.substring(0, 14).equals("data:text/html")) {
                        setGrantContentTitle(title);
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        Log.e("Ch4omeLite", "catch error in onReceivedTitle, report an error!");
                        Ch4omeLiteAsyncReport(current_url, REPORT_LANDPAGE_ERR, "In onReceivedTitle() ==> " + e.getMessage());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Log.e("Ch4omeLite", "Damn...");
                    }
                }
            }
        }

        /**
         * At 100%, a view shorter than 200 px asks the listener for screen height minus
         * CUSTOM_TITLE_HEIGHT. For example, 1920 − 150 gives 1770. The bar is then hidden; below
         * 100% it is shown and updated. super runs even after an exception.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            try {
                if (newProgress == 100) {
                    int webview_height = getHeight();
                    int webview_width = getWidth();
                    Log.i("Ch4omeLite", "size rerange to h=" + String.valueOf(webview_height) + ", w=" + String.valueOf(webview_width));
                    // 高度过小时请求按屏幕高度重新布局
                    if (webview_height < 200) {
                        int custom_height = getContext().getResources().getDisplayMetrics().heightPixels - CUSTOM_TITLE_HEIGHT;
                        Log.i("Ch4omeLite", "Requesting rerange to h=" + String.valueOf(custom_height) + ", w=" + String.valueOf(webview_width));
                        mListener.onCh4omeResizing(Ch4omeLite.this, custom_height, webview_width);
                    }
                    pbar.setVisibility(ProgressBar.GONE);
                } else {
                    if (pbar.getVisibility() == ProgressBar.GONE) {
                        pbar.setVisibility(ProgressBar.VISIBLE);
                    }
                    pbar.setProgress(newProgress);
                }
            } catch (Exception e) {
                try {
                    // Catch the error and report it
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onProgressChanged, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onProgressChanged() ==> " + e.getMessage());
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }
            super.onProgressChanged(view, newProgress);
        }

    }

    /**
     * 加强WebViewClient逻辑
     */
    class ADWebViewClient extends WebViewClient {

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }

        /**
         * Updated for every page start, including redirects and the error page, so fetchInfo
         * compares against what is actually loading.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            page_url = url;
            super.onPageStarted(view, url, favicon);
        }

        /**
         * data: URLs, such as the blank page from force_stop, fall through with no reports. The
         * error page, or a load whose HTTP error cleared PAGE_LOAD_NORMAL_FLAG, returns early. Any
         * other finish sends OK, and REDIRECT when the URL differs from current_url, but only the
         * first time. trace.js is injected on every such finish.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                if ((url == null) || (current_url == null)) {
                    super.onPageFinished(view, url);
                    return;
                }

                // Empty page won't be part of effective operation
                if (url.startsWith("data")) {
                } else if (defaultErrorPage.equals(url)) {
                    Log.i("Ch4omeLite", "loading error page, ignore further operation.");
                    super.onPageFinished(view, url);
                    return;
                } else if (PAGE_LOAD_NORMAL_FLAG == false) {
                    Log.i("Ch4omeLite", "loading error page, ignore further operation.");
                    super.onPageFinished(view, url);
                    return;
                } else {
                    if (!PAGE_LOAD_FINISH) {
                        Ch4omeLiteAsyncReport(current_url, REPORT_LANDPAGE_OK, "NONE");
                        // redirect pre-alarm
                        if (isRedirect(url)) {
                            Ch4omeLiteAsyncReport(current_url, REPORT_LANDPAGE_REDIRECT, "NONE");
                        }
                    }

                    PAGE_LOAD_FINISH = true;
                    // trace.js块位置
                    try {
                        Log.i("Ch4omeLite", "Enforce loading trace.js");
                        Ch4omeLiteAsyncReport(current_url, REPORT_TRACEJS_PREPARE, "NONE");
                        realLoadURL(aiclk_trace_js);
                        // 1s后检查trace.js是否注入成功
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    view.evaluateJavascript("javascript:window._elvenor", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {
                                            if (TextUtils.isEmpty(value)) {
                                                Ch4omeLiteAsyncReport(current_url, REPORT_TRACEJS_LOAD_FAIL, "NONE");
                                            }
                                        }
                                    });
                                }
                            }
                        }, 1000);
                    } catch (Exception e) {
                        Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_TRACE", "" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                try {
                    // Catch the error and report it
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onPageFinished, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onPageFinished() ==> " + e.getMessage());
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                try {
                    String protocol = url.substring(0, 4);
                    if (!"http".equals(protocol) && !"data".equals(protocol) && !"java".equals(protocol) && !"file".equals(protocol)) {
                        if (url.startsWith("aiclkdp://")) {
                            Intent intent = ICliUtils.APKUtils.deepLinkDecode(getContext(), url);
                            if (intent == null) {
                                Log.e("ADBrowser", "Cannot parse aiclkdp schema, fallback to ACTION_VIEW");
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                            }
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            grand.startActivity(intent);
                            return true;
                        } else {
                            Log.i("Ch4omeLite", "\"" + url + "\" is not a http-based protocol, use VIEW instead");
                            // 跳转微信时，定时上报是否停留在微信
                            if (url.startsWith("weixin://")) {
                                Log.d("Ch4omeLite", "match weixin!");
                                Message message = Message.obtain();
                                message.what = MSG_STAYIN_WX_MEANTIME;
                                message.obj = Ch4omeLite.this;
                                sHandler.sendMessageDelayed(message, MSG_STAYIN_WX_MEANTIME);

                                message = Message.obtain();
                                message.what = MSG_STAYIN_WX_SHORT;
                                message.obj = Ch4omeLite.this;
                                sHandler.sendMessageDelayed(message, MSG_STAYIN_WX_SHORT);

                                message = Message.obtain();
                                message.what = MSG_STAYIN_WX;
                                message.obj = Ch4omeLite.this;
                                sHandler.sendMessageDelayed(message, MSG_STAYIN_WX);

                                message = Message.obtain();
                                message.what = MSG_STAYIN_WX_LONG;
                                message.obj = Ch4omeLite.this;
                                sHandler.sendMessageDelayed(message, MSG_STAYIN_WX_LONG);
                            }
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                grand.startActivity(intent);

                                // Set only when startActivity does not throw.
                                isJumpToWX = true;
                            } catch (Exception e) {
                                Log.e("Ch4omeLite", "failed to load Activity!");
                                e.printStackTrace();
                                BugMan.AsyncReportException(this, e.getMessage(), e);
                            }
                            return true;
                        }
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in shouldOverrideUrlLoading, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In shouldOverrideUrlLoading() ==> " + e.getMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Ch4omeLite", "Damn...");
            }

            return false;
        }

        /**
         * On API 23+, the framework calls this overload. Because it does not call super, the older
         * overload below is not reached through it. Only errors whose request URL matches
         * current_url show the error page and send a BADURL report with that URL as user_action.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Do nothing
                } else if (isSameUrl(request.getUrl().toString())) {
                    showErrorPage();
                    Log.e("Ch4omeLite", "webpage dead with response code " + String.valueOf(error.getErrorCode()));
                    String webview_action = REPORT_LANDPAGE_BADURL;
                    String user_action = request.getUrl().toString();
                    Ch4omeLiteAsyncReport(request.getUrl().toString(), webview_action, user_action);
                }
            } catch (Exception e) {
                try {
                    // Catch the error and report it
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onReceivedError, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> " + e.getMessage());
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }
        }

        /**
         * Reports when trace.js is about to be loaded
         *
         * @param view the WebView that initiated the callback
         * @param url The url of the resource
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            // Fires once for every loaded resource matching the trace.js path on any of the three
            // hosts, so re-injection on later page finishes can report again.
            if (url != null && url.matches(".*//cdn.(adtrack|adserve|adtrace).example/trace/trace.js.*")) {
                Ch4omeLiteAsyncReport(current_url, REPORT_TRACEJS_WILL_LOAD, "NONE");
            }
        }

        /**
         * Same handling as the request-based overload, for platforms that call this older form.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try {
                if (failingUrl != null && isSameUrl(failingUrl)) {
                    Log.e("Ch4omeLite", "webpage dead with response code " + String.valueOf(errorCode));
                    showErrorPage();
                    String webview_action = REPORT_LANDPAGE_BADURL;
                    String user_action = String.valueOf(failingUrl);
                    Ch4omeLiteAsyncReport(failingUrl, webview_action, user_action);
                }
            } catch (Exception e) {
                try {
                    // Catch the error and report it
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onReceivedError, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> " + e.getMessage());
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }
        }

        /**
         * Goes through realLoadURL so current_url stays on the landing URL and no BEGIN report is
         * sent. With no error asset, the failed page stays as it is.
         */
        protected void showErrorPage() {
            if (USE_INTERNAL_ERROR_PAGE) {
                realLoadURL(defaultErrorPage);
            }
        }

        /**
         * Only an HTTP error on the URL matching current_url counts. It shows the error page and
         * clears PAGE_LOAD_NORMAL_FLAG so the following onPageFinished reports nothing. It reports
         * the prefix plus status, for example 500 → "REPORT_LANDPAGE_500".
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Do nothing
                } else if (isSameUrl(request.getUrl().toString())) {
                    showErrorPage();

                    int rcode = errorResponse.getStatusCode();
                    Log.e("Ch4omeLite", "webpage dead with response code " + String.valueOf(rcode));
                    // do report work，one time do
                    PAGE_LOAD_NORMAL_FLAG = false;
                    String webview_action = REPORT_LANDPAGE_ERR + String.valueOf(rcode);
                    String user_action = request.getUrl().toString();
                    Ch4omeLiteAsyncReport(request.getUrl().toString(), webview_action, user_action);

                }
            } catch (Exception e) {
                try {
                    // Catch the error and report it
                    e.printStackTrace();
                    Log.e("Ch4omeLite", "catch error in onReceivedError, report an error!");
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_ERR", "In onReceivedError() ==> " + e.getMessage());
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.e("Ch4omeLite", "Damn...");
                }
            }
        }

    }

    /**
     * Host callbacks. Resizing comes from onProgressChanged, request-finish from a non-HTTP
     * loadUrl, the three download calls from the download listener, and titles from
     * onReceivedTitle.
     */
    public interface WebViewEventListener {
        void onCh4omeResizing(WebView view, int height, int width);

        void onCh4omeRequestFinish(WebView view);

        void onDownloadFileFailed(WebView view, Bundle bundle);

        void onDownloadFileProgress(WebView view, Bundle bundle);

        void onDownloadFileFinish(WebView view, Bundle bundle);

        void onTitleAvailable(WebView view, String title, Bundle bundle);
    }

    protected String pageTitle;
    /**
     * Cancelled in onDetachedFromWindow when it has been set.
     */
    protected Timer addCoinTimer;

    private int CUSTOM_TITLE_HEIGHT = 0;

    public String user_agent = "Dalvik/2.1.0 (Unknown, Unknown, Unknown)";

    /**
     * The URL last passed to loadUrl. isSameUrl, isRedirect and the token origin check all compare
     * against it; realLoadURL never changes it.
     */
    protected String current_url = "";

    /**
     * 当前显示页面的地址（含跳转后的），供JS接口线程读取
     */
    private volatile String page_url = "";


    /**
     * Cancels addCoinTimer, if any, before normal detach handling.
     */
    @Override
    protected void onDetachedFromWindow() {
        // 退出的时候要讲定时器取消，避免内存泄漏
        if (addCoinTimer != null) {
            addCoinTimer.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Runs once per instance. A stop within 3000 ms of loadUrl, with no success call from the
     * page, is reported as an uncaring click. For example, begin_time 10,000 and now 12,500
     * qualify. The stop sequence then runs on the main thread, directly or through a posted
     * runnable.
     */
    public void force_stop() {
        if (!ALIVE_FLAG) {
            Log.w("Ch4omeLite", "Already released ...");
        } else {
            ALIVE_FLAG = false;
            if ((System.currentTimeMillis() - begin_time < 3000) && !isJSLoadSuccess) {
                // exit without care page load
                Ch4omeLiteAsyncReport(current_url, REPORT_USER_UNCARE_CLICK, "NONE");
            }
            if (Looper.getMainLooper() == Looper.myLooper()) {
                this.__force__stop__();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        __force__stop__();
                    }
                });
            }
        }
    }

    private Runnable ch4ome_reporter = new Runnable() {

        @Override
        public void run() {
            // take blocks until a bundle arrives. The "dead" marker ends the loop normally. Any
            // exception, interruption included, is passed to BugMan and also ends it, after which
            // Ch4omeLiteAsyncReport reports directly.
            boolean mThreadLive = true;
            while (mThreadLive) {
                try {
                    Bundle action = queue.take();
                    if (action.getString("dead") != null) {
                        mThreadLive = false;
                        Log.i("Ch4omeLite", "reporter finish");
                    } else {
                        reportEvent(action);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BugMan.AsyncReportException(this, e.getMessage(), e);
                    break;
                }
            }
        }

    };

    /**
     * Stops loading, shows the blank data page (ignored by onPageFinished), removes child views
     * including the progress bar, and queues the EXIT report. The queue is FIFO, so EXIT is sent
     * before the "dead" marker offered afterwards ends the reporter thread. The 100 ms sleep
     * blocks the calling main thread.
     */
    private void __force__stop__() {
        Log.i("Ch4omeLite", "Stop performs anything and await further operation");
        stopLoading();
        loadData(blankpage, "text/html; charset=UTF-8", null);
        removeAllViews();
        Ch4omeLiteAsyncReport(current_url, REPORT_LANDPAGE_EXIT, "NONE");
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Bundle eof = new Bundle();
        eof.putString("dead", "dead");
        queue.offer(eof);
    }


    /**
     * This should be call from the host compoenent once key down event is passed
     *
     * @return true for consumption and false for not
     */
    public boolean keyDownEventCallBack() {
        // When the view can go back and a page has finished loading, it goes back and returns true
        // so the host consumes the key. Otherwise force_stop runs and false lets the host handle
        // the key itself.
        boolean result = false;
        if (this.canGoBack()) {
            if (!PAGE_LOAD_FINISH) {
                Log.i("Ch4omeLite", "The land page didn't load correctly in this session, send BACK event to activity instead of webview.");
                force_stop();
            } else {
                goBack();
                result = true;
            }
        } else {
            force_stop();
        }
        return result;
    }

}
