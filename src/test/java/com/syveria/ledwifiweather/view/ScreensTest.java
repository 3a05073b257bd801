/*
 * Drives the app through Robolectric from its launcher activity: the privacy consent's agree and
 * decline paths, then a walk that opens each settings screen from the screen that leads to it.
 * Every test gets its Main2Activity from ScreenDriver.launch, and each step passes the screen the
 * step before returned to ScreenDriver.open, which taps a view, or the view with a given id, and
 * gives back the started screen as the requested class. The shared driver is stopped after every
 * test.
 */
package com.syveria.ledwifiweather.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import app.res.IdRes;

/**
 * The app as a user starts it (launcher activity, privacy consent) and every screen opened from
 * its caller, as the user reaches it, against the stand-in clock.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * JUnit builds a new test instance for each test method, so each test has its own driver and
     * nothing carries over from the one before.
     */
    private final ScreenDriver driver = new ScreenDriver();

    @After
    public void stopClock() {
        // Runs after every test, also after a failed one.
        driver.stop();
    }

    @Test
    public void startAgreedShowsTheClock() throws Exception {
        // Passed false, the app shows its consent dialog at start, and the test picks it up as the
        // latest dialog.
        Main2Activity main = driver.launch("8H06R", false);
        View agree = ShadowDialog.getLatestDialog().findViewById(IdRes.dialogAgreeButton);
        agree.performClick();
        // The default false is returned when the key is absent, so this holds only if agreeing
        // wrote true under "privacy" in the "ledwifiapp" preferences.
        assertTrue(main.getSharedPreferences("ledwifiapp", Context.MODE_PRIVATE).getBoolean("privacy", false));
        RecyclerView rows = driver.rows(main);
        assertEquals("Bedroom", ((TextView) ScreenDriver.find(main.findViewById(IdRes.tabLayout), TextView.class)).getText());
        // Row 0 is the clock itself, showing ClockStandIn's starting temperature of 23; row 1 is
        // its sub device named Garden.
        assertEquals("23", ((TextView) rows.getChildAt(0).findViewById(IdRes.deviceTemp)).getText());
        assertEquals("Garden", ((TextView) rows.getChildAt(1).findViewById(IdRes.subDeviceName)).getText());
    }

    @Test
    public void startDeclinedFinishes() throws Exception {
        Main2Activity main = driver.launch("8H06R", false);
        View decline = ShadowDialog.getLatestDialog().findViewById(IdRes.dialogDeclineButton);
        // The empty checkPermission lets every other check pass, while checkExit turns System.exit
        // into a SecurityException carrying the status, so the app's exit ends the click instead
        // of the test JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            decline.performClick();
            // Reached only if the decline click returns without calling System.exit.
            fail("the app goes on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removed in finally so the following tests run without this manager even when an
            // assertion above fails.
            System.setSecurityManager(null);
        }
        // The exception cuts the click handler off at the exit call, so this holds only if the
        // activity was finished before it.
        assertTrue(main.isFinishing());
    }

    @Test
    public void everyScreenOpensFromItsCaller() throws Exception {
        // Passed true, no consent dialog is handled, and the test taps the privacy menu item
        // straight away.
        Main2Activity main = driver.launch("8H06R", true);
        driver.open(main, main.getWindow().getDecorView().findViewById(IdRes.menuPrivacy), PrivacyActivity.class);
        RecyclerView rows = driver.rows(main);
        // Row 0, the clock, opens its settings; row 1, the sub device, opens SubDeviceActivity
        // further down.
        DeviceSettingsActivity settings = driver.open(main, rows.getChildAt(0), DeviceSettingsActivity.class);
        BaseSettingsActivity base = driver.open(settings, IdRes.baseSettingsRow, BaseSettingsActivity.class);
        driver.open(base, IdRes.edit_sync_btn, BrightnessActivity.class);
        driver.open(base, IdRes.subdevice_rl, OutsideActivity.class);
        AlarmSettingsActivity alarms = driver.open(settings, IdRes.alarmRow, AlarmSettingsActivity.class);
        driver.open(alarms, IdRes.alarm_settings_alarm_1, AlarmActivity.class);
        WeatherSettingsActivity weather = driver.open(settings, IdRes.weatherRow, WeatherSettingsActivity.class);
        driver.open(weather, IdRes.area_layout, AreaSettingsActivity.class);
        driver.open(weather, IdRes.weather_source_layout, WeatherSourceActivity.class);
        driver.open(weather, IdRes.today_weather_layout, TodayWeatherActivity.class);
        SleepModeActivity sleep = driver.open(settings, IdRes.sleepRow, SleepModeActivity.class);
        driver.open(sleep, IdRes.sleep_start_time, SleepTimeActivity.class);
        driver.open(sleep, IdRes.sleep_light, LightActivity.class);
        driver.open(settings, IdRes.subdeviceRow, AddSubdeviceActivity.class);
        driver.open(settings, IdRes.deleteRow, DeleteDeviceActivity.class);
        SubDeviceActivity sub = driver.open(main, rows.getChildAt(1), SubDeviceActivity.class);
        driver.open(sub, IdRes.changeSubdeviceButton, ChangeSubdeviceActivity.class);
        // DeleteDeviceActivity is reached both from the clock's settings and from the sub device
        // screen.
        driver.open(sub, IdRes.deleteDeviceButton, DeleteDeviceActivity.class);
    }

    @Test
    public void durationOpensFromBaseSettings() throws Exception {
        // Launched with product 8H09R instead of 8H06R; only this test opens DurationActivity from
        // the base settings.
        Main2Activity main = driver.launch("8H09R", true);
        DeviceSettingsActivity settings = driver.open(main, driver.rows(main).getChildAt(0), DeviceSettingsActivity.class);
        BaseSettingsActivity base = driver.open(settings, IdRes.baseSettingsRow, BaseSettingsActivity.class);
        driver.open(base, IdRes.tv_duration, DurationActivity.class);
    }
}
