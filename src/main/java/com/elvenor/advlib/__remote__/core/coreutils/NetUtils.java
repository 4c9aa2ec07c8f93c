/*
 * Sends the ad library's HTTP calls. simple_request pings one or more URLs with a plain GET and
 * only logs replies other than 200. Request POSTs a JSON command string taken from a Bundle and
 * returns the reply body. Request maps HTTP status codes and socket timeouts to distinct
 * exceptions, so callers can tell an empty ad pool, a bad request or path and other server replies
 * apart. Both methods block the calling thread until the server answers or the connection fails.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.elvenor.advlib.__remote__.core.AdRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.NotActiveException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class NetUtils {
    public static final String API_REQ_TIMEOUT = "API_REQ_TIMEOUT";

    /**
     * Carries a message prefix, ABNORMAL_API_RESPONSE_ or TIMEOUT_API_RESPONSE, followed by the
     * status code or the timeout message.
     */
    private static class NetAPIException extends Exception {
        public NetAPIException(String msg) {
            super(msg);
        }

        public NetAPIException() {
        }
    }

    /**
     * Request uses this in milliseconds as both the connect and the read timeout, so each phase
     * can wait up to 10 s.
     */
    private static final int API_DEFAULT_TIMEOUT = 10000; /* 公共参数-超时设定 10s */

    /**
     * URLs are handled in order, and a malformed URL or an I/O error aborts the loop, skipping the
     * rest. A null varargs array is only logged. For a connection that is not HTTP the code stays
     * 0, so it is logged as a failure with code 0.
     */
    public static void simple_request(String... url) throws IOException, MalformedURLException, ArrayIndexOutOfBoundsException {
        if (url == null) {
            Log.e("ICliFactory", "Why simple request gives a null?");
        } else {
            for (String urlitem : url) {
                int rcode = 0;
                URL urlhandle = new URL(urlitem);
                URLConnection urlConnection = urlhandle.openConnection();
                urlConnection.connect();
                if (urlConnection instanceof HttpURLConnection) {
                    rcode = ((HttpURLConnection) urlConnection).getResponseCode();
                    ((HttpURLConnection) urlConnection).disconnect();
                } else if (urlConnection instanceof HttpsURLConnection) {
                    rcode = ((HttpsURLConnection) urlConnection).getResponseCode();
                }
                switch (rcode) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    default:
                        Log.e("Factory", "Report shown failed! req = " + urlitem + ", error code = " + String.valueOf(rcode));
                }
            }
        }
    }

    /**
     * Sends the Bundle's "cmd" string, or an empty body if it is absent, and returns a 200 body
     * with its line breaks dropped, because lines are appended without separators.
     */
    public static String Request(String baseUrl, Pair<Bundle, AdRequest> pair) throws IOException, NetAPIException {
        try {
            String response = null;
            URL urlreq = new URL(baseUrl);
            HttpURLConnection urlhandle = (HttpURLConnection) urlreq.openConnection();
            urlhandle.setRequestProperty("Content-Type", "application/json");
            urlhandle.setRequestMethod("POST");
            urlhandle.setDoInput(true);
            urlhandle.setDoOutput(true);
            urlhandle.setConnectTimeout(API_DEFAULT_TIMEOUT);
            urlhandle.setReadTimeout(API_DEFAULT_TIMEOUT);
            // getBytes uses the platform default charset. The stream is closed before
            // getResponseCode, which sends the request and waits for the reply.
            urlhandle.getOutputStream().write(pair.first.getString("cmd", "").getBytes());
            urlhandle.getOutputStream().flush();
            urlhandle.getOutputStream().close();
            int response_code = urlhandle.getResponseCode();
            switch (response_code) {
                // A -1 means no valid HTTP status line was read; the method then returns null
                // instead of throwing.
                case -1:
                    break;
                case HttpURLConnection.HTTP_OK:
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlhandle.getInputStream()))) {
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line);
                        }
                    }
                    response = sb.toString();
                    break;
                // NotActiveException is an IOException, so callers catching IOException also catch
                // a 204 empty pool. 400 and 404 become plain IOExceptions.
                case HttpURLConnection.HTTP_NO_CONTENT:
                    throw new NotActiveException("No more ADs from pool");
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    throw new IOException("Illegal request in form identity");
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new IOException("Illegal path");
                default:
                    throw new NetAPIException("ABNORMAL_API_RESPONSE_" + String.valueOf(response_code));
            }
            return response;
        } catch (SocketTimeoutException e) {
            throw new NetAPIException("TIMEOUT_API_RESPONSE: " + e.getMessage());
        }
    }
}
