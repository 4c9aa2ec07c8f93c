/*
 * Drives ADBrowser as a landing page under Robolectric and checks what its ExCh4omeLite web view
 * does and reports. Each test opens the activity with a page URL and a tracking bundle from
 * tbundle, plays WebView callbacks through the shadows (page start and finish, errors, downloads,
 * bridge calls), then waits on the StandIn log for the matching op1 or op2 report. Helpers find
 * views by type or text and send a back key. The download test also feeds the installer hand-off
 * intent and an installer answer back into ADBrowser, covering its two other start modes.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.elvenor.advlib.StandIn;
import com.elvenor.advlib.__remote__.__bootstrap__.Stabber;
import com.elvenor.advlib.__remote__.ui.elements.InciteDialog;
import com.elvenor.advlib.__remote__.ui.elements.InciteProgress;
import com.elvenor.advlib.__remote__.ui.elements.WebErrorView;
import com.elvenor.advlib.__remote__.ui.elements.WebTimeLoadingView;
import com.elvenor.advlib.ui.front.ADBrowser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LandingPageTest {
    private static final String PAGE = "http://landing.example/app.html";
    @Rule
    public final StandIn standIn = new StandIn();

    /** The ad's tracking bundle: search id s1, sub_category 2, 30 coins, an activation URL. */
    private static Bundle tbundle(String expFeature) {
        Bundle tbundle = new Bundle();
        tbundle.putString("search_id", "s1");
        // Tests pass an empty string for the plain page and comma lists for the popup and
        // countdown cases.
        tbundle.putString("exp_feature", expFeature);
        tbundle.putInt("sub_category", 2);
        Bundle incite = new Bundle();
        incite.putInt("coin", 30);
        tbundle.putBundle("incite", incite);
        // Each addCoin bridge call hits the time-0 activation URL, the repeated call included, so
        // the coin test counts two GETs.
        HashMap<Integer, String[]> activation = new HashMap<>();
        activation.put(0, new String[]{"http://act.example/activate"});
        tbundle.putSerializable("activation_url", activation);
        return tbundle;
    }

    private static Activity open(String url, Bundle tbundle) {
        // setup() runs create, start and resume, so onCreate has built the browser view before the
        // test searches for it.
        return Robolectric.buildActivity(ADBrowser.class, new Intent().putExtra("url", url).putExtra("tbundle", tbundle)).setup().get();
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null when
     * none matches.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof check in the loop condition ends the walk at leaf views before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // With no matching view, get(0) throws IndexOutOfBoundsException and the test fails there.
        return found.get(0);
    }

    private static void back(Activity activity) {
        // Calls onKeyDown directly, so ADBrowser's forwarding to the browser view is exercised
        // without dispatching a real key event.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static ExCh4omeLite web(Activity activity) {
        return find(activity.getWindow().getDecorView(), ExCh4omeLite.class);
    }

    @Test
    public void landingPageLoadsReportsAndClosesOnBack() throws Exception {
        Activity activity = open(PAGE, tbundle(""));
        ExCh4omeLite web = web(activity);
        // The shadow keeps the last URL given to loadUrl, here the intent's url.
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
        // Both parts must be in one log line, so the begin report has to carry the tbundle's
        // search id.
        standIn.awaitLog("op1=REPORT_LANDPAGE_BEGIN", "iclicashsid=s1");
        // The title callback fills the title bar, which is the first TextView under the decor
        // view.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Stand-in app");
        assertEquals("Stand-in app", find(activity.getWindow().getDecorView(), TextView.class).getText().toString());
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        standIn.awaitLog("op1=REPORT_LANDPAGE_OK");
        back(activity);
        // Back finishes the activity, and the exit report follows it.
        assertTrue(activity.isFinishing());
        standIn.awaitLog("op1=REPORT_LANDPAGE_EXIT");
    }

    @Test
    public void jsBridgeAddsTheCoinOnceAndGivesTheToken() throws Exception {
        Activity activity = open(PAGE, tbundle(""));
        ExCh4omeLite web = web(activity);
        // The bridge is registered under the name cpcAndroid, and calling its methods directly
        // takes the place of calls from the page's script.
        Ch4omeLite.JSCallback js = (Ch4omeLite.JSCallback) shadowOf(web).getJavascriptInterface("cpcAndroid");
        js.success("{\"type\":\"addCoin\"}");
        // The trailing & lets the first wait match only the plain ADD_COIN report, not the REPEAT
        // one the second call sends.
        standIn.awaitLog("op2=REPORT_USER_ADD_COIN&");
        js.success("{\"type\":\"addCoin\"}");
        standIn.awaitLog("op2=REPORT_USER_ADD_COIN_REPEAT&");
        assertEquals(2, standIn.count("GET http://act.example/activate"));
        TreeMap<String, String> stash = new TreeMap<>();
        stash.put("token", "tk-1");
        // The stash is keyed by package name, and getToken answers with its token entry.
        Stabber.setStash(activity.getPackageName(), stash);
        // After a page on another host starts, getToken answers an empty string; once the landing
        // URL with a query string starts, it answers the stash's token.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://elsewhere.example/app.html", null);
        assertEquals("", js.fetchInfo("getToken")); // a page the landing page redirected to
        shadowOf(web).getWebViewClient().onPageStarted(web, PAGE + "?step=2", null);
        assertEquals("tk-1", js.fetchInfo("getToken"));
    }

    @Test
    public void apkDownloadShowsThePopupAndHandsTheApkToTheInstaller() throws Exception {
        Activity activity = open(PAGE, tbundle("301,303"));
        // The listener is given only the URL; the other arguments are empty.
        shadowOf(web(activity)).getDownloadListener().onDownloadStart("http://cdn.example/app.apk", "", "", "", 0);
        Intent[] started = new Intent[1];
        // The hand-off is an activity start on the application, and await runs the main looper
        // until it shows up, keeping the intent in started.
        StandIn.await("the installer hand-off", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        standIn.awaitLog("op1=REPORT_DOWNLOAD_START");
        standIn.awaitLog("op1=REPORT_DOWNLOAD_FINISH");
        InciteDialog dialog = (InciteDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The popup's progress field is 1 once the download has finished.
        assertEquals(1f, (float) ReflectionHelpers.getField(find(dialog.getWindow().getDecorView(), InciteProgress.class), "progress"), 1e-6);
        standIn.awaitLog("op1=INCITE_POPUP_SHOW", "iclicashsid=s1");

        // The hand-off carries pm_request with the package name read from the APK; started with
        // it, ADBrowser opens one install session and finishes at once.
        Bundle pm_request = started[0].getBundleExtra("pm_request");
        assertEquals("com.example.standin.app", pm_request.getBundle("appInfo").getString("apppackage"));
        Activity installer = Robolectric.buildActivity(ADBrowser.class, started[0]).setup().get();
        PackageInstaller packageInstaller = installer.getPackageManager().getPackageInstaller();
        assertEquals(1, packageInstaller.getMySessions().size());
        assertTrue(installer.isFinishing());
        // Builds the installer's answer, a pending-user-action status plus a confirm intent;
        // ADBrowser starts that intent and finishes.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Activity answer = Robolectric.buildActivity(ADBrowser.class, new Intent(installer, ADBrowser.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm)).setup().get();
        assertEquals(confirm.getAction(), shadowOf(answer).getNextStartedActivity().getAction());
        assertTrue(answer.isFinishing());
    }

    @Test
    public void unreadableOrBrokenDownloadsAreReported() throws Exception {
        Activity activity = open(PAGE, tbundle(""));
        DownloadListener downloads = shadowOf(web(activity)).getDownloadListener();
        downloads.onDownloadStart("http://cdn.example/not-an.apk", "", "", "", 0);
        standIn.awaitLog("op1=REPORT_DOWNLOAD_ERROR", "op2=PKG_PARSE_ERROR");
        assertEquals("安装包无法解析", ShadowToast.getTextOfLatestToast());
        downloads.onDownloadStart("http://127.0.0.1:1/app.apk", "", "", "", 0);
        standIn.awaitLog("op1=REPORT_DOWNLOAD_ERROR", "ConnectException");
        // Neither failed download reaches the installer hand-off.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void experimentsCountDownThenShowTheErrorViewAndTheCoinToast() throws Exception {
        Bundle tbundle = tbundle("102,104");
        tbundle.putInt("exp_style", 510127);
        Activity activity = open(PAGE, tbundle);
        ExCh4omeLite web = web(activity);
        WebTimeLoadingView countdown = find(web, WebTimeLoadingView.class);
        WebErrorView error = find(web, WebErrorView.class);
        // Five seconds of main-looper time pass with no page finished, after which the error view
        // shows.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, error.getVisibility());
        // This button hides the error view, shows the countdown again, reports a reload and loads
        // PAGE once more.
        withText(error, "重新加载").performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, countdown.getVisibility());
        standIn.awaitLog("op1=REPORT_LANDPAGE_RELOAD");
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; it brings the error view back and
        // sends a bad-URL report.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "", PAGE);
        assertEquals(View.VISIBLE, error.getVisibility());
        standIn.awaitLog("op1=REPORT_LANDPAGE_BADURL");
        // The other button reports the click and loads Ch4omeLite.ERROR_AD_PAGE instead of the
        // landing page.
        withText(error, "看看其他精彩内容").performClick();
        standIn.awaitLog("op1=REPORT_USER_CLICK_MAKEUP_AD");
        assertEquals(Ch4omeLite.ERROR_AD_PAGE, shadowOf(web).getLastLoadedUrl());

        // A finished page brings the coin toast, +30 from the incite bundle's 30 coins; it comes
        // through later looper work, so the test polls for it.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        StandIn.await("the coin toast", () -> ShadowToast.getLatestToast() != null);
        withText(ShadowToast.getLatestToast().getView(), "+30");

        // the same view inflated from a layout
        ((HashMap<Integer, String[]>) tbundle.getSerializable("activation_url")).put(0, new String[]{"http://act2.example/activate"});
        // The activation map gets a new time-0 URL before this view built with the two-argument
        // layout constructor receives the tbundle through PassSelf.
        ExCh4omeLite inflated = new ExCh4omeLite(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(inflated);
        inflated.PassSelf(null, tbundle);
        shadowOf(inflated).getWebViewClient().onPageFinished(inflated, PAGE);
        // A count of two means the second view showed its own toast, again with +30.
        StandIn.await("the second coin toast", () -> ShadowToast.shownToastCount() == 2);
        withText(ShadowToast.getLatestToast().getView(), "+30");
    }

    @Test
    public void nonHttpUrlsOpenTheirActivityAndWeChatStaysAreReported() throws Exception {
        // A non-http url is started as an intent with that data, and the browser finishes without
        // showing a page.
        Activity activity = open("weixin://dl/business", tbundle(""));
        assertEquals("weixin://dl/business", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        activity = open(PAGE, tbundle(""));
        ExCh4omeLite web = web(activity);
        // Inside the page a weixin: link is taken over and opened with a VIEW intent instead of
        // loading in the view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/chat"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // Six seconds pass before the view goes invisible and then visible, and the page is told
        // of the return through a javascript: URL.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        web.setVisibility(View.INVISIBLE);
        web.setVisibility(View.VISIBLE); // back from WeChat: later stay reports dropped
        assertEquals("javascript:window.cpcJs.backClient();", shadowOf(web).getLastLoadedUrl());
        // Ten more seconds pass; the log must then hold the MEANTIME and SHORT stay reports but no
        // plain one, which the trailing & tells apart from the suffixed names.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        back(activity); // reported after all earlier reports
        standIn.awaitLog("op1=REPORT_LANDPAGE_EXIT");
        standIn.awaitLog("op1=REPORT_USER_STAYINWX_MEANTIME");
        standIn.awaitLog("op1=REPORT_USER_STAYINWX_SHORT");
        assertFalse(standIn.log().toString().contains("op1=REPORT_USER_STAYINWX&"));
    }
}
