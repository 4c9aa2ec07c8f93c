/*
 * Tests MPlayerView's video ad playback: per-second impression reports sent by a background
 * ticker, and playback through a local caching proxy. The first test gets an ad through
 * NetUtils.Request and SnippetUtils.video_treat, wires the request and bitmap into the player,
 * seeks across seconds and checks the StandIn log for each vimp report. It then reads the cache
 * URL twice to show the CDN is fetched once. The second test breaks the cache folder so the player
 * keeps the direct URL.
 */
package com.elvenor.advlib.__remote__.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Pair;
import android.view.ViewGroup;

import com.elvenor.advlib.StandIn;
import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.coreutils.NetUtils;
import com.elvenor.advlib.__remote__.core.coreutils.SnippetUtils;
import com.elvenor.advlib.core.ICliBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MPlayerViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void videoPlaysThroughTheCacheAndReportsEachSecondOnce() throws Exception {
        Bundle cmd = new Bundle();
        cmd.putString("cmd", "{\"adslotid\":\"video\"}");
        AdRequest request = new AdRequest(null);
        ICliBundle ad = SnippetUtils.video_treat(NetUtils.Request("http://api.adserve.example/api/ad", new Pair<>(cmd, request)), 0, request);
        MPlayerView player = new MPlayerView(app);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(player);
        player.setAdRequest(request);
        player.setSplashImage(ad.bmparr[0]);
        player.setVideoPath(ad.content_url);
        player.start();
        // Seeking to second 0 and then second 1 sends each second's report, one wait per second.
        for (int second = 0; second <= 1; second++) {
            player.seekTo(second * 1000);
            standIn.awaitLog("GET http://rcv.tracking.example/vimp?s=" + second);
        }
        // At 1500 ms the ticker runs again, but already reported seconds are not sent twice, so
        // the count stays 2.
        player.seekTo(1500);
        Thread.sleep(1500); // the ticker's next second
        assertEquals(2, standIn.count("vimp?s="));
        // Completion ends the ticker, so seeking to second 2 sends nothing until start() plays
        // again.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        player.seekTo(2000);
        Thread.sleep(1500); // the ticker ended with the video
        assertEquals(2, standIn.count("vimp?s="));
        player.start(); // played again
        standIn.awaitLog("GET http://rcv.tracking.example/vimp?s=2");
        ((ViewGroup) player.getParent()).removeView(player);
        Thread.sleep(1500);
        // Removing the view from its window must stop the ticker, so no live thread may still have
        // a frame in one of MPlayerView's nested classes.
        assertFalse("the ticker ended with the window", Thread.getAllStackTraces().values().stream().anyMatch(
                stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(MPlayerView.class.getName() + "$"))));

        String cacheUrl = shadowOf(player).getVideoPath();
        assertTrue(cacheUrl, cacheUrl.startsWith("http://127.0.0.1:"));
        byte[] video = Files.readAllBytes(Paths.get("stubs", "files", "video.mp4"));
        for (int play = 0; play < 2; play++) {
            try (InputStream in = new URL(cacheUrl).openStream()) {
                assertArrayEquals(video, in.readAllBytes());
            }
        }
        assertEquals(1, standIn.count("GET http://cdn.example/video.mp4"));
    }

    @Test
    public void failedCachePlaysTheDirectUrl() throws Exception {
        MPlayerView.setupVCache(app);
        // Terminating the cache and putting a plain file where the aiclk_video folder goes makes
        // the next player see status -1, so setVideoPath keeps the given URL.
        MPlayerView.getVcacheRef().terminate();
        File folder = new File(app.getCacheDir(), "aiclk_video");
        assertTrue((!folder.exists() || folder.delete()) && folder.createNewFile());
        MPlayerView player = new MPlayerView(app);
        assertEquals(-1, MPlayerView.getVcacheRef().getCliCashStatus());
        player.setVideoPath("http://cdn.example/video.mp4");
        assertEquals("http://cdn.example/video.mp4", shadowOf(player).getVideoPath());
    }
}
