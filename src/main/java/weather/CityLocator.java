package weather;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.core.AppSettings;

/**
 * Look-ups on the app's web service.
 */
public class CityLocator {

    private static final CityLocator instance = new CityLocator();

    public static CityLocator getInstance() {
        return instance;
    }

    /**
     * The latest published app version (a versionName such as "1.10"), from GET
     * {webServiceUrl}/app/version, whose body is that text. Blocking; null if it can't be had.
     */
    public String fetchAppVersion() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AppSettings.webServiceUrl + "/app/version").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String version = reader.readLine();
                return version == null ? null : version.trim();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
