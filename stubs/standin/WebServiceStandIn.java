package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the app's web service (weather.CityLocator asks it), on 127.0.0.1 with the JDK's
 * HTTP server: GET /app/version answers the latest published app version as plain text; GET
 * /city/search?keyword=&language=&start= answers, as a JSON array of {"city", "latitude",
 * "longitude", "woeid"}, the cities of its table (cities.tsv beside this file, read from the
 * project's root) whose text holds the keyword, ignoring case, from the start-th match on. It has
 * the names in one language only.
 */
public class WebServiceStandIn {

    private final HttpServer server;
    private volatile String latestVersion;
    private final AtomicInteger requestCount = new AtomicInteger();

    public WebServiceStandIn(String latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/version", exchange -> {
            requestCount.incrementAndGet();
            byte[] body = this.latestVersion.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/city/search", this::searchCities);
    }

    private void searchCities(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
        }
        String keyword = query.get("keyword").toLowerCase(Locale.ROOT);
        int skip = Integer.parseInt(query.get("start"));
        JSONArray cities = new JSONArray();
        try {
            for (String line : Files.readAllLines(Paths.get("stubs", "standin", "cities.tsv"), StandardCharsets.UTF_8)) {
                String[] fields = line.split("\t");
                if (line.startsWith("#") || !fields[3].toLowerCase(Locale.ROOT).contains(keyword) || skip-- > 0) continue;
                cities.put(new JSONObject().put("city", fields[3]).put("latitude", fields[1])
                        .put("longitude", fields[2]).put("woeid", fields[0]));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = cities.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** What AppSettings.webServiceUrl is set to. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many version requests it has answered. */
    public int getRequestCount() {
        return requestCount.get();
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }
}
