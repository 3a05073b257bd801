package com.syveria.ledwifiweather.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syveria.ledwifiweather.entity.BriteTecAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import app.core.AppSettings;
import app.core.DeviceListManager;
import app.core.DeviceSync;
import app.res.IdRes;
import standin.ClockStandIn;

/**
 * The app as a user starts it (launcher activity, privacy consent) and every screen opened from
 * its caller, as the user reaches it, against the stand-in clock.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final DeviceListManager manager = DeviceListManager.getInstance();
    private ClockStandIn clock;

    @After
    public void stopClock() {
        manager.setCommandListener(null);
        manager.setListener(null);
        manager.removeDevice(clock.getAddress());
        manager.stopPolling();
        clock.stop();
    }

    /** Starts a stand-in clock with one sub device, adds it to the app and opens the launcher activity. */
    private Main2Activity launch(String product, boolean agreed) throws Exception {
        clock = new ClockStandIn("5c:cf:7f:00:02:" + product.substring(2, 4), product, "Bedroom");
        clock.addSubDevice(1, "Garden", 12, 60);
        clock.start();
        AppSettings.discoveryAddress = "127.0.0.1";
        AppSettings.devicePort = clock.getPort();
        AppSettings.webServiceUrl = "http://127.0.0.1:1";
        AppSettings.privacyPolicyUrl = "http://127.0.0.1:1/privacy?privacyType=";
        manager.addDevice(clock.getAddress());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ledwifiapp", Context.MODE_PRIVATE).edit().putBoolean("privacy", agreed).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Main2Activity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(Main2Activity.class, launcher).setup().get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The rows of the shown page once the clock and its sub device are online. */
    private static RecyclerView rows(Main2Activity main) throws InterruptedException {
        RecyclerView[] list = new RecyclerView[1];
        await(() -> (list[0] = find(main.findViewById(IdRes.viewPager), RecyclerView.class)) != null
                && list[0].getChildCount() == 2 && list[0].getAdapter().getItemViewType(0) == 0
                && list[0].getAdapter().getItemViewType(1) == 2);
        return list[0];
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the view as the user does and opens the screen it starts with the intent it starts. */
    private static <T extends Activity> T open(Activity caller, View view, Class<T> screen) {
        assertTrue(view.performClick());
        return started(caller, screen);
    }

    /**
     * Taps a row of a clock's settings; these ask for the clock's full status first (command 36),
     * whose reply the user waits for.
     */
    private <T extends Activity> T open(Activity caller, int viewId, Class<T> screen) throws Exception {
        assertTrue(caller.findViewById(viewId).performClick());
        BriteTecAddress address = clock.getAddress();
        await(() -> DeviceSync.getInstance().getUser() != null
                && address.getmBSSID().equals(DeviceSync.getInstance().getUser().getMac())
                && address.getProduceName().equals(DeviceSync.getInstance().getUser().getProduceName()));
        return started(caller, screen);
    }

    private static <T extends Activity> T started(Activity caller, Class<T> screen) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void startAgreedShowsTheClock() throws Exception {
        Main2Activity main = launch("8H06R", false);
        View agree = ShadowDialog.getLatestDialog().findViewById(IdRes.dialogAgreeButton);
        agree.performClick();
        assertTrue(main.getSharedPreferences("ledwifiapp", Context.MODE_PRIVATE).getBoolean("privacy", false));
        RecyclerView rows = rows(main);
        assertEquals("Bedroom", ((TextView) find(main.findViewById(IdRes.tabLayout), TextView.class)).getText());
        assertEquals("23", ((TextView) rows.getChildAt(0).findViewById(IdRes.deviceTemp)).getText());
        assertEquals("Garden", ((TextView) rows.getChildAt(1).findViewById(IdRes.subDeviceName)).getText());
    }

    @Test
    public void startDeclinedFinishes() throws Exception {
        Main2Activity main = launch("8H06R", false);
        View decline = ShadowDialog.getLatestDialog().findViewById(IdRes.dialogDeclineButton);
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            decline.performClick();
            fail("the app goes on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void everyScreenOpensFromItsCaller() throws Exception {
        Main2Activity main = launch("8H06R", true);
        open(main, main.getWindow().getDecorView().findViewById(IdRes.menuPrivacy), PrivacyActivity.class);
        RecyclerView rows = rows(main);
        DeviceSettingsActivity settings = open(main, rows.getChildAt(0), DeviceSettingsActivity.class);
        BaseSettingsActivity base = open(settings, IdRes.baseSettingsRow, BaseSettingsActivity.class);
        open(base, IdRes.edit_sync_btn, BrightnessActivity.class);
        open(base, IdRes.subdevice_rl, OutsideActivity.class);
        AlarmSettingsActivity alarms = open(settings, IdRes.alarmRow, AlarmSettingsActivity.class);
        open(alarms, IdRes.alarm_settings_alarm_1, AlarmActivity.class);
        WeatherSettingsActivity weather = open(settings, IdRes.weatherRow, WeatherSettingsActivity.class);
        open(weather, IdRes.area_layout, AreaSettingsActivity.class);
        open(weather, IdRes.weather_source_layout, WeatherSourceActivity.class);
        open(weather, IdRes.today_weather_layout, TodayWeatherActivity.class);
        SleepModeActivity sleep = open(settings, IdRes.sleepRow, SleepModeActivity.class);
        open(sleep, IdRes.sleep_start_time, SleepTimeActivity.class);
        open(sleep, IdRes.sleep_light, LightActivity.class);
        open(settings, IdRes.subdeviceRow, AddSubdeviceActivity.class);
        open(settings, IdRes.deleteRow, DeleteDeviceActivity.class);
        SubDeviceActivity sub = open(main, rows.getChildAt(1), SubDeviceActivity.class);
        open(sub, IdRes.changeSubdeviceButton, ChangeSubdeviceActivity.class);
        open(sub, IdRes.deleteDeviceButton, DeleteDeviceActivity.class);
    }

    @Test
    public void durationOpensFromBaseSettings() throws Exception {
        Main2Activity main = launch("8H09R", true);
        DeviceSettingsActivity settings = open(main, rows(main).getChildAt(0), DeviceSettingsActivity.class);
        BaseSettingsActivity base = open(settings, IdRes.baseSettingsRow, BaseSettingsActivity.class);
        open(base, IdRes.tv_duration, DurationActivity.class);
    }
}
