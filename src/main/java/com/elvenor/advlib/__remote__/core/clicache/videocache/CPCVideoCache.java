/*
 * prepare creates the cache folder, binds a server socket to a free loopback port and starts an
 * accept loop; each connection gets its own thread, which reads the request line, decodes the
 * video URL from the path, makes sure the file is cached and writes it back whole with a 200
 * response. getCacheBaseUrl builds the loopback URL that serve decodes, so both must keep the same
 * encoding. mStatus tells callers whether the server runs.
 */
package com.elvenor.advlib.__remote__.core.clicache.videocache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * A local HTTP server on 127.0.0.1 that serves each video from a file under the cache's "aiclk_video" folder,
 * fetching it from its own URL the first time.
 */
public class CPCVideoCache implements VideoCache {
    private static final String SUB_DIR = "aiclk_video";
    private final File mCacheDir;
    /**
     * 0 before prepare, 1 once the server runs, -1 after a failure or terminate; volatile so other
     * threads read the latest value.
     */
    private volatile int mStatus = 0;
    private ServerSocket mServer;

    public CPCVideoCache(Context context) {
        mCacheDir = new File(context.getCacheDir(), SUB_DIR);
    }

    @Override
    public synchronized void prepare() {
        try {
            mCacheDir.mkdirs();
            if (!mCacheDir.isDirectory()) {
                throw new IOException("no cache folder " + mCacheDir);
            }
            mServer = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    accept(mServer);
                }
            }, "CPCVideoCache").start();
            // Set only after the accept thread has started, so status 1 means the socket is bound.
            mStatus = 1;
        } catch (IOException e) {
            Log.e("CPCVideoCache", "Cannot prepare the video cache: " + e.getMessage());
            mStatus = -1;
        }
    }

    @Override
    public int getCliCashStatus() {
        return mStatus;
    }

    @Override
    public synchronized void terminate() {
        mStatus = -1;
        try {
            if (mServer != null) {
                // Closing the socket makes the blocked accept throw, and the loop then ends
                // because isClosed is true.
                mServer.close();
            }
        } catch (IOException e) {
            Log.e("CPCVideoCache", "close: " + e.getMessage());
        }
    }

    @Override
    public String getCacheBaseUrl(String url) {
        try {
            return "http://127.0.0.1:" + mServer.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            return url;
        }
    }

    private void accept(ServerSocket server) {
        // An IOException from accept is logged and the loop checks isClosed again, so the loop
        // ends only once the socket is closed.
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }).start();
            } catch (IOException e) {
                Log.i("CPCVideoCache", "server closed");
            }
        }
    }

    private void serve(Socket client) {
        try {
            // "GET /<encoded video url> HTTP/1.1"
            String[] request = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine().split(" ");
            // substring(1) drops the leading "/" before the path is decoded back to the video URL.
            String url = URLDecoder.decode(request[1].substring(1), "UTF-8");
            File file = cached(url);
            OutputStream out = client.getOutputStream();
            // The whole file is always sent with a 200, without Range handling; Content-Length is
            // the cached file's size and the connection closes after it.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: " + file.length()
                    + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            copy(new FileInputStream(file), out);
            out.flush();
        } catch (Exception e) {
            Log.e("CPCVideoCache", "Cannot serve: " + e.getMessage());
        } finally {
            try {
                // Runs on success and on every failure, such as a failed fetch, so no client
                // socket is left open.
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The cached file of a video, fetched once.
     */
    private File cached(String url) throws IOException {
        // The file name is the hex of the URL's hashCode, so URLs with equal hashes share one
        // file.
        File file = new File(mCacheDir, Integer.toHexString(url.hashCode()) + ".mp4");
        // Locking the instance lets only one thread fetch at a time, so a second request for the
        // same URL waits and then finds the file present.
        synchronized (this) {
            if (!file.exists()) {
                // Downloading to ".part" and renaming afterwards keeps an unfinished download from
                // passing the exists check.
                File part = new File(mCacheDir, file.getName() + ".part");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                OutputStream out = new FileOutputStream(part);
                try {
                    copy(connection.getInputStream(), out);
                } finally {
                    out.close();
                }
                part.renameTo(file);
            }
        }
        return file;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Only the input is closed here; the output is left to the caller.
            in.close();
        }
    }
}
