/*
 * Tests the SnippetUtils treat methods, which turn one JSON ad snippet into an ICliBundle and fill
 * the report URLs of the AdRequest passed with it. Each test checks the bundle's fields and its
 * tracking bundle, then the request's impression and click arrays. Image fetches and the video ad
 * call go to the StandIn rule's server, whose log shows which requests were made.
 */
package com.elvenor.advlib.__remote__.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;
import android.util.Pair;

import com.elvenor.advlib.StandIn;
import com.elvenor.advlib.__remote__.core.coreutils.NetUtils;
import com.elvenor.advlib.__remote__.core.coreutils.SnippetUtils;
import com.elvenor.advlib.core.ICliBundle;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SnippetUtilsTest {
    /**
     * Report fields shared by the literal snippets: imp and clk are checked by assertReports,
     * dp_url in the tracking bundle and dp_clk in the request's deep-link array.
     */
    private static final String REPORTS = "\"imp\":[\"http://r.example/imp\"],\"clk\":[\"http://r.example/clk\"],"
            + "\"dp_url\":\"app://open\",\"dp_clk\":[\"http://r.example/dp\"]";
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * The setImageAutoDownload flag is what makes the treat methods fetch bitmaps; the image test
     * below shows no bitmap array without it.
     */
    private static AdRequest autoDownload() {
        Bundle config = new Bundle();
        config.putBoolean("setImageAutoDownload", true);
        return new AdRequest(config);
    }

    private static void assertReports(AdRequest request) {
        assertArrayEquals(new String[]{"http://r.example/imp"}, request.onShowedReportURL);
        assertArrayEquals(new String[]{"http://r.example/clk"}, request.onClickReportURL);
    }

    @Test
    public void textIconTreatFillsTheBundleAndTheRequest() throws Exception {
        AdRequest request = autoDownload();
        ICliBundle bundle = SnippetUtils.text_icon_treat("{\"title\":\"T\",\"desc\":\"D\",\"duration\":5,\"c_url\":\"http://l.example/\","
                + "\"url\":\"http://cdn.example/logo.png\",\"ext_urls\":[\"http://cdn.example/solarcoin.png\"],\"width\":48,\"height\":40,"
                + "\"sub_category\":\"2\",\"activation_url\":[{\"time\":0,\"imp_url\":[\"http://a.example/activate\"]}]," + REPORTS + "}", 0, request);
        // One joined string checks six fields at once: desc lands in content, duration 5 in
        // video_duration, and c_url in onClickURL.
        assertEquals("T D 5 http://l.example/ 48 40", bundle.title + " " + bundle.content + " " + bundle.video_duration + " "
                + bundle.onClickURL + " " + bundle.img_width + " " + bundle.img_height);
        // The main url comes first and each ext_urls entry after it, and with auto-download on,
        // both bitmaps are fetched.
        assertArrayEquals(new String[]{"http://cdn.example/logo.png", "http://cdn.example/solarcoin.png"}, bundle.bmpurlarr);
        assertNotNull(bundle.bmparr[0]);
        assertNotNull(bundle.bmparr[1]);
        // sub_category arrives as the string "2" but is read back as an int.
        assertEquals(2, bundle.tbundle.getInt("sub_category"));
        assertEquals("app://open", bundle.tbundle.getString("dp_url"));
        // activation_url becomes a map from each entry's time to its imp_url array; here time 0
        // holds one URL.
        assertArrayEquals(new String[]{"http://a.example/activate"},
                ((Map<Integer, String[]>) bundle.tbundle.getSerializable("activation_url")).get(0));
        assertReports(request);
        assertArrayEquals(new String[]{"http://r.example/dp"}, request.onDpShowedReportURL);
    }

    @Test
    public void imageTreatDownloadsOnlyWhenConfigured() throws Exception {
        String snippet = "{\"url\":\"http://cdn.example/logo.png\",\"title\":\"T\",\"desc\":\"D\"," + REPORTS + "}";
        AdRequest request = autoDownload();
        ICliBundle bundle = SnippetUtils.image_treat(snippet, 0, request);
        assertNotNull(bundle.bmparr[0]);
        assertEquals("T D app://open", bundle.img_extra_title + " " + bundle.img_extra_desc + " " + bundle.tbundle.getString("dp_url"));
        assertReports(request);
        // The same snippet with no config gives a null bitmap array, and the log still holds only
        // the one image fetch from the first call.
        assertNull(SnippetUtils.image_treat(snippet, 0, new AdRequest(null)).bmparr);
        assertEquals(1, standIn.log().size());
    }

    @Test
    public void videoTreatTakesTheAdApiSnippetAndItsPerSecondUrls() throws Exception {
        Bundle cmd = new Bundle();
        cmd.putString("cmd", "{\"adslotid\":\"video\"}");
        AdRequest request = new AdRequest(null);
        // The snippet is the server's answer for the video slot, so the URLs checked below come
        // from that answer.
        String snippet = NetUtils.Request("http://api.adserve.example/api/ad", new Pair<>(cmd, request));
        ICliBundle bundle = SnippetUtils.video_treat(snippet, 0, request);
        assertEquals("http://cdn.example/video.mp4 3", bundle.content_url + " " + bundle.video_duration);
        assertNotNull(bundle.bmparr[0]);
        // Three per-second entries match the 3-second duration read above, and entry 1 holds the
        // s=1 URL.
        assertEquals(3, request.scaleShowedReportURL.size());
        assertArrayEquals(new String[]{"http://rcv.tracking.example/vimp?s=1"}, request.scaleShowedReportURL.get(1));
        assertArrayEquals(new String[]{"http://rcv.tracking.example/imp?slot=video"}, request.onShowedReportURL);
        // A video_imp entry with a time but no URL array makes video_treat throw JSONException.
        assertThrows(JSONException.class, () -> SnippetUtils.video_treat("{\"video_imp\":[{\"time\":0}]}", 0, request));
    }

    @Test
    public void bottomingTreatKeepsTheUnionSlot() throws Exception {
        AdRequest request = new AdRequest(null);
        ICliBundle bundle = SnippetUtils.bottoming_treat("{\"union\":\"u\",\"appid\":\"1\",\"adslotid\":\"2\"," + REPORTS + "}", 0, request);
        // The union, appid and adslotid fields are kept together in a nested bottoming bundle
        // inside tbundle, while the shared report URLs still reach the request.
        Bundle bottoming = bundle.tbundle.getBundle("bottoming");
        assertEquals("u 1 2", bottoming.getString("union") + " " + bottoming.getString("appid") + " " + bottoming.getString("adslotid"));
        assertReports(request);
    }
}
