/*
 * Checks that each weather setting changed on its screen reaches both the clock and the app's
 * tables: roll screen, today's weather, weather source, and the city picked from a search or from
 * the located position. Each test opens the weather screen through settings(), which launches the
 * app and points it at a freshly started WebServiceStandIn. Results are read back by asking the
 * clock's answer method for its short status (41) and by reading UserDao and DeviceDao. Writes
 * reach the clock asynchronously, so each check waits with ScreenDriver.await instead of asserting
 * once.
 */
package com.syveria.ledwifiweather.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syveria.ledwifiweather.customview.SlipSwitch;
import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.entity.UserEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.core.AppSettings;
import app.core.CallbackHub;
import app.core.DeviceSync;
import app.database.DeviceDao;
import app.database.UserDao;
import app.res.IdRes;
import app.res.ResIds;
import app.res.TransitionRes;
import app.util.SystemUtil;
import britetec.parser.DataProvider;
import standin.WebServiceStandIn;

/**
 * The clock's weather display (roll screen, today's weather, source) and its city (searched or
 * located), set through the screens against the stand-in clock and web service.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherAreaTest {

    /**
     * Each test instance has its own driver, since JUnit builds a new instance per test.
     */
    private final ScreenDriver driver = new ScreenDriver();
    /**
     * Set by settings(); it stays null if a test fails before that, which the null check in stop()
     * allows for.
     */
    private WebServiceStandIn web;

    /** The host's Geocoder, answering every position with an address in Lyon. */
    @Implements(Geocoder.class)
    public static class LyonGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            address.setLocality("Lyon");
            return Collections.singletonList(address);
        }
    }

    @After
    public void stop() {
        driver.stop();
        // Stops the web service after the clock; skipped when settings() never created it.
        if (web != null) web.stop();
    }

    private DeviceSettingsActivity settings() throws Exception {
        Main2Activity main = driver.launch("8H06R", true);
        // The URL is set before the settings screen opens, so the requests that screen makes go to
        // this server.
        web = new WebServiceStandIn("1.0");
        web.start();
        AppSettings.webServiceUrl = web.getUrl();
        return driver.open(main, ScreenDriver.rows(main).getChildAt(0), DeviceSettingsActivity.class);
    }

    /**
     * The clock's weather row after another clock's settings were read; it asks for the weather
     * settings (41), not the full status, once the clock's own user is read.
     */
    private WeatherSettingsActivity weather() throws Exception {
        // Installing a user with a different MAC makes the app read the clock's own user; the
        // await below passes once DeviceSync holds the user whose MAC is the clock's BSSID.
        UserEntity other = new UserEntity();
        other.setMac("5c:cf:7f:00:02:99");
        DeviceSync.getInstance().setUser(other);
        DeviceSettingsActivity settings = settings();
        String mac = driver.clock.getAddress().getmBSSID();
        ScreenDriver.await(() -> mac.equals(DeviceSync.getInstance().getUser().getMac()));
        return ScreenDriver.open(settings, settings.findViewById(IdRes.weatherRow), WeatherSettingsActivity.class);
    }

    /** The weather screen's rows open their screens at once; the user is already read. */
    private static <T extends Activity> T row(WeatherSettingsActivity weather, int id, Class<T> screen) {
        // Unlike weather(), no wait is needed before opening, since weather() returns only after
        // the user is read.
        return ScreenDriver.open(weather, weather.findViewById(id), screen);
    }

    /** The clock's answer to 41: roll + (today << 1), server, 0, 0, area length (2 bytes), area. */
    private byte[] clockWeather() {
        // Calls answer directly instead of sending over UDP, so the read does not count in
        // getRequestCount; the 6-byte frame header is cut off and the payload returned.
        byte[] frame = driver.clock.answer(DataProvider.buildCommandPacket(41, 0, new byte[]{0}));
        return Arrays.copyOfRange(frame, 6, frame.length);
    }

    private String clockArea() {
        byte[] weather = clockWeather();
        // The area text starts at payload byte 6, right after the two length bytes at 4 and 5;
        // "Paris", for example, fills bytes 6 to 10.
        return new String(weather, 6, weather.length - 6, StandardCharsets.UTF_8);
    }

    private String storedArea() {
        // Scans every stored device for the clock's BSSID; returns null when the clock is not
        // stored yet, which keeps the awaits below waiting.
        for (Object device : new DeviceDao().getAllDevices()) {
            if (((BriteTecAddress) device).getmBSSID().equals(driver.clock.getAddress().getmBSSID())) {
                return ((BriteTecAddress) device).getArea();
            }
        }
        return null;
    }

    private UserEntity storedUser() {
        return new UserDao().getUser(driver.clock.getAddress().getmBSSID());
    }

    /** Types a keyword and waits for the stand-in's matches in the list. */
    private ListView search(AreaSettingsActivity area, String keyword, int matches) throws Exception {
        ((EditText) area.findViewById(IdRes.cityInput)).setText(keyword);
        // Typing alone starts the search; the wait ends only when the list holds exactly the
        // expected number of matches, so a partial or stale list does not pass.
        ListView list = area.findViewById(IdRes.cityList);
        ScreenDriver.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == matches);
        return list;
    }

    @Test
    public void rollScreenReachesTheClockAndUserTable() throws Exception {
        WeatherSettingsActivity weather = weather();
        // Lets pending work run before the switch is touched.
        driver.settle();
        SlipSwitch roll = weather.findViewById(IdRes.roll_screen_switch);
        // A press at x 0 followed by a release at x 10000 drags across the whole switch, flipping
        // it on.
        roll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        roll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10000, 0, 0));
        // With roll on and today's weather off, byte 0 is 1 + (0 << 1) = 1.
        ScreenDriver.await(() -> clockWeather()[0] == 1 && storedUser().getRollScreen() == 1);
    }

    @Test
    public void todayWeatherReachesTheClockAndUserTable() throws Exception {
        TodayWeatherActivity today = row(weather(), IdRes.today_weather_layout, TodayWeatherActivity.class);
        driver.settle();
        today.findViewById(IdRes.todayWeatherOnRadio).performClick();
        // Today's weather on with roll still off gives byte 0 = 0 + (1 << 1) = 2.
        ScreenDriver.await(() -> clockWeather()[0] == 2 && storedUser().getTodayWeather() == 1);
    }

    @Test
    public void sourceReachesTheClockAndUserTableAndATapOnTheCheckedBoxKeepsIt() throws Exception {
        WeatherSourceActivity source = row(weather(), IdRes.weather_source_layout, WeatherSourceActivity.class);
        driver.settle();
        CheckBox second = source.findViewById(IdRes.second_source_box);
        second.performClick();
        // Byte 1 of the short status is the server; the second box sets it to 2 on the clock and
        // in the user table.
        ScreenDriver.await(() -> clockWeather()[1] == 2 && storedUser().getServer() == 2);
        driver.settle();
        // A second tap on the already checked box must not uncheck it.
        second.performClick();
        assertTrue(second.isChecked());
    }

    @Test
    public void aSearchedCityPickedReachesTheClockAndDeviceTable() throws Exception {
        AreaSettingsActivity area = row(weather(), IdRes.area_layout, AreaSettingsActivity.class);
        search(area, "berlin", 1).performItemClick(null, 0, 0);
        // The screen returns only the city name, "Berlin", to its caller.
        assertEquals("Berlin", shadowOf(area).getResultIntent().getStringExtra("area"));
        // The clock receives the name with latitude and longitude in parentheses and then the
        // woeid, here "Berlin(52.5200,13.4050)(638242)", while the device table keeps only
        // "Berlin".
        ScreenDriver.await(() -> clockArea().equals("Berlin(52.5200,13.4050)(638242)") && "Berlin".equals(storedArea()));
    }

    @Test
    public void aSearchWithNoMatchShowsTheNoResultToast() throws Exception {
        AreaSettingsActivity area = row(weather(), IdRes.area_layout, AreaSettingsActivity.class);
        ((EditText) area.findViewById(IdRes.cityInput)).setText("Atlantis");
        // With no match the screen shows the toast with this text; the await checks the latest
        // toast.
        ScreenDriver.await(() -> "查无此数据，请准确选择城市！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(shadows = LyonGeocoder.class)
    public void theLocatedCityReachesTheClockAndDeviceTable() throws Exception {
        // Both location permissions are granted and the network provider is enabled before the
        // screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AreaSettingsActivity area = row(weather(), IdRes.area_layout, AreaSettingsActivity.class);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(45.76);
        fix.setLongitude(4.84);
        // The fix is delivered after the area screen has opened; the current city line shows Lyon
        // once the shadow Geocoder has answered.
        shadowOf(locationManager).simulateLocation(fix);
        TextView city = area.findViewById(IdRes.currentCity);
        ScreenDriver.await(() -> "Lyon".contentEquals(city.getText()));
        assertTrue(city.performClick());
        assertEquals("Lyon", shadowOf(area).getResultIntent().getStringExtra("area"));
        // A located city has no woeid, so the last parentheses are empty: "Lyon(45.76,4.84)()",
        // with the coordinates as the fix gave them.
        ScreenDriver.await(() -> clockArea().equals("Lyon(45.76,4.84)()") && "Lyon".equals(storedArea()));
    }

    @Test
    public void withoutThePermissionTheCityLineOffersThePromptAndTheScreenLetsGoOfTheHub() throws Exception {
        WeatherSettingsActivity weather = weather();
        assertTrue(weather.findViewById(IdRes.area_layout).performClick());
        // Built by hand from the intent the weather screen started, so the test holds the
        // controller and can destroy the screen below.
        ActivityController<AreaSettingsActivity> controller = Robolectric.buildActivity(AreaSettingsActivity.class,
                shadowOf(weather).getNextStartedActivity()).setup();
        TextView city = controller.get().findViewById(IdRes.currentCity);
        // With no location permission granted, the current city line shows the permission-off text
        // instead of a city.
        assertEquals(controller.get().getString(ResIds.locationPermissionOff), city.getText().toString());
        assertTrue(city.performClick());
        TextView tip = ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_content);
        assertEquals(controller.get().getString(ResIds.location_permission_tip), tip.getText().toString());
        // An interrupted request, answered with empty arrays, leaves the prompt offered.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_confirm).performClick());
        // Empty permission and result arrays stand for a request that was interrupted.
        controller.get().onRequestPermissionsResult(10000, new String[0], new int[0]);
        assertEquals(controller.get().getString(ResIds.locationPermissionOff), city.getText().toString());
        controller.destroy();
        // Once destroyed, the screen no longer is CallbackHub's state listener.
        assertNull(CallbackHub.getInstance().getStateListener());
    }

    /** The set-up success dialog's area button, as WaitingSettingsActivity starts the screen. */
    @Test
    public void afterSetupAPickedCityLeadsToTheDeviceList() throws Exception {
        // Only the settings screen is needed here, to start the area screen from.
        DeviceSettingsActivity settings = settings();
        // The "isWaittingSettings" extra set to true makes a pick lead to the device list.
        SystemUtil.startActivityWithIntExtra(settings, AreaSettingsActivity.class, TransitionRes.activityEnter,
                TransitionRes.activityExit, 1, "isWaittingSettings", true);
        AreaSettingsActivity area = ScreenDriver.started(settings, AreaSettingsActivity.class);
        search(area, "tokyo", 1).performItemClick(null, 0, 0);
        // Picking Tokyo starts Main2Activity and finishes the area screen.
        assertEquals(Main2Activity.class.getName(), shadowOf(area).getNextStartedActivity().getComponent().getClassName());
        assertTrue(area.isFinishing());
    }
}
