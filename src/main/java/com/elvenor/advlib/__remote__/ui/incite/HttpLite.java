/*
 * Runs GET requests on a shared cached thread pool and reports through an HttpCallback on that
 * worker thread. request builds the URL with query parameters, fails on any status but 200, and
 * reads the body as UTF-8. deliver then parses it into a ResponseBody only when the callback's
 * class names ResponseBody as its type argument; otherwise it passes null.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import com.elvenor.advlib.__remote__.core.ICliUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET requests off the main thread; a callback typed ResponseBody gets the parsed JSON answer.
 */
public class HttpLite {
    private static final HttpLite sInstance = new HttpLite();
    private static final int TIMEOUT = 10000;
    /**
     * A cached pool gives each request an idle or new thread, so calls never queue behind one
     * another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static HttpLite get() {
        return sInstance;
    }

    /**
     * With a null callback the request is fire and forget; its result and errors are dropped.
     */
    public <T> void doGet(final String url, final Map<String, String> params, final HttpCallback<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = request(url, params);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFail(e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.deliver(body);
                }
            }
        });
    }

    /**
     * Both connecting and reading time out after 10 seconds.
     */
    private static String request(String url, Map<String, String> params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ICliUtils.HTTPUtils.withQuery(url, params)).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code + " from " + url);
        }
        InputStream input = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            input.close();
        }
    }

    public abstract static class HttpCallback<T> {
        public abstract void onSuccess(T data);

        public void onFail() {
        }

        /**
         * The default forwards to the no-argument onFail, so subclasses may override either one.
         */
        public void onFail(Exception e) {
            onFail();
        }

        @SuppressWarnings("unchecked")
        void deliver(String body) {
            // Reads the type argument from the declared superclass, so it works for a direct
            // subclass such as new HttpCallback<ResponseBody>(){}; a raw callback gets null.
            Type type = getClass().getGenericSuperclass();
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getActualTypeArguments()[0] == ResponseBody.class) {
                try {
                    onSuccess((T) new ResponseBody(body));
                } catch (Exception e) {
                    // Invalid JSON, and any exception thrown inside onSuccess, lands here.
                    onFail(e);
                }
            } else {
                onSuccess(null);
            }
        }
    }
}
