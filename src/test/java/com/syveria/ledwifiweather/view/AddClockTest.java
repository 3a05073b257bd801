/*
 * Adds a clock through the app's own screens, starting from the main screen's settings icon, while
 * a ClockStandIn on loopback answers the config, the report, the challenge and the name. Setup
 * points AppSettings at the clock with a free report port, writes privacy=true into the ledwifiapp
 * preferences, grants fine location and puts the phone on a Wi-Fi named Home through Robolectric's
 * shadows. Only then is Main2Activity built, the settings screen opened from it, and the main
 * screen paused and stopped as it would be behind that screen. The pairing tests end in
 * pairAndReturn, which brings the main screen back and checks the stored clock; the others stop at
 * a dialog, a started intent or a permission result.
 */
package com.syveria.ledwifiweather.view;

import static com.syveria.ledwifiweather.view.ScreenDriver.await;
import static com.syveria.ledwifiweather.view.ScreenDriver.open;
import static com.syveria.ledwifiweather.view.ScreenDriver.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syveria.ledwifiweather.entity.BriteTecAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ServerSocket;

import app.core.AppSettings;
import app.core.DeviceListManager;
import app.core.PermissionStore;
import app.database.DeviceDao;
import app.res.IdRes;
import app.res.ResIds;
import standin.ClockStandIn;

