/*
 * Holds one ad's configuration and the report URLs set on it, and sends its reports on background
 * threads. Play-second reports fire at most once per second, guarded by the scaleReported set
 * under its own lock. ReceiveReport copies the given map, adds the search id and hands it to
 * ICliUtils.SingleReport on a new thread.
 */
package com.elvenor.advlib.__remote__.core;

import android.os.Bundle;
import android.util.Log;

import com.elvenor.advlib.__remote__.core.coreutils.NetUtils;
import com.elvenor.advlib.core.ICliBundle;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One ad request: its configuration and the report URLs that its snippet hands in.
 */
public class AdRequest {
    private final Bundle config;
    String[] onShowedReportURL;
    String[] onClickReportURL;
    String[] onDpShowedReportURL;
    Map<Integer, String[]> scaleShowedReportURL;
    private final Set<Integer> scaleReported = new HashSet<Integer>();

    public AdRequest(Bundle config) {
        // A null config becomes Bundle.EMPTY, so peekConfig never reads from null.
        this.config = config != null ? config : Bundle.EMPTY;
    }

    public Object peekConfig(String key, Class<?> type, Object defaultValue) {
        Object value = config.get(key);
        // The stored value is returned only when it is an instance of type, so a missing key
        // (null) or a value of another class, such as an Integer asked for as String, gives
        // defaultValue.
        return type.isInstance(value) ? value : defaultValue;
    }

    public void setOnShowedReportURL(String[] urls) {
        onShowedReportURL = urls;
    }

    public void setOnClickReportURL(String[] urls) {
        onClickReportURL = urls;
    }

    public void setOnDpShowedReportURL(String[] urls) {
        onDpShowedReportURL = urls;
    }

    public void setScaleShowedReportURL(Map<Integer, String[]> urls) {
        scaleShowedReportURL = urls;
    }

    /**
     * Fires the URLs of the given second of play, once.
     */
    public void onScaledShowedReport(int second) {
        final String[] urls;
        synchronized (scaleReported) {
            // The check and the add run under one lock, so two threads reaching the same second
            // send it once; add returns false for a second already reported.
            if (scaleShowedReportURL == null || !scaleShowedReportURL.containsKey(second) || !scaleReported.add(second)) {
                return;
            }
            urls = scaleShowedReportURL.get(second);
        }
        // The request runs on its own thread so the caller is not held up by the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NetUtils.simple_request(urls);
                } catch (Exception e) {
                    Log.e("AdRequest", "video_imp report failed: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Sends one trace report of the map, with the ad's search id.
     */
    public void ReceiveReport(ICliBundle bundle, Map<String, String> report) {
        // The copy leaves the caller's map unchanged and gives the thread a map of its own;
        // TreeMap keeps the keys sorted.
        final Map<String, String> data = new TreeMap<String, String>(report);
        // Without a bundle, or with a bundle lacking search_id, "n/a" is sent.
        data.put("iclicashsid", bundle != null ? bundle.tbundle.getString("search_id", "n/a") : "n/a");
        new Thread(new Runnable() {
            @Override
            public void run() {
                ICliUtils.SingleReport(data);
            }
        }).start();
    }
}
