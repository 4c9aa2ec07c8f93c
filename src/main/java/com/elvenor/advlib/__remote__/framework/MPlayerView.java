/*
 * Video view that plays remote URLs through a shared local video cache, shows a splash drawable
 * while playback is stalled, paused or stopped, and reports each whole second watched to an
 * AdRequest. Every constructor creates the static cache under a lock, and setVideoPath sends http
 * paths through it only when its status is 1. start launches a ticker thread that polls the
 * position once a second, switches the splash through a main-looper Handler and reports each
 * second once. tickeralive is the shared flag that completion, stopPlayback and detachment clear
 * to end the ticker, and an optional override duration stops playback early.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.clicache.videocache.CPCVideoCache;
import com.elvenor.advlib.__remote__.core.clicache.videocache.VideoCache;

import java.util.ArrayList;

public class MPlayerView extends VideoView {
    /**
     * Message codes for eventChoice: 0 clears the background and 1 shows mBackgroundSplash.
     */
    private static final int SPLASH_SCR_DPMS = 0;
    private static final int SPLASH_SCR_USER_DEFINE = 1;
    private static final String mTargetSubDir = "aiclk_video";
    /**
     * Shared by every instance; it is created or replaced only in setupVCache, under
     * vcacheObjectLock.
     */
    private static VideoCache vcache = null;
    private static final Object vcacheObjectLock = new Object();
    private AdRequest mRequest = null;
    /**
     * -1 means no override. Any other value is compared with getCurrentPosition, so it is in
     * milliseconds.
     */
    private long duration = -1;
    /**
     * volatile because the ticker thread reads it while UI-thread callbacks clear it.
     */
    private volatile boolean tickeralive = false;
    /**
     * Keeps the path as given so the error listener can retry it directly, without the cache.
     */
    private String mVideoPath = null;
    public Drawable mBackgroundSplash = null;
    /**
     * Runs on its own thread until tickeralive clears, the override duration is reached, or an
     * exception ends the loop.
     */
    private final Runnable MPlayerTicker = new Runnable() {
        @Override
        public void run() {
            Log.i("MPlayerView", "Starts ticking");
            // Seconds already reported in this run, so each whole second is reported at most once.
            ArrayList<Integer> dedup = new ArrayList<Integer>();
            // pre_set records whether the splash was last requested, so a background message is
            // sent only when that state flips.
            boolean pre_set = false, cur_set = false;
            int pre_cur_pos = 0;
            while(tickeralive) {
                try {
                    int cur_pos = getCurrentPosition();
                    // A position that has not grown since the last tick counts as a stall, so the
                    // first tick at position 0 requests the splash.
                    if(cur_pos > pre_cur_pos) {
                        // playback advancing, clear splash
                        cur_set = false;
                        if(cur_set != pre_set) {
                            pre_set = cur_set;
                            if(mBackgroundSplash != null) {
                                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                                    AsyncSetBackground(MPlayerView.this, SPLASH_SCR_DPMS);
                                }
                            }
                        }
                    } else {
                        // stalled, draw splash
                        cur_set = true;
                        if(cur_set != pre_set) {
                            Log.i("MPlayerView", "Stalled, draw splash");
                            pre_set = cur_set;
                            if(mBackgroundSplash != null) {
                                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                                    AsyncSetBackground(MPlayerView.this, SPLASH_SCR_USER_DEFINE);
                                }
                            }
                        }
                    }
                    pre_cur_pos = cur_pos;
                    // Checked again after the splash step so a stop during this tick skips the
                    // duration check and reporting.
                    if(tickeralive == false) {
                        Log.i("MPlayerView", "Ticker enforcing interrupt");
                        break;
                    }
                    // Example: with duration 15000 and position 15200, playback stops here and
                    // second 15 is reported unless it was already sent.
                    if(duration != -1 && cur_pos >= duration) {
                        Log.i("MPlayerView", "Duration (manually set) elapsed, stop ticking.");
                        // stopPlayback works on the player and the view, so it is posted to the
                        // main looper rather than run on the ticker thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                stopPlayback();
                            }
                        });
                        if(mRequest != null && !dedup.contains((int)(duration / 1000))) {
                            mRequest.onScaledShowedReport((int)(duration / 1000));
                        }
                        break;
                    }
                    if(mRequest != null) {
                        // Integer division maps the position to a second, so 2500 ms reports 2 and
                        // a later tick within the same second is skipped.
                        int report_pos_value = cur_pos / 1000;
                        if(!dedup.contains(report_pos_value)) {
                            mRequest.onScaledShowedReport(report_pos_value);
                            dedup.add(report_pos_value);
                            Log.i("MPlayerView", "REPORT ==> " + String.valueOf(report_pos_value));
                        }
                    }
                    // One tick per second; an interrupt during the sleep ends the loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                } catch (IllegalStateException illegalState) {
                    illegalState.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    BugMan.AsyncReportException(this, e.getMessage(), e);
                    break;
                }
            }
            // Cleared on every exit path so StartsTicking can launch a new ticker later.
            tickeralive = false;
            Log.i("MPlayerView", "Ticker exit.");
        }
    };

    public MPlayerView(Context context) {
        super(context);
        // Each constructor makes sure the shared cache exists before the listeners are set.
        setupVCache(getContext());
        MPlayerInit();
    }

    public MPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupVCache(getContext());
        MPlayerInit();
    }

    public MPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupVCache(getContext());
        MPlayerInit();
    }

    private static void _setupVCacheImpl(Context context) {
        vcache = new CPCVideoCache(context);
        vcache.prepare();
    }

    /**
     * Creates the cache once and rebuilds it when its status reads -1. Any exception leaves vcache
     * null, so setVideoPath then plays paths directly.
     */
    public static void setupVCache(Context context) {
        synchronized (vcacheObjectLock) {
            try {
                if(vcache == null) {
                    // ensure
                    _setupVCacheImpl(context);
                }
                if(vcache.getCliCashStatus() == -1) {
                    vcache.terminate();
                    _setupVCacheImpl(context);
                }
            }
            catch (Exception e) {
                Log.i("MPlayerView", "Cannot prepare VCache, give up vcache initialization.");
                vcache = null;
            }
        }
    }

    /**
     * May return null, or an instance a later setupVCache call terminates and replaces.
     */
    public static VideoCache getVcacheRef() {
        // @notice suggest use with care.
        return vcache;
    }

    private void MPlayerInit() {
        // Returning true marks every error as handled, so VideoView's own error dialog and
        // completion callback are skipped.
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("MPlayerView", "Receive error what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));
                // Other error codes are only logged.
                if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
                    // fallback to play via direct url
                    // NOT recursive!
                    MPlayerView.super.setVideoPath(mVideoPath);
                    // This goes through the overridden start, so it also tries to launch a ticker;
                    // if one is still running, that is only logged.
                    MPlayerView.this.start();
                }
                return true;
            }
        });
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i("MPlayerView", "playback completed, stop ticking");
                // Ends the ticker at natural completion; the ticker sees the flag after its
                // current sleep.
                tickeralive = false;
            }
        });
        setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Log.i("MPlayerView", "visibility=" + String.valueOf(visibility));
            }
        });
    }

    /**
     * A Handler built with no Looper binds to the looper of the thread that initialises this
     * class, and background requests from the ticker are handled there.
     */
    private static Handler eventChoice = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.obj != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                MPlayerView caller = (MPlayerView) msg.obj;
                switch(msg.what) {
                    case SPLASH_SCR_DPMS:
                        caller.setBackground(null);
                        break;
                    case SPLASH_SCR_USER_DEFINE:
                        if(caller.mBackgroundSplash != null) {
                            caller.setBackground(caller.mBackgroundSplash);
                        }
                        else {
                            Log.e("MPlayerView", "mBackgroundSplash did not set -- fallback to DPMS");
                            caller.setBackground(null);
                        }
                        break;
                }
            }
            else {
                Log.e("MPlayerView", "Should not gives an order without caller's reference!");
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Lets the ticker thread change the background by sending the view and the mode to
     * eventChoice.
     */
    private void AsyncSetBackground(MPlayerView caller, int scr_mode) {
        Message msg = new Message();
        msg.obj = caller;
        msg.what = scr_mode;
        eventChoice.sendMessage(msg);
    }

    /**
     * On API 17 and above, shows the bitmap at once and keeps it as mBackgroundSplash; on older
     * versions it does nothing.
     */
    public void setSplashImage(Bitmap bitmap) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            final Drawable back = new BitmapDrawable(getContext().getResources(), bitmap);
            this.setBackground(back);
            mBackgroundSplash = back;
            // Clears the splash when video rendering starts and restores it when video is not
            // playing; returning false reports the event as unhandled.
            this.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            MPlayerView.this.setBackground(null);
                        }
                        else if (what == MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING) {
                            if (mBackgroundSplash != null) {
                                MPlayerView.this.setBackground(mBackgroundSplash);
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void setVideoPath(String path) {
        if(path != null) {
            mVideoPath = path;
            if(path.startsWith("http") || path.startsWith("https")) {
                if(vcache == null || vcache.getCliCashStatus() != 1) {
                    Log.e("MPlayerView", "VCache is not ready! give up.");
                }
                else {
                    super.setVideoPath(vcache.getCacheBaseUrl(path));
                    return;
                }
            }
            super.setVideoPath(path);
        }
    }

    public void setOverrideDuration(long dur) {
        duration = dur;
    }

    public void StartsTicking() {
        // Only one ticker per view at a time. The flag is set before the thread starts, so another
        // call made before it exits only logs.
        if(!tickeralive) {
            tickeralive = true;
            new Thread(MPlayerTicker).start();
        }
        else {
            Log.e("MPlayerView", "I won't start duplicate ticker in one session");
        }
    }

    @Override
    public void stopPlayback() {
        Log.i("MPlayerView", "playback stopped");
        super.stopPlayback();
        // Clearing the flag ends the ticker after its current sleep; the splash is then restored
        // through the handler.
        tickeralive = false;
        if(mBackgroundSplash != null) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                AsyncSetBackground(this, SPLASH_SCR_USER_DEFINE);
            }
        }
    }

    /**
     * pause and resume swap the splash in and out. The ticker keeps running while paused, and its
     * stall check also sees the halted position.
     */
    public void pause() {
        Log.d("MPlayerView", "pause() called");
        super.pause();
        if(mBackgroundSplash != null) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                AsyncSetBackground(this, SPLASH_SCR_USER_DEFINE);
            }
        }
    }

    public void resume() {
        Log.d("MPlayerView", "resume() called");
        super.resume();
        if(mBackgroundSplash != null) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                AsyncSetBackground(this, SPLASH_SCR_DPMS);
            }
        }
    }

    @Override
    public void start() {
        // The ticker starts before playback, so its first tick sees position 0 and shows the
        // splash until the position advances.
        StartsTicking();
        super.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // the surface goes with the window and the player with it; start() ticks again
        tickeralive = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void finalize() {
        // nothing
    }

    /**
     * Without a request the ticker still runs and switches the splash, but it reports nothing.
     */
    public void setAdRequest(AdRequest request) {
        mRequest = request;
    }
}
