/*
 * Runs DeviceListManager against a ClockStandIn on a local port under Robolectric. Before each
 * test, AppSettings is pointed at loopback and that clock's port. After each test, listeners are
 * cleared, devices are removed, polling stops and the clock stops. Two helpers drive the
 * assertions: await polls a condition until a deadline, and shown finds the listed entry for a
 * BSSID. The tests cover stored devices, polling online and offline, saved command results, device
 * info, quick polling, sub device removal and the app version prompt.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Parcel;

import com.syveria.ledwifiweather.MyApplication;
import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.entity.CmdRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.database.AlarmDao;
import app.database.DatabaseManager;
import app.database.DeviceDao;
import app.database.SleepDao;
import app.database.UserDao;
import britetec.parser.DataProvider;
import standin.ClockStandIn;
import standin.WebServiceStandIn;
import weather.DeviceCallback;

/**
 * The core jobs against the stand-in clock. DeviceListManager is a process-wide singleton, so each
 * test uses clocks of its own BSSID and removes them again.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListManagerTest {

    /**
     * Static, so it keeps counting across all tests in the JVM. %02x gives the first clock
     * 5c:cf:7f:00:00:01 and the tenth ...:0a.
     */
    private static final AtomicInteger clocks = new AtomicInteger();
    /**
     * Its BSSID ends in 01:00, outside newClock's 00:xx range, so it never collides with those
     * clocks. It is never started.
     */
    private static final BriteTecAddress STORED = new ClockStandIn("5c:cf:7f:00:01:00", "8H06", "Hall").getAddress();

    private final DeviceListManager manager = DeviceListManager.getInstance();
    private ClockStandIn clock;
    private BriteTecAddress device;

    /** An app that finds a clock stored in device_table when it starts. */
    public static class StoredClockApplication extends MyApplication {
        @Override
        public void onCreate() {
            // The database is initialised and the row saved before super.onCreate, so the row
            // already exists when the application's own start-up runs.
            DatabaseManager.getInstance().init(this);
            new DeviceDao().saveDevice(STORED, true);
            super.onCreate();
        }
    }

    @Before
    public void startClock() throws Exception {
        clock = newClock();
        clock.start();
        // Loopback plus the clock's port sends every command from the manager to this test's
        // clock.
        AppSettings.discoveryAddress = "127.0.0.1";
        AppSettings.devicePort = clock.getPort();
        device = clock.getAddress();
    }

    @After
    public void removeClock() {
        // Listeners are cleared first, so late traffic from polling cannot call into a finished
        // test's callbacks.
        manager.setCommandListener(null);
        manager.setListener(null);
        manager.removeDevice(device);
        // Removed even in tests that never added it, because the singleton otherwise keeps it for
        // the next test.
        manager.removeDevice(STORED);
        manager.stopPolling();
        clock.stop();
    }

    private static ClockStandIn newClock() {
        return new ClockStandIn(String.format("5c:cf:7f:00:00:%02x", clocks.incrementAndGet()), "8H06R", "Kitchen");
    }

    /**
     * The condition is checked before the deadline, so a condition that is already true passes at
     * once. The assertion fails only if the condition is still false after the deadline; checks
     * are 100 ms apart.
     */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private BriteTecAddress shown(BriteTecAddress device) {
        // toArray iterates a snapshot while polling may change the groups. The first element of
        // each group is its clock.
        for (Object group : manager.getGroups().toArray()) {
            BriteTecAddress first = (BriteTecAddress) ((List) group).get(0);
            if (first.getmBSSID().equals(device.getmBSSID())) return first;
        }
        return null;
    }

    @Test
    @Config(application = StoredClockApplication.class)
    public void startShowsTheStoredDevices() {
        // Nothing answers for this address, and the test expects the stored name with status
        // offline.
        BriteTecAddress stored = shown(STORED);
        assertEquals("Hall", stored.getName());
        assertEquals("offline", stored.getStatus());
    }

    @Test
    public void pollingShowsTheClockOnlineWithItsReadingsThenOffline() throws Exception {
        manager.addDevice(device);
        manager.startPolling();
        // Temperature 23 and humidity "45" are the readings the running clock reports.
        await(() -> shown(device).getStatus().equals("online") && shown(device).getTemp() == 23, 15000);
        assertEquals("45", shown(device).getHumidity());
        // Handed on as a Parcelable, the clock stays online, as it does when serialized.
        Parcel parcel = Parcel.obtain();
        shown(device).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("online", BriteTecAddress.CREATOR.createFromParcel(parcel).getStatus());
        // Once silent, up to 40 s are allowed for the clock to show offline, far longer than the
        // 15 s given to come online.
        clock.setSilent(true);
        await(() -> shown(device).getStatus().equals("offline"), 40000);
    }

    @Test
    public void commandsAreAppliedAndTheFullStatusIsSaved() throws Exception {
        // Copy-on-write, since onCommandSent may arrive on another thread.
        List<Integer> sent = new CopyOnWriteArrayList<Integer>();
        manager.setCommandListener(new DeviceListManager.CommandCallback() {
            public void onStateChanged(int state) {
            }

            public void onCommandSent(int code) {
                sent.add(code);
            }
        });
        manager.setCurrentDevice(device);
        manager.sendCommand(new CmdRequest(device, 1, new byte[]{1}));
        manager.sendCommand(new CmdRequest(device, 0x0F, new byte[]{1, 6, 45, 127}));
        manager.sendCommand(new CmdRequest(device, 33, new byte[]{23, 30, 6, 15}));
        manager.sendCommand(new CmdRequest(device, 36, new byte[]{0}));
        String mac = device.getmBSSID();
        // Each awaited value appears in a payload above: 1 from command 1, 45 as the third byte of
        // 0x0F, and 15 as the fourth byte of 33.
        await(() -> new UserDao().getUser(mac).getKey_sound() == 1 && new AlarmDao().findByMac(mac).getMin1() == 45
                && new SleepDao().getSleep(mac).getEndM() == 15, 5000);
        assertTrue(sent.contains(36));
        assertEquals(1, DeviceSync.getInstance().getUser().getKey_sound());

        clock.setSilent(true);
        BlockingQueue<Byte> missed = new LinkedBlockingQueue<Byte>();
        // This goes straight to FirmwareManager, so the missed reply reaches this callback. poll
        // returns null after 5 s, and then the assertion fails.
        FirmwareManager.getInstance().sendCommand(new CmdRequest(device, 36, new byte[]{0}), new DeviceCallback() {
            public void onDataReceived(BriteTecAddress device, byte[] data) {
            }

            public void onReplyMissed(BriteTecAddress device, byte type) {
                missed.add(type);
            }
        });
        // Sending command 36 to the silent clock reports expected reply type 16.
        assertEquals(Byte.valueOf((byte) 16), missed.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void deviceInfoVersionIsReadAsBcdForTheCurrentDevice() throws Exception {
        manager.setCurrentDevice(device);
        manager.sendCommand(new CmdRequest(device, 35, "Hall".getBytes(StandardCharsets.UTF_8)));
        // The manager replaces the current device with a new object, so the check is by identity
        // rather than by value.
        await(() -> manager.getCurrentDevice() != device, 5000);
        assertEquals(12, manager.getCurrentDevice().getVersion());
        // The version is read as BCD: major 12, shown as V12.1.0.3.
        assertEquals("V12.1.0.3", manager.getCurrentDevice().getStr_version());
        // The name sent with command 35 is stored by the clock.
        assertEquals("Hall", clock.getName());
    }

    @Test
    public void theDeviceInfoThatEndsQuickPollingLetsNormalPollingStart() throws Exception {
        manager.addDevice(device);
        manager.setCurrentDevice(device);
        manager.startQuickPolling();
        manager.sendCommand(new CmdRequest(device, 35, "Hall".getBytes(StandardCharsets.UTF_8)));
        await(() -> manager.getCurrentDevice() != device, 5000);
        // Normal polling must start even though quick polling was begun. The device info reply is
        // what ends quick polling.
        manager.startPolling();
        await(() -> shown(device).getStatus().equals("online") && shown(device).getTemp() == 23, 15000);
    }

    @Test
    public void removingASubDeviceLeavesTheOtherClocksSubDeviceWithTheSameId() {
        // This clock is never started. Its answers are fed in directly through onDataReceived, and
        // both clocks have a sub device with ID 1.
        ClockStandIn other = newClock();
        BriteTecAddress otherDevice = other.getAddress();
        clock.addSubDevice(1, "Garden", 12, 60);
        other.addSubDevice(1, "Garage", 8, 70);
        manager.addDevice(device);
        // The same poll packet, command 100, goes to both clocks, and each answer reports its own
        // sub device.
        byte[] poll = DataProvider.buildCommandPacket(100, 0, new byte[]{0});
        manager.onDataReceived(device, clock.answer(poll));
        manager.onDataReceived(otherDevice, other.answer(poll));

        // A fresh address of the first clock with subID 1 targets only that clock's sub device.
        BriteTecAddress subDevice = clock.getAddress();
        subDevice.setSubID(1);
        manager.removeDevice(subDevice);
        assertEquals(0, manager.getSubDeviceCount(device));
        assertEquals(1, manager.getSubDeviceCount(otherDevice));
    }

    @Test
    public void appVersionCheckPromptsOnlyForANewerVersion() throws Exception {
        WebServiceStandIn web = new WebServiceStandIn("1.10");
        web.start();
        AppSettings.webServiceUrl = web.getUrl();
        Application app = RuntimeEnvironment.getApplication();
        // Installed versionName is 1.9. The web service offers 1.10, which is newer by its second
        // part (10 > 9), so exactly one prompt is expected.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        AtomicInteger prompts = new AtomicInteger();
        manager.setListener(new DeviceListManager.ListListener() {
            public void onListChanged() {
            }

            public void onNewVersionAvailable() {
                prompts.incrementAndGet();
            }
        });
        manager.checkForUpdates();
        await(() -> prompts.get() == 1, 5000);

        web.setLatestVersion("1.8");
        manager.checkForUpdates();
        // 1.8 is older. After the second request is seen, the test waits 300 ms so that any late
        // prompt would be counted, and the count must stay at 1.
        await(() -> web.getRequestCount() == 2, 5000);
        Thread.sleep(300);
        assertEquals(1, prompts.get());
        web.stop();
    }
}
