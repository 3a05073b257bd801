package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the app's web service (weather.CityLocator asks it), on 127.0.0.1 with the JDK's
 * HTTP server: GET /app/version answers the latest published app version as plain text.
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
