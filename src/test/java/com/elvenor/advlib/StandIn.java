package com.elvenor.advlib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.List;
import java.util.concurrent.Callable;

import stubs.StandInServer;

/** A test rule: the stand-in server of stubs/, with the JVM's HTTP proxy pointed at it. */
public final class StandIn extends ExternalResource {
    private StandInServer server;

    @Override
    protected void before() throws Exception {
        server = new StandInServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The requests the server got, as "METHOD http://host/path?query". */
    public List<String> log() {
        return server.log;
    }

    /** How many requests contain the part. */
    public long count(String part) {
        synchronized (server.log) {
            return server.log.stream().filter(line -> line.contains(part)).count();
        }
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
    public String awaitLog(String... parts) throws Exception {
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
