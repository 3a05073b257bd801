/*
 * Tests the main screen's menu: the unit switch shows temperatures in Fahrenheit, the privacy item
 * opens its page, and the update button shows only when the web service reports a newer app
 * version. Each test launches through the driver. The update test also runs its own web service
 * and points AppSettings.webServiceUrl at it before building further main screens.
 */
package com.syveria.ledwifiweather.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.core.AppSettings;
import app.res.IdRes;
import app.res.ResRegistry;
import standin.WebServiceStandIn;

/** The main screen's menu: unit switch, privacy page, and the update button. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private final ScreenDriver driver = new ScreenDriver();

    @After
    public void stopClock() {
        driver.stop();
    }

    @Test
    public void unitSwitchedOffShowsThePageInFahrenheit() throws Exception {
        Main2Activity main = driver.launch("8H06R", true);
        // Waits until the clock's row exists, so that there is a temperature to convert.
        ScreenDriver.rows(main);
        main.findViewById(IdRes.menuButton).performClick();
        // Gives the menu a second of looper time to open before its switch is looked up in the
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View unitSwitch = main.getWindow().getDecorView().findViewById(IdRes.menuUnitSwitch);
        unitSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A down and an up at the same point toggle the switch. The first row's 23 °C should then
        // read 73, since 23 × 9 / 5 + 32 = 73.4.
        unitSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // 23 °C
        ScreenDriver.await(() -> "73".contentEquals(((TextView) ScreenDriver.find(main.findViewById(IdRes.viewPager),
                RecyclerView.class).getChildAt(0).findViewById(IdRes.deviceTemp)).getText()));
    }

    @Test
    public void privacyPageLoadsItsAddress() throws Exception {
        Main2Activity main = driver.launch("8H06R", true);
        PrivacyActivity privacy = ScreenDriver.open(main, main.getWindow().getDecorView().findViewById(IdRes.menuPrivacy), PrivacyActivity.class);
        WebView page = privacy.findViewById(IdRes.privacyWebView);
        // launch sets the policy URL ending in "privacyType=", and the page address appends the
        // privacyType string to it.
        assertEquals(AppSettings.privacyPolicyUrl + privacy.getString(ResRegistry.privacyType), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void updateButtonShownForANewerAppVersionOnly() throws Exception {
        Main2Activity main = driver.launch("8H06R", true);
        String installed = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        // Reports a version one level past the installed one, for example "1.2.1" against "1.2",
        // which must count as newer.
        WebServiceStandIn web = new WebServiceStandIn(installed + ".1");
        web.start();
        try {
            // Set after launch, so only the main screens built below reach this service.
            AppSettings.webServiceUrl = web.getUrl();
            // the app opened again
            View newer = Robolectric.buildActivity(Main2Activity.class).setup().get().getWindow().getDecorView();
            ScreenDriver.await(() -> newer.findViewById(IdRes.menuRateButton).getVisibility() == View.VISIBLE);

            // An equal version must leave the button hidden.
            web.setLatestVersion(installed);
            View same = Robolectric.buildActivity(Main2Activity.class).setup().get().getWindow().getDecorView();
            // Two requests, one for each main screen built here. The sleep and idle then let the
            // second reply be handled before the button is checked.
            ScreenDriver.await(() -> web.getRequestCount() == 2);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, same.findViewById(IdRes.menuRateButton).getVisibility());
        } finally {
            // Stops the web service even when an await times out.
            web.stop();
        }
    }
}
