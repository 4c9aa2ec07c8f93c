/*
 * STAND-IN, not the real servers: one small HTTP server that answers, on this machine, for the servers the SDK
 * talks to and that can't be had here -- the ad API (POST /api/ad), the task server (GET /tasks: three tasks, and
 * feature "402" for user_id 402), the trace and report receivers (any other GET), the activation URLs (GET
 * .../activate: code 1 the first time for a URL, 2 after) and the image, APK and video files (GET of a name that
 * stubs/files holds). It logs every request it gets.
 * The SDK keeps its own URLs: point the JVM at this server with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 * Run: java stubs/StandInServer.java [port]   (default 8080)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    /** Every request, as "METHOD http://host/path?query", in the order they came. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> activated = new HashSet<>();
    private final Path files = Paths.get("stubs", "files");
    private final HttpServer server;
    private static final Pattern SLOT = Pattern.compile("^\\s*\\{.*\"adslotid\"\\s*:\\s*\"([^\"]*)\".*}\\s*$", Pattern.DOTALL);

    /** The ad API's inventory: the snippet served for each ad slot. */
    private static final Map<String, String> ADS = new HashMap<>();

    static {
        String imp = "\"imp\":[\"http://rcv.tracking.example/imp?slot=%s\"],\"clk\":[\"http://rcv.tracking.example/clk?slot=%s\"]";
        ADS.put("text_icon", "{\"title\":\"Stand-in app\",\"desc\":\"An ad of the stand-in server\",\"url\":\"http://cdn.example/logo.png\","
                + "\"c_url\":\"http://landing.example/app.html\",\"sub_category\":2," + imp.replace("%s", "text_icon") + "}");
        ADS.put("image", "{\"url\":\"http://cdn.example/logo.png\",\"width\":48,\"height\":48,\"c_url\":\"http://landing.example/app.html\","
                + imp.replace("%s", "image") + "}");
        ADS.put("video", "{\"url\":\"http://cdn.example/video.mp4\",\"duration\":3,\"logo_url\":\"http://cdn.example/logo.png\",\"c_url\":\"http://landing.example/app.html\","
                + "\"video_imp\":[{\"time\":0,\"imp_url\":[\"http://rcv.tracking.example/vimp?s=0\"]},"
                + "{\"time\":1,\"imp_url\":[\"http://rcv.tracking.example/vimp?s=1\"]},"
                + "{\"time\":2,\"imp_url\":[\"http://rcv.tracking.example/vimp?s=2\"]}]," + imp.replace("%s", "video") + "}");
        ADS.put("bottoming", "{\"union\":\"stand-in\",\"appid\":\"1001\",\"adslotid\":\"2002\"," + imp.replace("%s", "bottoming") + "}");
    }

    /** The task server's tasks 1-3: their apps com.example.task1-3, each with its own activation URL. */
    private static final String TASK = "{\"idea_id\":#,\"app_name\":\"Stand-in task #\",\"app_package\":\"com.example.task#\","
            + "\"app_logo\":\"http://cdn.example/logo.png\",\"long_desc\":\"Install and open<br>task #\",\"coin\":#0,\"left\":#,"
            + "\"url\":\"http://landing.example/task#.html\",\"imp\":[\"http://rcv.tracking.example/imp?task=#\"],"
            + "\"clk\":[\"http://rcv.tracking.example/clk?task=#\"],"
            + "\"activation_url\":[{\"time\":0,\"imp_url\":[\"http://rcv.tracking.example/task/#/activate\"]}]}";

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String url = "http://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String entry = exchange.getRequestMethod() + " " + url + (body.isEmpty() ? "" : " " + body);
        log.add(entry);
        System.out.println(entry);
        String path = uri.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if ("POST".equals(exchange.getRequestMethod())) {
            if (!path.equals("/api/ad")) {
                send(exchange, 404, "text/plain", "no such API");
                return;
            }
            Matcher slot = SLOT.matcher(body);
            if (!slot.matches()) {
                send(exchange, 400, "text/plain", "cmd is not an ad request");
                return;
            }
            String ad = ADS.get(slot.group(1));
            send(exchange, ad == null ? 204 : 200, "application/json", ad == null ? "" : ad);
        } else if (path.endsWith("/activate")) {
            boolean first;
            synchronized (activated) {
                first = activated.add(url);
            }
            send(exchange, 200, "application/json", "{\"code\":" + (first ? 1 : 2) + "}");
        } else if (path.equals("/tasks")) {
            String tasks = String.join(",", TASK.replace("#", "1"), TASK.replace("#", "2"), TASK.replace("#", "3"));
            String feature = String.valueOf(uri.getQuery()).contains("user_id=402") ? "402" : "";
            send(exchange, 200, "application/json", "{\"code\":1,\"data\":{\"feature\":\"" + feature + "\",\"tasks\":[" + tasks + "]}}");
        } else if (!name.isEmpty() && Files.isRegularFile(files.resolve(name))) {
            String type = Files.probeContentType(files.resolve(name));
            send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(files.resolve(name)));
        } else {
            send(exchange, 200, "text/plain", "ok");
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, code == 204 || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on 127.0.0.1:" + server.port() + ", serving " + server.files.toAbsolutePath());
    }
}
