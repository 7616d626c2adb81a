// Stand-in for the ad SDK's servers, which can't be had here: the strategy server that answers a
// placement's waterfall, and the servers that receive the show and reward records, points and
// tracking. A local HTTP server on loopback, serving the waterfall written in a JSON file.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GET /strategy?placementId=.. answers that placement of the waterfall file, as the SDK's
 * StrategyManager reads it; "${server}" in the file becomes this server's base URL, so the show
 * and reward URLs of the strategy point back here. Every other request is answered 200 and
 * recorded.
 */
public class StrategyServer {
    public static final String STRATEGY_PATH = "/strategy";

    public static final class Record {
        public final String method;
        public final String path;
        public final String body;

        Record(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private final File waterfall;
    private final HttpServer server;
    private final List<Record> records = new CopyOnWriteArrayList<>();

    private StrategyServer(File waterfall) throws IOException {
        this.waterfall = waterfall;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StrategyServer start(File waterfallJson) throws IOException {
        return new StrategyServer(waterfallJson);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The setting for WMSdkConfig.setStrategyUrl.
     */
    public String strategyUrl() {
        return url() + STRATEGY_PATH;
    }

    /**
     * What was posted or sent here to paths starting with the prefix, in arrival order.
     */
    public List<Record> records(String pathPrefix) {
        List<Record> found = new ArrayList<>();
        for (Record record : records) {
            if (record.path.startsWith(pathPrefix)) {
                found.add(record);
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        int code = 200;
        String answer = "{}";
        if ("GET".equals(exchange.getRequestMethod()) && STRATEGY_PATH.equals(path)) {
            try {
                String text = new String(Files.readAllBytes(waterfall.toPath()), StandardCharsets.UTF_8);
                JSONObject all = new JSONObject(text.replace("${server}", url()));
                String placementId = param(query, "placementId");
                JSONObject placement = all.optJSONObject(placementId);
                if (placement == null) {
                    code = 404;
                } else {
                    answer = new JSONObject().put(placementId, placement).toString();
                }
            } catch (Exception e) {
                code = 500;
            }
        } else {
            records.add(new Record(exchange.getRequestMethod(), path + (query != null ? "?" + query : ""),
                    read(exchange.getRequestBody())));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String param(String query, String name) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return "";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            data.write(buffer, 0, n);
        }
        return data.toString("UTF-8");
    }
}
