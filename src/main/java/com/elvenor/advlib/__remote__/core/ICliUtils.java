/*
 * Static helpers of the SDK grouped in nested classes, for JSON, images, trace reports, packages
 * and intents, device brands, URLs and file names, pixels, runnables, networks and version
 * strings. Every trace report goes through SingleReport, which builds a GET of TRACE_URL with the
 * map as its query through HTTPUtils.withQuery and sends it with NetUtils.simple_request, logging
 * any failure instead of throwing. The image downloads block on the network on the calling thread,
 * so callers such as ImageLoader run them off the main thread.
 */
package com.elvenor.advlib.__remote__.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.elvenor.advlib.__remote__.core.coreutils.NetUtils;
import com.elvenor.advlib.core.ICliBundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ICliUtils {
    public static final String TRACE_URL = "http://rcv.tracking.example/trace";

    public static class JSONUtils {
        public static String[] JSONArrayToString(JSONArray jarray) {
            // A null array gives null and an empty array an empty String[]; each element goes
            // through optString, so numbers arrive as their text.
            if (jarray == null) {
                return null;
            }
            String[] result = new String[jarray.length()];
            for (int counter = 0; counter < jarray.length(); counter++) {
                result[counter] = jarray.optString(counter);
            }
            return result;
        }

        public static int getIntValue(JSONObject jobject, String key) {
            // A missing key, or a value that can't be read as an int, gives 0.
            return jobject.optInt(key, 0);
        }
    }

    public static Bitmap DownloadImage(String url) {
        try {
            // Any failure, a malformed URL or an I/O error, is logged and gives null;
            // BitmapFactory also gives null for data it can't decode.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                // The finally closes the stream even when decoding throws.
                input.close();
            }
        } catch (Exception e) {
            Log.e("ICliUtils", "Cannot download image " + url + ": " + e.getMessage());
            return null;
        }
    }

    public static ICliBundle DownloadAllImage(ICliBundle bundle) {
        // Fills bmparr in the order of bmpurlarr, one download after another on the calling
        // thread; a failed image leaves null in its slot, and a null bmpurlarr leaves bmparr as it
        // was. The same bundle is returned.
        if (bundle.bmpurlarr != null) {
            bundle.bmparr = new Bitmap[bundle.bmpurlarr.length];
            for (int counter = 0; counter < bundle.bmpurlarr.length; counter++) {
                bundle.bmparr[counter] = DownloadImage(bundle.bmpurlarr[counter]);
            }
        }
        return bundle;
    }

    /**
     * One GET of the trace URL with the map as its query.
     */
    public static void SingleReport(Map<String, String> data) {
        try {
            // Exceptions from building or sending the URL are logged here, so no caller ever sees
            // them.
            NetUtils.simple_request(HTTPUtils.withQuery(TRACE_URL, data));
        } catch (Exception e) {
            Log.e("ICliUtils", "Trace report failed: " + e.getMessage());
        }
    }

    public static void traceSingleReport(Context context, Class<?> who, String search_id, String t, String op1, String op2) {
        // Calls SingleReport directly on the calling thread, unlike AdRequest and BugMan, which
        // start a thread for it; opt_v is fixed at "1.635" and the log line is tagged with the
        // caller class's simple name.
        Map<String, String> data = new TreeMap<String, String>();
        data.put("iclicashsid", search_id);
        data.put("t", t);
        data.put("op1", op1);
        data.put("op2", op2);
        data.put("opt_v", "1.635");
        Log.i(who.getSimpleName(), "trace " + t + " " + op1);
        SingleReport(data);
    }

    public static class APKUtils {
        private static final String DEEPLINK_SCHEME = "aiclkdp://";

        /**
         * aiclkdp://intent:...#Intent;...;end -- the intent URI after the scheme; null where it does not parse.
         */
        public static Intent deepLinkDecode(Context context, String url) {
            // A null url, or one without the scheme, gives null before any parsing.
            if (url == null || !url.startsWith(DEEPLINK_SCHEME)) {
                return null;
            }
            try {
                // Only the part after the scheme is parsed as an intent URI; a parse error gives
                // null.
                return Intent.parseUri(url.substring(DEEPLINK_SCHEME.length()), Intent.URI_INTENT_SCHEME);
            } catch (Exception e) {
                return null;
            }
        }

        public static String getPackageName(Context context, String apkPath) {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            // "none" is returned when the archive can't be read or names no package.
            return info == null || info.packageName == null ? "none" : info.packageName;
        }

        public static Intent getTargetAppNameEntry(Context context, String packageName) {
            // Null where the package is not installed or has no launcher entry.
            return context.getPackageManager().getLaunchIntentForPackage(packageName);
        }

        public static String getOwnerAppName(Context context) {
            PackageManager pm = context.getPackageManager();
            return String.valueOf(context.getApplicationInfo().loadLabel(pm));
        }
    }

    public static class IdiotBrandChecker {
        private static boolean is(String brand) {
            // Either the manufacturer or the brand may match, case ignored.
            return brand.equalsIgnoreCase(Build.MANUFACTURER) || brand.equalsIgnoreCase(Build.BRAND);
        }

        public static boolean isOppo() {
            return is("oppo");
        }

        public static boolean isVivoMarshmallow() {
            // True only on vivo devices running Android 6.0 (M) or later.
            return is("vivo") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }

        public static boolean isHuawei() {
            return is("huawei");
        }
    }

    public static class HTTPUtils {
        /**
         * The URL with the parameters appended as its (further) query.
         */
        public static String withQuery(String url, Map<String, String> params) throws UnsupportedEncodingException {
            StringBuilder target = new StringBuilder(url);
            if (params != null) {
                char separator = url.contains("?") ? '&' : '?';
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Keys and values are URL-encoded as UTF-8; a null value is sent as the text
                    // "null".
                    target.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    separator = '&';
                }
            }
            return target.toString();
        }

        /**
         * Captures a Content-Disposition filename, quoted or not, up to the next quote or
         * semicolon.
         */
        private static final Pattern DISPOSITION_NAME = Pattern.compile("filename=\"?([^\";]+)");

        public static String guessFileName(String url, String disposition, String mime, String fallback, String ext) {
            String name = null;
            // A null disposition is matched as empty, so the name falls back to the URL's last
            // path segment.
            Matcher matcher = DISPOSITION_NAME.matcher(disposition == null ? "" : disposition);
            if (matcher.find()) {
                name = matcher.group(1);
            } else {
                name = Uri.parse(url).getLastPathSegment();
            }
            if (TextUtils.isEmpty(name)) {
                name = fallback;
            }
            // ".ext" is appended unless the name already ends with it, e.g. "video" with ext "apk"
            // gives "video.apk".
            return name.endsWith("." + ext) ? name : name + "." + ext;
        }
    }

    public static class PixelUtils {
        public static int dp2px(Context context, float dp) {
            // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 3 dp at density 1.5
            // gives 4.5 + 0.5 = 5.
            return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    public static class RunnableGroup implements Runnable {
        private final List<Runnable> runnables = new ArrayList<Runnable>();

        public void append(Runnable runnable) {
            runnables.add(runnable);
        }

        @Override
        public void run() {
            // Runs them in the order appended, on the thread calling run; an exception in one
            // stops those after it.
            for (Runnable runnable : runnables) {
                runnable.run();
            }
        }
    }

    public static class NetworkUtils {
        /**
         * @return the ConnectivityManager type of the active network, -1 where there is none
         */
        public static int getNetworkType(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // getType gives a ConnectivityManager constant such as TYPE_WIFI or TYPE_MOBILE.
            return info == null ? -1 : info.getType();
        }
    }

    /**
     * "1.6.35-beta (2)" to "1.6.35"
     */
    public static String TrimVersion(String version) {
        if (version == null) {
            return "";
        }
        // Keeps the first run of dot-separated digits, so "v2" gives "2", while text without any
        // digit comes back unchanged.
        Matcher matcher = Pattern.compile("\\d+(\\.\\d+)*").matcher(version);
        return matcher.find() ? matcher.group() : version;
    }
}
