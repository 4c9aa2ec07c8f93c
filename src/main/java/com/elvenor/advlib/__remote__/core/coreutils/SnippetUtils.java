/*
 * Parses one ad creative's JSON into an ICliBundle, with one parser per creative kind: text with
 * icons, a single image, video, and a bottoming creative that holds only union, appid and adslotid
 * strings. Each parser also copies any imp and clk URL lists it finds onto the supplied AdRequest,
 * so it changes the request as well as returning a bundle. A field is read only when present, but
 * a present field of the wrong type throws JSONException out of the parser. Images are downloaded
 * inline when the request's setImageAutoDownload config is set, and always for video logos, so a
 * parser can block on the network.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.core.ICliBundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnippetUtils {
    /**
     * Turns an array of {"time": n, "imp_url": [...]} objects into a map from time to URL list,
     * and a missing key throws JSONException. A repeated time keeps the last entry: times 5, 10, 5
     * give a two-entry map whose key 5 holds the third object's URLs.
     */
    private static HashMap<Integer, String[]> timeTickFetch(JSONArray jarray) throws JSONException {
        HashMap<Integer, String[]> aurl_list = new HashMap<Integer, String[]>();
        for (int counter = 0; counter < jarray.length(); counter++) {
            JSONObject item = jarray.getJSONObject(counter);
            int time = item.getInt("time");
            String[] impurl = ICliUtils.JSONUtils.JSONArrayToString(
                    item.getJSONArray("imp_url")
            );
            // A null conversion counts as a malformed item, so the whole parse fails rather than
            // storing a null list.
            if (impurl == null) {
                throw new JSONException("found no `imp_url` in `video_imp` params");
            }
            aurl_list.put(time, impurl);
        }
        return aurl_list;
    }

    public static ICliBundle text_icon_treat(String content, int interaction_type, AdRequest effect_req) throws JSONException {
        JSONObject jcontent = new JSONObject(content);
        ICliBundle bundle = new ICliBundle();
        JSONArray imgarray = null;
        if (jcontent.has("title")) {
            bundle.title = jcontent.getString("title");
        }
        if (jcontent.has("desc")) {
            bundle.content = jcontent.getString("desc");
        }
        // If ext_urls is not an array, the error is swallowed and only the main url is used.
        if (jcontent.has("ext_urls")) {
            try {
                imgarray = jcontent.getJSONArray("ext_urls");
            } catch (JSONException je) {
            }
        }
        if (jcontent.has("duration")) {
            bundle.video_duration = jcontent.getInt("duration");
        }
        if (jcontent.has("c_url")) {
            bundle.onClickURL = jcontent.getString("c_url");
        }
        // The main url comes first, then ext_urls in order: url "u" with ext_urls ["a","b"] gives
        // ["u","a","b"]. ext_urls is dropped when url is absent, and a non-string element makes
        // the cast throw ClassCastException rather than JSONException.
        if (jcontent.has("url")) {
            if (imgarray == null) {
                bundle.bmpurlarr = new String[1];
                bundle.bmpurlarr[0] = jcontent.getString("url");
            } else {
                bundle.bmpurlarr = new String[imgarray.length() + 1];
                bundle.bmpurlarr[0] = jcontent.getString("url");
                for (int counter = 0; counter < imgarray.length(); counter++) {
                    bundle.bmpurlarr[counter + 1] = (String) imgarray.get(counter);
                }
            }

            // Auto-download defaults to false and runs only when a url was present; the bundle
            // that DownloadAllImage returns replaces this one.
            Boolean ifImageAutoDownload = (Boolean) effect_req.peekConfig("setImageAutoDownload", Boolean.class, false);
            if (ifImageAutoDownload) {
                bundle = ICliUtils.DownloadAllImage(bundle);
            }
        }
        if (jcontent.has("width")) {
            bundle.img_width = jcontent.getInt("width");
        }
        if (jcontent.has("height")) {
            bundle.img_height = jcontent.getInt("height");
        }
        // Tracking lists go onto the request, not into the bundle. dp_url itself stays in tbundle
        // while its dp_clk list goes to the request.
        if (jcontent.has("imp")) {
            effect_req.setOnShowedReportURL(ICliUtils.JSONUtils.JSONArrayToString(jcontent.getJSONArray("imp")));
        }
        if (jcontent.has("clk")) {
            effect_req.setOnClickReportURL(ICliUtils.JSONUtils.JSONArrayToString(jcontent.getJSONArray("clk")));
        }
        if (jcontent.has("dp_url")) {
            bundle.tbundle.putString("dp_url", jcontent.getString("dp_url"));
        }
        if (jcontent.has("dp_clk")) {
            effect_req.setOnDpShowedReportURL(ICliUtils.JSONUtils.JSONArrayToString(jcontent.getJSONArray("dp_clk")));
        }
        // The time-to-URL map is stored in tbundle as a Serializable, and one malformed entry
        // aborts the whole parse.
        if (jcontent.has("activation_url")) { // 添加APP激活事件检测
            JSONArray aurl_jlist = jcontent.getJSONArray("activation_url");
            HashMap aurl_list = timeTickFetch(aurl_jlist);
            bundle.tbundle.putSerializable("activation_url", aurl_list);
        }
        if (jcontent.has("sub_category")) {
            bundle.tbundle.putInt("sub_category", ICliUtils.JSONUtils.getIntValue(jcontent, "sub_category"));
        }
        return bundle;
    }

    /**
     * Handles a single-image creative. Here title and desc go to the img_extra_* fields instead of
     * title and content, and ext_urls, duration and sub_category are not read.
     */
    public static ICliBundle image_treat(String content, int interaction_type, AdRequest effect_req) throws JSONException {
        JSONObject jcontent = new JSONObject(content);
        ICliBundle bundle = new ICliBundle();
        if (jcontent.has("c_url")) {
            bundle.onClickURL = jcontent.getString("c_url");
        }
        if (jcontent.has("url")) {
            bundle.bmpurlarr = new String[1];
            bundle.bmpurlarr[0] = jcontent.getString("url");
            // Unlike text_icon_treat, this downloads only the one image, straight into bmparr, and
            // only when the flag is true; it defaults to false.
            Boolean ifImageAutoDownload = (Boolean) effect_req.peekConfig("setImageAutoDownload", Boolean.class, false);
            if (ifImageAutoDownload) {
                bundle.bmparr = new Bitmap[1];
                bundle.bmparr[0] = ICliUtils.DownloadImage(jcontent.getString("url"));
            }
        }
        if (jcontent.has("width")) {
            bundle.img_width = jcontent.getInt("width");
        }
        if (jcontent.has("height")) {
            bundle.img_height = jcontent.getInt("height");
        }
        if (jcontent.has("imp")) {
            effect_req.setOnShowedReportURL(ICliUtils.JSONUtils.JSONArrayToString(jcontent.getJSONArray("imp")));
        }
        if (jcontent.has("clk")) {
            effect_req.setOnClickReportURL(ICliUtils.JSONUtils.JSONArrayToString(jcontent.getJSONArray("clk")));
        }
        if (jcontent.has("title")) {
            bundle.img_extra_title = jcontent.getString("title");
        }
        if (jcontent.has("desc")) {
            bundle.img_extra_desc = jcontent.getString("desc");
        }
        if (jcontent.has("dp_url")) {
            bundle.tbundle.putString("dp_url", jcontent.getString("dp_url"));
        }
        if (jcontent.has("dp_clk")) {
            effect_req.setOnDpShowedReportURL(ICliUtils.JSONUtils.JSONArrayToString(jcontent.getJSONArray("dp_clk")));
        }
        /* 添加APP激活事件检测 */
        if (jcontent.has("activation_url")) {
            JSONArray aurl_jlist = jcontent.getJSONArray("activation_url");
            HashMap aurl_list = timeTickFetch(aurl_jlist);
            bundle.tbundle.putSerializable("activation_url", aurl_list);
        }
        return bundle;
    }

    /**
     * Handles a video creative: url is stored as content_url, the logo is the only image, and
     * video_imp holds time-keyed impression URLs.
     */
    public static ICliBundle video_treat(String content, int interaction_type, AdRequest effect_req) throws JSONException {
        JSONObject jcontent = new JSONObject(content);
        ICliBundle bundle = new ICliBundle();
        if (jcontent.has("url")) {
            bundle.content_url = jcontent.getString("url");
        }
        if (jcontent.has("c_url")) {
            bundle.onClickURL = jcontent.getString("c_url");
        }
        if (jcontent.has("duration")) {
            bundle.video_duration = jcontent.getInt("duration");
        }
        // The logo is downloaded whenever logo_url is present, whatever setImageAutoDownload says,
        // so this call blocks on the network.
        if (jcontent.has("logo_url")) {
            bundle.bmpurlarr = new String[1];
            bundle.bmpurlarr[0] = jcontent.getString("logo_url");
            bundle.bmparr = new Bitmap[1];
            bundle.bmparr[0] = ICliUtils.DownloadImage(jcontent.getString("logo_url"));
        }
        if (jcontent.has("width")) {
            bundle.img_width = jcontent.getInt("width");
        }
        if (jcontent.has("height")) {
            bundle.img_height = jcontent.getInt("height");
        }
        // Each time key maps to its imp_url list, for example {5:[a], 15:[b]}, and the whole map
        // goes to setScaleShowedReportURL. A repeated time keeps only its last list.
        if (jcontent.has("video_imp")) {
            JSONArray video_imp_list = jcontent.getJSONArray("video_imp");
            Map<Integer, String[]> video_imp_dict_list = timeTickFetch(video_imp_list);
            effect_req.setScaleShowedReportURL(video_imp_dict_list);
        }
        if (jcontent.has("imp")) {
            effect_req.setOnShowedReportURL(ICliUtils.JSONUtils.JSONArrayToString(jcontent.getJSONArray("imp")));
        }
        if (jcontent.has("clk")) {
            effect_req.setOnClickReportURL(ICliUtils.JSONUtils.JSONArrayToString(jcontent.getJSONArray("clk")));
        }
        if (jcontent.has("title")) {
            bundle.img_extra_title = jcontent.getString("title");
        }
        if (jcontent.has("desc")) {
            bundle.img_extra_desc = jcontent.getString("desc");
        }
        if (jcontent.has("dp_url")) {
            bundle.tbundle.putString("dp_url", jcontent.getString("dp_url"));
        }
        if (jcontent.has("dp_clk")) {
            effect_req.setOnDpShowedReportURL(ICliUtils.JSONUtils.JSONArrayToString(jcontent.getJSONArray("dp_clk")));
        }
        return bundle;
    }

    /**
     * The result has no display fields, only a nested Bundle under "bottoming" that holds
     * whichever of union, appid and adslotid are present. The imp and clk lists still go to the
     * request.
     */
    public static ICliBundle bottoming_treat(String content, int interaction_type, AdRequest effect_req) throws JSONException {
        JSONObject jcontent = new JSONObject(content);
        ICliBundle bundle = new ICliBundle();
        Bundle bottoming = new Bundle();
        bundle.tbundle.putBundle("bottoming", bottoming);
        if (jcontent.has("union")) {
            bottoming.putString("union", jcontent.getString("union"));
        }
        if (jcontent.has("appid")) {
            bottoming.putString("appid", jcontent.getString("appid"));
        }
        if (jcontent.has("adslotid")) {
            bottoming.putString("adslotid", jcontent.getString("adslotid"));
        }
        if (jcontent.has("imp")) {
            effect_req.setOnShowedReportURL(ICliUtils.JSONUtils.JSONArrayToString(jcontent.getJSONArray("imp")));
        }
        if (jcontent.has("clk")) {
            effect_req.setOnClickReportURL(ICliUtils.JSONUtils.JSONArrayToString(jcontent.getJSONArray("clk")));
        }
        return bundle;
    }
}