/**
 * Adding a clock from the main screen's add icon, through the Wi-Fi setup screens, with the
 * stand-in clock answering; the phone's Wi-Fi is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class AddClockTest {

    /**
     * The phone's access point BSSID, the same in every joinWifi call.
     */
    private static final String PHONE_BSSID = "70:3a:d8:41:2d:10";
    /**
     * Address 5c:cf:7f:00:04:01 with product 8H06R is expected to appear as 8H06R-0401 once
     * paired.
     */
    private final ClockStandIn clock = new ClockStandIn("5c:cf:7f:00:04:01", "8H06R", "");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller, not just the activity, is kept so pairAndReturn can restart and resume the
     * main screen.
     */
    private ActivityController<Main2Activity> main;
    private SmartSettingsActivity settings;

    @Before
    public void start() throws Exception {
        clock.start();
        AppSettings.clockHotspotAddress = AppSettings.discoveryAddress = "127.0.0.1";
        AppSettings.smartConfigBroadcastAddress = AppSettings.smartConfigMulticastAddress = "127.0.0.1";
        AppSettings.deviceTcpPort = clock.getTcpPort();
        AppSettings.devicePort = clock.getPort();
        AppSettings.smartConfigPort = clock.getSmartConfigPort();
        // Port 0 yields a free port that is closed again before the app binds it for reports and
        // smart config replies.
        try (ServerSocket free = new ServerSocket(0)) {
            AppSettings.newDeviceReportPort = AppSettings.smartConfigReplyPort = free.getLocalPort();
        }
        // commit() writes synchronously, so the value is in place before Main2Activity is created.
        app.getSharedPreferences("ledwifiapp", Context.MODE_PRIVATE).edit().putBoolean("privacy", true).commit();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        joinWifi("Home");
        main = Robolectric.buildActivity(Main2Activity.class).setup();
        settings = open(main.get(), main.get().findViewById(IdRes.settingsIcon), SmartSettingsActivity.class);
        // Stopping the main screen here is what makes main.restart() in pairAndReturn a valid
        // lifecycle step.
        main.pause().stop();
    }

    @After
    public void stop() {
        DeviceListManager.getInstance().stopPolling();
        DeviceListManager.getInstance().removeDevice(clock.getAddress());
        clock.stop();
    }

    /**
     * Replaces both WifiManager's connection info and ConnectivityManager's Wi-Fi network info, so
     * the screens see a connected Wi-Fi with this SSID; a later call switches networks the same
     * way.
     */
    private void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(PHONE_BSSID);
        shadowOf(info).setFrequency(2437);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Looks in the most recent dialog only; with no dialog shown, getLatestDialog returns null and
     * this throws.
     */
    private static View inDialog(int id) {
        return ShadowDialog.getLatestDialog().getWindow().findViewById(id);
    }

    /**
     * Depth-first search for a visible TextView whose whole text equals text; partial matches do
     * not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Opens the other-device screen from the settings screen, types the password and presses next,
     * which shows the dialog the callers then use.
     */
    private OtherSmartActivity otherSmartWithPassword() {
        OtherSmartActivity otherSmart = open(settings, settings.findViewById(IdRes.otherDeviceButton),
                OtherSmartActivity.class);
        ((EditText) otherSmart.findViewById(IdRes.password_input)).setText("secret12");
        otherSmart.findViewById(IdRes.next_button).performClick();
        return otherSmart;
    }

    /**
     * The waiting screen pairs with the clock and goes back to the main screen: by itself when it
     * knows the phone's city (CityLocator), else from its success dialog.
     */
    private void pairAndReturn(WaitingSettingsActivity waiting) throws Exception {
        // The waiting screen either starts the main screen by itself or shows a success dialog;
        // await stops on whichever comes first.
        await(() -> shadowOf(waiting).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != null && inDialog(IdRes.dialogLeftButton) != null);
        // Only when nothing was started is the dialog's left button pressed to leave.
        if (shadowOf(waiting).peekNextStartedActivity() == null) inDialog(IdRes.dialogLeftButton).performClick();
        assertEquals(Main2Activity.class.getName(),
                shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumed the intent; the stopped main screen is then brought back
        // rather than a new one started.
        main.restart().resume();
        // Waits until the main screen shows the clock by its new name.
        await(() -> shows(main.get().getWindow().getDecorView(), "8H06R-0401"));
        BriteTecAddress stored = (BriteTecAddress) new DeviceDao().getAllDevices().get(0);
        assertEquals("5c:cf:7f:00:04:01", stored.getmBSSID());
        assertEquals("8H06R-0401", stored.getName());
    }

    @Test
    public void smartConfigAddsTheClock() throws Exception {
        ((EditText) settings.findViewById(IdRes.passwordEdit)).setText("secret12");
        // With an eight-character password next shows a dialog; configNowButton there opens the
        // smart config help.
        settings.findViewById(IdRes.nextButton).performClick();
        SmartConfigHelpActivity help = open(settings, inDialog(IdRes.configNowButton), SmartConfigHelpActivity.class);
        pairAndReturn(open(help, help.findViewById(IdRes.btnNext), WaitingSettingsActivity.class));
        // The password reached the clock through smart config.
        assertEquals("secret12", clock.getPassword());
        // Reopening the settings screen must show the password again, so it was kept after
        // pairing.
        SmartSettingsActivity again = open(main.get(), main.get().findViewById(IdRes.settingsIcon),
                SmartSettingsActivity.class);
        assertEquals("secret12", ((EditText) again.findViewById(IdRes.passwordEdit)).getText().toString());
    }

    /** A reply to the challenge too short to hold the echo is a mismatch: the challenge is sent again. */
    @Test
    public void aShortAnswerToTheChallengeIsAskedAgain() throws Exception {
        // The clock answers the challenge with a reply too short to hold the echo, so pairing can
        // only finish after the challenge is sent again.
        clock.setShortChallengeReply(true);
        ((EditText) settings.findViewById(IdRes.passwordEdit)).setText("secret12");
        settings.findViewById(IdRes.nextButton).performClick();
        // configLaterButton goes straight to the waiting screen without the help screen.
        pairAndReturn(open(settings, inDialog(IdRes.configLaterButton), WaitingSettingsActivity.class));
    }

    @Test
    public void hotspotModeAddsTheClock() throws Exception {
        OtherSmartActivity otherSmart = otherSmartWithPassword();
        // The phone joins the clock's hotspot between confirming and opening the waiting screen,
        // as a user does in between.
        OtherModeActivity otherMode = open(otherSmart, inDialog(IdRes.connect_confirm), OtherModeActivity.class);
        joinWifi("WifiClock-0401");
        pairAndReturn(open(otherMode, otherMode.findViewById(IdRes.wifiSettingsButton), WaitingSettingsActivity.class));
        // In hotspot mode the SSID sent is the network the phone was on before, not the hotspot.
        assertEquals("Home", clock.getSsid());
        assertEquals("secret12", clock.getPassword());
    }

    @Test
    public void aPasswordOfOneToSevenCharactersShowsThePasswordTipAndSendsNothing() throws Exception {
        ((EditText) settings.findViewById(IdRes.passwordEdit)).setText("secret1");
        // secret1 has seven characters; the dialog must show the password_5 tip, no screen may
        // start, and after 300 ms the clock must still have no SSID.
        settings.findViewById(IdRes.nextButton).performClick();
        assertEquals(app.getString(ResIds.password_5), ((TextView) inDialog(IdRes.wifiTipText)).getText().toString());
        assertNull(shadowOf(settings).getNextStartedActivity());
        Thread.sleep(300);
        assertNull(clock.getSsid());
    }

    /**
     * Android answers a location request that is interrupted with empty arrays: no answer, so the
     * setup screens go on and store no refusal.
     */
    @Test
    public void anInterruptedLocationRequestIsNoAnswer() {
        // performClick returns true only when a click listener ran, so this also proves the button
        // is wired.
        assertTrue(inDialog(IdRes.permissionConfirmButton).performClick());
        assertEquals(10000, shadowOf(settings).getLastRequestedPermission().requestCode);
        // Empty permission and result arrays are what Android passes when the request was
        // interrupted.
        settings.onRequestPermissionsResult(10000, new String[0], new int[0]);
        OtherSmartActivity otherSmart = open(settings, settings.findViewById(IdRes.otherDeviceButton),
                OtherSmartActivity.class);
        // The same request and the same empty answer are repeated on the other-device screen.
        assertTrue(otherSmart.findViewById(IdRes.permission_text).performClick());
        assertEquals(10000, shadowOf(otherSmart).getLastRequestedPermission().requestCode);
        otherSmart.onRequestPermissionsResult(10000, new String[0], new int[0]);
        // After two empty answers PermissionStore must not report the location permission as
        // granted.
        assertFalse(PermissionStore.getInstance().isLocationPermissionGranted(otherSmart));
    }

    @Test
    public void theHotspotHelpWithoutWifiOpensTheWifiSettings() {
        OtherSmartActivity otherSmart = otherSmartWithPassword();
        ApConfigHelpActivity help = open(otherSmart, inDialog(IdRes.connect_help), ApConfigHelpActivity.class);
        // Clearing the Wi-Fi network info makes the phone look disconnected, so the help's button
        // must open the system Wi-Fi settings.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        help.findViewById(IdRes.openWifiSettings).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(help).getNextStartedActivity().getAction());
    }

    @Test
    public void aHandTypedSsidEnablesNextOnceThePasswordIsTyped() {
        // <unknown ssid> is what Android reports when the SSID cannot be read, which leaves the
        // SSID field for the user to type.
        joinWifi("<unknown ssid>");
        OtherSmartActivity otherSmart = open(settings, settings.findViewById(IdRes.otherDeviceButton),
                OtherSmartActivity.class);
        ((EditText) otherSmart.findViewById(IdRes.ssid_input)).setText("Home");
        ((EditText) otherSmart.findViewById(IdRes.password_input)).setText("secret12");
        // Next is enabled once both the typed SSID and the password are set.
        assertTrue(otherSmart.findViewById(IdRes.next_button).isEnabled());
    }
}
