/*
 * Robolectric tests for InciteDialog on a plain Activity. Both constructors, one taking a
 * search-id Bundle and one taking an ICliBundle plus an AdRequest, must show the dialog, pass
 * progress to its InciteProgress view, and report show and dismiss under that bundle's search_id.
 * A second test sets the device manufacturer and clicks the install tutorial span, which must
 * expand. It then clicks the RoundRectButton jump, which must start that manufacturer's settings
 * action, and both steps must be reported.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import static com.elvenor.advlib.__remote__.framework.Ch4omeFw.LandingPageTest.find;
import static com.elvenor.advlib.__remote__.framework.Ch4omeFw.LandingPageTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.elvenor.advlib.StandIn;
import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.core.ICliBundle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InciteDialogTest {
    @Rule
    public final StandIn standIn = new StandIn();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
    }

    private static Bundle tbundle(String searchId) {
        Bundle tbundle = new Bundle();
        tbundle.putString("search_id", searchId);
        return tbundle;
    }

    /**
     * Reads the private progress field of the InciteProgress found in the dialog's view tree; the
     * field holds a fraction, so setProgress(40) reads back as 0.4.
     */
    private static float progress(InciteDialog dialog) {
        return ReflectionHelpers.getField(find(dialog.getWindow().getDecorView(), InciteProgress.class), "progress");
    }

    @Test
    public void bothConstructorsShowTakeProgressAndReportShowAndDismiss() throws Exception {
        InciteDialog first = new InciteDialog(activity, 30, tbundle("s1"));
        first.show();
        first.setProgress(40);
        assertEquals(0.4f, progress(first), 1e-6);
        first.dismiss();
        // Each report carries iclicashsid taken from search_id, and the show report is also tagged
        // t=apkdown.
        standIn.awaitLog("iclicashsid=s1", "op1=INCITE_POPUP_SHOW", "t=apkdown");
        standIn.awaitLog("iclicashsid=s1", "op1=INCITE_POPUP_DISMISS");

        ICliBundle ad = new ICliBundle();
        ad.tbundle = tbundle("s2");
        // This constructor takes its search_id from ad.tbundle, so the reports from this dialog
        // carry s2.
        InciteDialog second = new InciteDialog(activity, 30, ad, new AdRequest(null));
        second.show();
        assertTrue(second.isShowing());
        // The asynchronous setter takes effect only after the main looper is idled; then 75 reads
        // back as 0.75.
        second.asyncSetProgress(75);
        ShadowLooper.idleMainLooper();
        assertEquals(0.75f, progress(second), 1e-6);
        second.dismiss();
        standIn.awaitLog("iclicashsid=s2", "op1=INCITE_POPUP_SHOW", "t=apkdown");
        standIn.awaitLog("iclicashsid=s2", "op1=INCITE_POPUP_DISMISS");
    }

    @Test
    public void oppoAndVivoGetTheTutorialAndTheirSettingsJump() throws Exception {
        // Each row pairs a manufacturer string with the intent action its settings jump must
        // start; the manufacturer is also used as search_id, so each round's reports can be told
        // apart.
        String[][] brands = {{"OPPO", "android.settings.ACTION_PACKAGE_INSTALL_SETTINGS"}, {"vivo", "com.iqoo.secure.PERMISSION_MANAGER"}};
        for (String[] brand : brands) {
            ShadowBuild.setManufacturer(brand[0]);
            InciteDialog dialog = new InciteDialog(activity, 30, tbundle(brand[0]));
            dialog.show();
            TextView tutorial = (TextView) withText(dialog.getWindow().getDecorView(), "安装出现问题?");
            ((Spanned) tutorial.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(tutorial);
            assertTrue(tutorial.getText().toString().contains("允许"));
            RoundRectButton jump = find(dialog.getWindow().getDecorView(), RoundRectButton.class);
            // The jump button must be visible for both of these manufacturers.
            assertEquals(View.VISIBLE, jump.getVisibility());
            jump.performClick();
            assertEquals(brand[1], shadowOf(activity).getNextStartedActivity().getAction());
            standIn.awaitLog("iclicashsid=" + brand[0], "op1=EXPAND_INSTALL_TUTORIAL");
            standIn.awaitLog("iclicashsid=" + brand[0], "op1=JUMP_INSTALL_SETTINGS");
        }
    }
}
