/*
 * Robolectric tests for the badge that AddWXView.generator builds from an ad bundle. Each test
 * builds an ICliBundle with ad(), passes it to generator, then checks the returned view, the
 * clipboard, the started activity or the logged reports. The tests expect no badge unless
 * exp_feature includes 400 and wx_name is non-empty. The shown id is the part of wx_name before
 * the space. The badge's pulse AnimatorSet runs only while the badge is attached to a window.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvenor.advlib.StandIn;
import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.core.ICliBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AddWXViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Builds the smallest ad bundle the badge reads: search_id s1, which appears in the reports as
     * iclicashsid=s1, exp_feature, and wx_name nested in a "weixin" sub-bundle.
     */
    private static ICliBundle ad(String exp_feature, String wx_name) {
        ICliBundle bundle = new ICliBundle();
        bundle.tbundle.putString("search_id", "s1");
        bundle.tbundle.putString("exp_feature", exp_feature);
        Bundle weixin = new Bundle();
        weixin.putString("wx_name", wx_name);
        bundle.tbundle.putBundle("weixin", weixin);
        return bundle;
    }

    @Test
    public void clickCopiesTheIdOpensWeChatAndReportsTheStay() throws Exception {
        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Both the activity and the launcher filter must be registered so that a MAIN/LAUNCHER
        // intent for that package resolves; without them the click starts nothing, which the
        // second test relies on.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(weChat);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(weChat, launcher);

        AddWXView badge = AddWXView.generator(new AdRequest(null), app, ad("101,400", "wxid_stand add me"));
        // Child 2 holds the id: "wxid_stand add me" is shown as "wxid_stand", the part before the
        // space.
        assertEquals("wxid_stand", ((TextView) badge.getChildAt(2)).getText().toString());
        badge.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("wxid_stand", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(weChat, shadowOf(app).getNextStartedActivity().getComponent());
        standIn.awaitLog("iclicashsid=s1&op1=REPORT_USER_WXICON_ONCLICK&op2=ON_BANNER");

        // Moving the main looper 15 seconds ahead lets the delayed stay reports fire; the loop
        // then waits for all four variants: _MEANTIME, _SHORT, no suffix and _LONG.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        for (String stay : new String[]{"_MEANTIME&", "_SHORT&", "&", "_LONG&"}) {
            standIn.awaitLog("op1=REPORT_ICON_STAYINWX" + stay + "op2=NONE");
        }
    }

    @Test
    public void badgeNeedsExperiment400AndAnIdAndReportsWithoutWeChat() throws Exception {
        // Experiment 401 alone does not qualify, and neither does an empty id; both return null
        // instead of a badge.
        assertNull(AddWXView.generator(new AdRequest(null), app, ad("401", "wxid_stand")));
        assertNull(AddWXView.generator(new AdRequest(null), app, ad("400", "")));
        AddWXView.generator(new AdRequest(null), app, ad("400", "wxid_stand")).performClick();
        // No launcher activity is registered in this test, so nothing starts, yet the click is
        // still reported.
        assertNull(shadowOf(app).getNextStartedActivity());
        standIn.awaitLog("op1=REPORT_USER_WXICON_ONCLICK");
    }

    @Test
    public void badgeFitsALongIdAndAnimatesOnlyInAWindow() {
        AddWXView badge = AddWXView.generator(new AdRequest(null), app, ad("400", "wxid_a_rather_long_stand_in_id_0123456789"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(badge);
        badge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        View icon = badge.getChildAt(0), title = badge.getChildAt(1), id = badge.getChildAt(2);
        // The width is the icon width plus the id's measured width, so the long id, rather than
        // the title, sets the width of the text column.
        assertEquals(icon.getLayoutParams().width + id.getMeasuredWidth(), badge.getMeasuredWidth());
        // The height is the taller of the icon and the title stacked over the id.
        assertEquals(Math.max(icon.getLayoutParams().height, title.getMeasuredHeight() + id.getMeasuredHeight()), badge.getMeasuredHeight());

        // mAnimSet is read reflectively; removing the badge from its parent must stop it, and
        // setting the badge as content again must restart it.
        AnimatorSet pulse = ReflectionHelpers.getField(badge, "mAnimSet");
        assertTrue(pulse.isStarted());
        ((ViewGroup) badge.getParent()).removeView(badge);
        assertFalse(pulse.isStarted());
        activity.setContentView(badge);
        assertTrue(pulse.isStarted());
    }
}
