/*
 * One shared loader runs image downloads through ICliUtils.DownloadImage on a pool of three
 * threads. load puts the result into an ImageView through the main-thread handler, while getBitmap
 * hands the raw result to its callback on the pool thread.
 */
package com.elvenor.advlib.__remote__.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.elvenor.advlib.__remote__.core.ICliUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images off the main thread.
 */
public class ImageLoader {
    private static final ImageLoader sInstance = new ImageLoader();
    /**
     * At most three downloads run at once; further ones wait in the executor's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ImageLoader get() {
        return sInstance;
    }

    public void load(String url, final ImageView view) {
        getBitmap(url, new BitmapCallback() {
            @Override
            public void onBitmap(final Bitmap bitmap) {
                // A failed download leaves the view as it was.
                if (bitmap != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Views may only be changed on the main thread, hence the post.
                            view.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }

    /**
     * The callback runs on the download thread, with null where the image can't be had.
     */
    public void getBitmap(final String url, final BitmapCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onBitmap(ICliUtils.DownloadImage(url));
            }
        });
    }

    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }
}
