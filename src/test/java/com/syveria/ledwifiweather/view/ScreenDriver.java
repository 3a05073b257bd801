package com.syveria.ledwifiweather.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.entity.CmdRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.core.AppSettings;
import app.core.DeviceListManager;
import app.core.DeviceSync;
import app.core.FirmwareManager;
import app.res.IdRes;
import standin.ClockStandIn;
import weather.DeviceCallback;

/**
 * Drives the app as a user does, for the screens' tests: starts a stand-in clock, opens the
 * launcher activity, taps rows and buttons and opens the screens they start.
 */
public class ScreenDriver {

    private final DeviceListManager manager = DeviceListManager.getInstance();
    public ClockStandIn clock;

    /** Stops the clock and takes it out of the app; tests call it in @After. */
    public void stop() {
        // DeviceListManager is a singleton that outlives the test. Its listeners and this clock
        // are cleared so the next test starts without them. Only valid after launch(), since clock
        // is null before.
        manager.setCommandListener(null);
        manager.setListener(null);
        manager.removeDevice(clock.getAddress());
        manager.stopPolling();
        clock.stop();
    }

    /** Starts a stand-in clock with one sub device, adds it to the app and opens the launcher activity. */
    public Main2Activity launch(String product, boolean agreed) throws Exception {
        // Characters 2 to 4 of the product end the MAC, so "8H06R" gives a MAC ending ":06". The
        // product must be at least 4 characters long.
        clock = new ClockStandIn("5c:cf:7f:00:02:" + product.substring(2, 4), product, "Bedroom");
        clock.addSubDevice(1, "Garden", 12, 60);
        clock.start();
        // Discovery and the device port point at the local clock. The web and privacy URLs point
        // at the local host.
        AppSettings.discoveryAddress = "127.0.0.1";
        AppSettings.devicePort = clock.getPort();
        AppSettings.webServiceUrl = "http://127.0.0.1:1";
        AppSettings.privacyPolicyUrl = "http://127.0.0.1:1/privacy?privacyType=";
        manager.addDevice(clock.getAddress());
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the agreement is stored before the activity reads it.
        app.getSharedPreferences("ledwifiapp", Context.MODE_PRIVATE).edit().putBoolean("privacy", agreed).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher is Main2Activity, so the test starts where the user
        // does.
        assertEquals(Main2Activity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(Main2Activity.class, launcher).setup().get();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tried first, so an already true condition returns at once. Otherwise it
        // is retried every 100 ms for up to 20 s, and fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
            // Runs the work posted to the main thread, which the condition often waits on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits until the clock has answered every command sent so far and the screens have taken the
     * answers, so that a late answer does not undo the next tap: the clock answers in order, so the
     * answer to one more request (41) comes after all of them.
     */
    public void settle() throws InterruptedException {
        AtomicBoolean answered = new AtomicBoolean();
        FirmwareManager.getInstance().sendCommand(new CmdRequest(clock.getAddress(), 41, new byte[]{0}), new DeviceCallback() {
            public void onDataReceived(BriteTecAddress device, byte[] data) {
                answered.set(true);
            }

            public void onReplyMissed(BriteTecAddress device, byte status) {
            }
        });
        await(answered::get);
        // The answer's callback may post work to the main thread, which must run before the next
        // tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of the shown page once the clock and its sub device are online. */
    public static RecyclerView rows(Main2Activity main) throws InterruptedException {
        // An array, because the lambda cannot assign a local variable.
        RecyclerView[] list = new RecyclerView[1];
        // Waits for exactly two rows: view type 0 (the clock) first, then view type 2 (its sub
        // device).
        await(() -> (list[0] = find(main.findViewById(IdRes.viewPager), RecyclerView.class)) != null
                && list[0].getChildCount() == 2 && list[0].getAdapter().getItemViewType(0) == 0
                && list[0].getAdapter().getItemViewType(1) == 2);
        return list[0];
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // Depth first, the view itself included. Returns null when nothing matches, also for a
        // null view.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the view as the user does and opens the screen it starts with the intent it starts. */
    public static <T extends Activity> T open(Activity caller, View view, Class<T> screen) {
        // performClick() is true only when the view has a click listener, so a dead row fails
        // here.
        assertTrue(view.performClick());
        return started(caller, screen);
    }

    /**
     * Taps a row of a clock's settings; these ask for the clock's full status first (command 36),
     * whose reply the user waits for.
     */
    public <T extends Activity> T open(Activity caller, int viewId, Class<T> screen) throws Exception {
        assertTrue(caller.findViewById(viewId).performClick());
        BriteTecAddress address = clock.getAddress();
        // The row is usable once the status answer has filled DeviceSync's user with this clock's
        // MAC and product.
        await(() -> DeviceSync.getInstance().getUser() != null
                && address.getmBSSID().equals(DeviceSync.getInstance().getUser().getMac())
                && address.getProduceName().equals(DeviceSync.getInstance().getUser().getProduceName()));
        return started(caller, screen);
    }

    public static <T extends Activity> T started(Activity caller, Class<T> screen) {
        // Takes the started intent off the queue. The screen is built with it so its extras reach
        // it.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The screen has finished: its caller gets the screen's result as the system hands it back and
     * comes to the front again.
     */
    public static void finished(Activity screen, Activity caller) {
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        // Resumes the caller, as the system does when it comes back to the front.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
    }

    /**
     * Drags a finger over the view: down near its top left corner, past the touch slop, then dx, dy
     * further, held there, and up; then lets the view settle.
     */
    public static void drag(View view, float dx, float dy) {
        // One pixel beyond the touch slop, so the view takes the gesture as a drag. With a slop of
        // 8 and dx 100, x goes 1, 10, 110.
        float slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop() + 1;
        // signum keeps an axis with no movement at 1.
        float x = 1 + Math.signum(dx) * slop, y = 1 + Math.signum(dy) * slop;
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, down, down + 10, MotionEvent.ACTION_MOVE, x, y);
        touch(view, down, down + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        // The finger rests for almost 1 s before lifting, so the lift carries little speed.
        touch(view, down, down + 990, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, down, down + 1000, MotionEvent.ACTION_UP, x + dx, y + dy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool and must not be used after this.
        event.recycle();
    }
}
