/*
 * Tests CityLocator, a singleton: the city search against WebServiceStandIn, and locating the
 * phone's city through LocationManager and Geocoder. Results of locating arrive through the
 * callback set in listen(), which puts each outcome on a queue that the tests poll with a timeout.
 * The callback is cleared after each test so it does not outlive it on the shared singleton.
 */
package weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.core.AppSettings;
import app.util.SystemUtil;
import standin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class CityLocatorTest {

    /**
     * Robolectric's application for this test, used for permissions and the LocationManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from the locator's callback thread or the main looper; a poll that times out returns
     * null and fails the assertion.
     */
    private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<String>();

    /** The host's Geocoder, answering every position with an address in Paris. */
    @Implements(Geocoder.class)
    public static class ParisGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            address.setLocality("Paris");
            return Collections.singletonList(address);
        }
    }

    @After
    public void clearCallback() {
        // The locator is a singleton, so without this the callback of one test would still receive
        // the next test's outcomes.
        CityLocator.getInstance().clearCallback();
    }

    private void listen() {
        // A resolved location adds its city name, an unavailable one the word "unavailable".
        CityLocator.getInstance().setCallback(new CityLocator.LocationCallback() {
            public void onLocationResolved(String city, double lat, double lng) {
                outcomes.add(city);
            }

            public void onLocationUnavailable() {
                outcomes.add("unavailable");
            }
        });
    }

    @Test
    public void searchGivesTheServiceMatchesAndEmptyListsForNoMatchOrNoService() throws Exception {
        WebServiceStandIn web = new WebServiceStandIn("1.0");
        web.start();
        AppSettings.webServiceUrl = web.getUrl();
        String language = SystemUtil.getLanguage(app);
        // Each match is a map with the keys city, latitude, longitude and woeid, values kept as
        // strings; "paris" gives two matches.
        List<HashMap<String, String>> cities = CityLocator.getInstance().searchCities("paris", language, 0);
        assertEquals(2, cities.size());
        assertEquals("Paris, Ile-de-France, France", cities.get(0).get("city"));
        assertEquals("48.8566", cities.get(0).get("latitude"));
        assertEquals("2.3522", cities.get(0).get("longitude"));
        assertEquals("615702", cities.get(0).get("woeid"));
        // A keyword without matches gives an empty list rather than null.
        assertTrue(CityLocator.getInstance().searchCities("Atlantis", language, 0).isEmpty());
        web.stop();
        // With the web service stopped, the search also gives an empty list instead of throwing.
        assertTrue(CityLocator.getInstance().searchCities("paris", language, 0).isEmpty());
    }

    @Test
    @Config(shadows = ParisGeocoder.class)
    public void aLocatedFixResolvesToItsCity() throws Exception {
        // Only the coarse permission is granted; with it and the network provider enabled,
        // locating can proceed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The callback is set before startLocating so no outcome is missed.
        listen();
        CityLocator.getInstance().startLocating(app);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        shadowOf(locationManager).simulateLocation(fix);
        // Runs what was posted to the main looper, so the fix is handled and the callback called
        // before polling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paris", outcomes.poll(5, TimeUnit.SECONDS));
        assertEquals("Paris", CityLocator.getInstance().getCityName());
        // Compared within 1e-9, so the latitude must be kept as given, not rounded.
        assertEquals(48.8566, CityLocator.getInstance().getLatitude(), 1e-9);
    }

    @Test
    public void withoutThePermissionLocatingIsUnavailable() throws Exception {
        // No permission is granted here, so with the provider enabled the outcome must be
        // unavailable rather than a timeout.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        listen();
        CityLocator.getInstance().startLocating(app);
        assertEquals("unavailable", outcomes.poll(5, TimeUnit.SECONDS));
    }
}
