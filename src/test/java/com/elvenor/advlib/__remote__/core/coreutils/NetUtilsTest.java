/*
 * Tests NetUtils: simple_request sends a GET to each URL without throwing, and Request POSTs a
 * Bundle's cmd string, returning the body or a distinct exception for each failure. Example hosts
 * reach the StandIn server through the JVM proxy; error and slow answers come from a local
 * HttpServer that tearDown stops.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;

import com.elvenor.advlib.StandIn;
import com.elvenor.advlib.__remote__.core.AdRequest;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.NotActiveException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {
    private static final String API = "http://api.adserve.example/api/ad";
    @Rule
    public final StandIn standIn = new StandIn();
    private HttpServer local;

    @After
    public void tearDown() {
        // Only tests that call local() set this field, so the others skip the stop.
        if (local != null) {
            local.stop(0);
        }
    }

    private static Pair<Bundle, AdRequest> cmd(String cmd) {
        Bundle bundle = new Bundle();
        bundle.putString("cmd", cmd);
        return new Pair<>(bundle, new AdRequest(null));
    }

    /** A local server (not behind the proxy) that answers /500 with 500 and /slow after the time-out. */
    private String local(String path) throws IOException {
        // Port 0 makes the system pick a free port, which the returned URL reads back from the
        // bound address.
        local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/500", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        local.createContext("/slow", exchange -> {
            try {
                // Sleeps past Request's time-out so the client gives up before the exchange
                // closes.
                Thread.sleep(11000);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        local.start();
        return "http://127.0.0.1:" + local.getAddress().getPort() + path;
    }

    @Test
    public void simpleRequestGetsEveryUrl() throws Exception {
        NetUtils.simple_request("http://rcv.tracking.example/imp?id=1", "http://rcv.tracking.example/clk?id=2");
        assertEquals("[GET http://rcv.tracking.example/imp?id=1, GET http://rcv.tracking.example/clk?id=2]", standIn.log().toString());
        NetUtils.simple_request((String[]) null);
        NetUtils.simple_request(local("/500"));
        // The null array sends nothing, and the 500 goes to the local server and throws nothing,
        // so the log still holds just the first two GETs.
        assertEquals(2, standIn.log().size());
    }

    @Test
    public void requestPostsTheCmdAndReturnsTheBody() throws Exception {
        String body = NetUtils.Request(API, cmd("{\"adslotid\":\"video\"}"));
        assertEquals("http://cdn.example/video.mp4", new JSONObject(body).getString("url"));
        // The log line shows the cmd string sent unchanged as the POST body.
        assertEquals("POST " + API + " {\"adslotid\":\"video\"}", standIn.log().get(0));
    }

    @Test
    public void requestEndsEachErrorCodeInItsException() throws Exception {
        // An unknown slot gives NotActiveException, a non-JSON cmd and an unknown path give
        // IOExceptions with their own messages, and a 500 gives a message naming the status.
        assertThrows(NotActiveException.class, () -> NetUtils.Request(API, cmd("{\"adslotid\":\"no-such-slot\"}")));
        assertEquals("Illegal request in form identity",
                assertThrows(IOException.class, () -> NetUtils.Request(API, cmd("not an ad request"))).getMessage());
        assertEquals("Illegal path",
                assertThrows(IOException.class, () -> NetUtils.Request("http://api.adserve.example/api/none", cmd("{}"))).getMessage());
        assertEquals("ABNORMAL_API_RESPONSE_500",
                assertThrows(Exception.class, () -> NetUtils.Request(local("/500"), cmd("{}"))).getMessage());
    }

    @Test
    public void requestEndsATimeOutInItsException() throws Exception {
        String url = local("/slow");
        Exception timeout = assertThrows(Exception.class, () -> NetUtils.Request(url, cmd("{}")));
        assertTrue(timeout.getMessage(), timeout.getMessage().startsWith("TIMEOUT_API_RESPONSE"));
    }
}
