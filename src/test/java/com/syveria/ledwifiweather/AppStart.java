/*
 * Starts a ClockStandIn with one sub device and a WebServiceStandIn once for the class and points
 * AppSettings at them, then runs a single method that prints what happens. It lists the stored
 * devices, asks for updates, finds the unnamed clock on the network and names it with command 35,
 * polls for 8 seconds and prints every clock and sub device. It then launches the launcher
 * activity, prints the consent dialog's texts, agrees, lets the main looper run, and prints and
 * draws the main screen. Nothing is asserted; a failure shows only as an exception or a missing
 * line.
 */
package com.syveria.ledwifiweather;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.udp.RequestDataType;

import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.core.AppSettings;
import app.core.DeviceListManager;
import app.res.IdRes;
import britetec.parser.DataProvider;
import britetec.parser.DevicePacketParser;
import standin.ClockStandIn;
import standin.WebServiceStandIn;

/**
 * Starts the app here: the stand-in clock and web service run on 127.0.0.1, Robolectric creates
 * MyApplication as Android would, and this prints what the app then shows: the core's work, then
 * the launcher activity (the privacy consent, then the main screen) as texts and as
 * target/main-screen.png. Not a test (surefire leaves it out); run it with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final ClockStandIn clock = new ClockStandIn("5c:cf:7f:12:34:56", "8H06R", "");
    private static WebServiceStandIn web;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // The sub device is added before the clock starts.
        clock.addSubDevice(1, "Garden", 12, 60);
        clock.start();
        web = new WebServiceStandIn("1.1");
        web.start();
        AppSettings.discoveryAddress = "127.0.0.1";
        AppSettings.devicePort = clock.getPort();
        AppSettings.clockHotspotAddress = "127.0.0.1";
        AppSettings.smartConfigBroadcastAddress = "127.0.0.1";
        AppSettings.smartConfigMulticastAddress = "127.0.0.1";
        AppSettings.webServiceUrl = web.getUrl();
    }

    @AfterClass
    public static void stopStandIns() {
        // Polling started in the test runs on until stopped here, before the clock it polls goes
        // away.
        DeviceListManager.getInstance().stopPolling();
        clock.stop();
        web.stop();
    }

    @Test
    public void start() throws Exception {
        DeviceListManager manager = DeviceListManager.getInstance();
        // Reads the groups restored from storage before any network work has been done.
        System.out.println("MyApplication started; stored devices: " + manager.getGroups().size());
        // The listener is set before checkForUpdates so that a version offer arriving from it can
        // be printed.
        manager.setListener(new DeviceListManager.ListListener() {
            public void onListChanged() {
            }

            public void onNewVersionAvailable() {
                System.out.println("A newer app version is offered");
            }
        });
        manager.checkForUpdates();

        // The end of setting up a clock: find the new one on the network and name it.
        List found = DataProvider.getData(RequestDataType.TYPE_NEW_DEVICE);
        System.out.println("New clocks on the network: " + found.size());
        BriteTecAddress newClock = (BriteTecAddress) found.get(0);
        // Following the pattern of the other tests, address 5c:cf:7f:12:34:56 with product 8H06R
        // gives 8H06R-3456.
        String name = DevicePacketParser.buildDeviceName(newClock.getProduceName(), newClock.getmBSSID());
        manager.sendCommand(new CmdRequest(newClock, 35, name.getBytes(StandardCharsets.UTF_8)));

        // What the main screen does: poll the clocks it knows.
        Thread.sleep(1000);
        // The fixed sleeps around this are the only synchronisation; the printed state is whatever
        // arrived within them.
        manager.startPolling();
        Thread.sleep(8000);
        // Each group is a list of BriteTecAddress; a negative subID marks the clock itself and any
        // other value a sub device, and tempUnit 1 is printed as °C, anything else as °F.
        for (Object group : manager.getGroups()) {
            for (Object entry : (List) group) {
                BriteTecAddress device = (BriteTecAddress) entry;
                System.out.println((device.getSubID() < 0 ? "Clock " : "  sub device " + device.getSubID() + " ")
                        + device.getName() + " (" + device.getmBSSID() + ", " + device.getStatus() + "): "
                        + device.getTemp() + (device.getTempUnit() == 1 ? " °C" : " °F") + ", humidity "
                        + device.getHumidity() + ", firmware " + device.getStr_version());
            }
        }

        // The user starts the app from the launcher: the first run asks for the privacy consent.
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is found from the package manager and loaded by name, and setup()
        // takes it through create, start and resume.
        String launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
        Activity main = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup().get();
        // The latest dialog at this point is taken to be the privacy consent; its texts are
        // printed from its decor view.
        View consent = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        System.out.println("Launcher activity " + main.getClass().getSimpleName() + " shows the privacy consent:");
        printTexts(consent);
        // After the click, 40 rounds of a 100 ms sleep and idling the main looper, about 4 s in
        // all, let work posted by the agree button and by background threads run.
        consent.findViewById(IdRes.dialogAgreeButton).performClick();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Agreed; the main screen shows:");
        printTexts(main.findViewById(IdRes.mainRootView));
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, the project root when run
        // through Maven.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(drawn to target/main-screen.png)");
    }

    /**
     * Walks the tree depth first and prints each visible TextView, Buttons included, whose text is
     * not empty, with a two-space indent.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
