package weather;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.AppSettings;
import app.util.BackgroundExecutor;

/**
 * The phone's own city (one location fix, named by Geocoder), and look-ups on the app's web
 * service: city search and the latest app version.
 */
public class CityLocator {

    /**
     * One instance per process, so the located city and the callback are shared by every screen.
     */
    private static final CityLocator instance = new CityLocator();
    /**
     * Copied from each search result; a result lacking one makes getString throw, and the whole
     * search returns empty.
     */
    private static final String[] CITY_KEYS = {"city", "latitude", "longitude", "woeid"};

    /**
     * Volatile because it is set on the caller's thread and read on the worker thread that
     * resolves the city.
     */
    private volatile LocationCallback callback;
    private String cityName;
    private double latitude;
    private double longitude;

    public static CityLocator getInstance() {
        return instance;
    }

    /** Hears the outcome of startLocating, maybe on a worker thread. */
    public interface LocationCallback {
        void onLocationResolved(String city, double lat, double lng);

        void onLocationUnavailable();
    }

    public void setCallback(LocationCallback callback) {
        // Only one callback at a time; a new one replaces the previous.
        this.callback = callback;
    }

    public void clearCallback() {
        callback = null;
    }

    /** The located city, null until one was found. */
    public String getCityName() {
        return cityName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Whether a location provider (GPS or network) is on. */
    public boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** The same check as isLocationEnabled, under the name the Wi-Fi setup screens use. */
    public boolean isGpsEnabled(Context context) {
        return isLocationEnabled(context);
    }

    /**
     * Asks LocationManager for one fix (the network provider when it is on, else GPS) and names
     * its city with Geocoder on a worker thread; the city and position are kept for the getters
     * and go to the callback. Without the location permission or a provider that is on, or when
     * no city is found, the callback hears onLocationUnavailable.
     */
    public void startLocating(Context context) {
        // The listener and the worker hold the context past this call, so the application context
        // is used, not the caller's.
        final Context appContext = context.getApplicationContext();
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        boolean permitted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!permitted || !isLocationEnabled(appContext)) {
            notifyUnavailable();
            return;
        }
        String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        // A single fix is delivered on the main looper. If none ever comes, neither callback
        // method is called.
        locationManager.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Geocoder blocks on the network, so naming the city is moved off the main thread.
                BackgroundExecutor.execute(() -> resolveCity(appContext, location));
            }

            // abstract before API 29
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            // Provider changes are ignored; only the one fix matters.
            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }

    private void resolveCity(Context context, Location location) {
        try {
            // Asks for at most one address.
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            // An address without a locality counts as no city found.
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
                // The fields are set before the callback, so the getters already agree with what
                // it hears.
                cityName = addresses.get(0).getLocality();
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                // Read once into a local, so a clearCallback in between cannot turn this into a
                // call on null.
                LocationCallback listener = callback;
                if (listener != null) listener.onLocationResolved(cityName, latitude, longitude);
                return;
            }
        } catch (IOException e) {
            // An I/O failure, such as no network for the geocoder, ends in onLocationUnavailable
            // below.
            e.printStackTrace();
        }
        notifyUnavailable();
    }

    private void notifyUnavailable() {
        LocationCallback listener = callback;
        if (listener != null) listener.onLocationUnavailable();
    }

    /**
     * Cities whose name holds the keyword, from GET {webServiceUrl}/city/search (keyword,
     * language, start, the index of the first result), whose body is a JSON array of objects
     * with "city", "latitude", "longitude" and "woeid". Blocking; an empty list when nothing
     * matches or the service can't be had.
     */
    public List<HashMap<String, String>> searchCities(String keyword, String language, int start) {
        List<HashMap<String, String>> cities = new ArrayList<HashMap<String, String>>();
        HttpURLConnection connection = null;
        try {
            // Both strings are URL-encoded as UTF-8; start is a number and goes in as it is.
            connection = (HttpURLConnection) new URL(AppSettings.webServiceUrl + "/city/search?keyword="
                    + URLEncoder.encode(keyword, "UTF-8") + "&language=" + URLEncoder.encode(language, "UTF-8")
                    + "&start=" + start).openConnection();
            // 5 s to connect and 5 s per read. A timeout is an IOException, so it gives an empty
            // list.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws for an HTTP error status, so an error response also gives an
            // empty list.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) > 0; ) body.write(buffer, 0, read);
            }
            // The body is read whole, then decoded as UTF-8 whatever the response's charset.
            JSONArray results = new JSONArray(body.toString("UTF-8"));
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                HashMap<String, String> city = new HashMap<String, String>();
                // Every value is kept as text: getString turns a JSON number such as 51.5 into
                // "51.5".
                for (String key : CITY_KEYS) city.put(key, result.getString(key));
                cities.add(city);
            }
        } catch (IOException | JSONException e) {
            // Drops cities already added, so one bad entry late in the array gives no results
            // rather than a partial list.
            cities.clear();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return cities;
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
                // Only the first line counts, and spaces around it are dropped. An empty body
                // gives null.
                String version = reader.readLine();
                return version == null ? null : version.trim();
            }
        } catch (IOException e) {
            // Timeouts land here too.
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
