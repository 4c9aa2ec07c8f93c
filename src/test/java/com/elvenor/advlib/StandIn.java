package com.elvenor.advlib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import stubs.StandInServer;

/** Starts the stand-in server of stubs/ for a test and points the JVM's HTTP proxy at it. */
public final class StandIn {
    public static StandInServer start() throws Exception {
        StandInServer server = new StandInServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for a request whose log line contains every part; returns that line. */
    public static String awaitLog(StandInServer server, String... parts) throws Exception {
        String[] found = new String[1];
        await(String.join(" ", parts) + " in " + server.log, () -> {
            synchronized (server.log) {
                for (String line : server.log) {
                    boolean all = true;
                    for (String part : parts) {
                        all &= line.contains(part);
                    }
                    if (all) {
                        found[0] = line;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }
}
