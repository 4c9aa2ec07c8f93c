/*
 * startsJob keeps one instance per URL in a static map, so repeated calls share the job and its
 * single listener. startDownload marks the job running and copies the response on a new thread
 * into a file under the app's external download folder, posting each chunk's progress and the
 * final outcome to the main thread through mainHandler. The listener must be set before starting,
 * because every post calls it. job_detail is the array handed to every callback, its third slot
 * holding the error text after a failure.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One download job per URL: fetches the file off the main thread into the app's download folder and tells its
 * listener, on the main thread, of the progress, the end or the interruption.
 */
public class DownloadMan {
    public static final int STATUS_READY = 64173;
    private static final int STATUS_RUNNING = 64174;
    /**
     * Jobs are never removed, so a URL keeps its first job, and the path built from the first
     * call's fileName, for all later calls.
     */
    private static final Map<String, DownloadMan> jobs = new HashMap<String, DownloadMan>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** {url, local path, error} */
    private final String[] job_detail;
    private volatile int status = STATUS_READY;
    private volatile DownloadProgressListener listener;

    private DownloadMan(String url, String path) {
        job_detail = new String[]{url, path, null};
    }

    public static synchronized DownloadMan startsJob(Context context, String fileName, String url) {
        DownloadMan job = jobs.get(url);
        if (job == null) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            job = new DownloadMan(url, new File(dir, fileName).getAbsolutePath());
            jobs.put(url, job);
        }
        return job;
    }

    /**
     * @return 64173 while the job is not running (not started yet, or ended), 64174 while it runs
     */
    public int getDownloadManStatus() {
        return status;
    }

    public void setDownloadProgressListener(DownloadProgressListener listener) {
        this.listener = listener;
    }

    public void startDownload() {
        status = STATUS_RUNNING;
        // Clears the error of an earlier failed run before the new one.
        job_detail[2] = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(job_detail[0]).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception("HTTP " + connection.getResponseCode());
                    }
                    // getContentLength gives -1 when the server sends no length, and that -1
                    // reaches the listener as total.
                    final long total = connection.getContentLength();
                    File file = new File(job_detail[1]);
                    // Creates the download folder when it does not exist yet.
                    file.getParentFile().mkdirs();
                    InputStream input = connection.getInputStream();
                    OutputStream output = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        for (int n; (n = input.read(buffer)) != -1; ) {
                            output.write(buffer, 0, n);
                            done += n;
                            // A final copy for the posted runnable; each chunk of up to 8 KiB
                            // posts one update, e.g. a 1 MiB file posts at least 128.
                            final long downloaded = done;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgressChanged(job_detail, downloaded, total);
                                }
                            });
                        }
                    } finally {
                        output.close();
                        input.close();
                    }
                    // Reached only after the whole body was copied and both streams closed.
                    end(false);
                } catch (Exception e) {
                    Log.e("DownloadMan", "download of " + job_detail[0] + " failed: " + e);
                    // The exception's text goes into slot 2, where onDownloadInterrupted can read
                    // it.
                    job_detail[2] = String.valueOf(e);
                    end(true);
                }
            }
        }).start();
    }

    private void end(final boolean interrupted) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The status returns to ready on the main thread just before the callback, so a
                // listener may start the job again from it.
                status = STATUS_READY;
                if (interrupted) {
                    listener.onDownloadInterrupted(job_detail);
                } else {
                    listener.onDownloadFinished(job_detail);
                }
            }
        });
    }

    public interface DownloadProgressListener {
        void onProgressChanged(String[] job_detail, long downloaded_bytes, long total);

        void onDownloadFinished(String[] job_detail);

        void onDownloadInterrupted(String[] job_detail);

        void onTargetApkInstalled(String[] job_detail);

        void onDownloadPause();
    }
}
