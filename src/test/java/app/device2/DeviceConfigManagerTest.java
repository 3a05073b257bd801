/*
 * Checks the clock setup path of DeviceConfigManager and DeviceListManager against a ClockStandIn
 * on the loopback address: sending the hotspot config, hearing the report of a clock that joined
 * the network, and the challenge and name exchange that stores the clock. Setup points the
 * AppSettings addresses and ports at the clock and installs a ConfigCallback that pushes every
 * result into one blocking queue. Each test then polls that queue with a 5 second timeout, so a
 * missing callback fails an assertion instead of hanging. Both managers are singletons that
 * outlive a test, so teardown clears their listeners, stops their background work and removes the
 * clock again.
 */
package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.entity.CmdRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.AppSettings;
import app.core.DeviceListManager;
import app.database.DeviceDao;
import app.util.ByteUtil;
import britetec.parser.DevicePacketParser;
import codec.BssidCodec;
import codec.HexCodec;
import standin.ClockStandIn;
import wifi.ConfigSender;

/**
 * Setting up a clock as WaitingSettingsActivity does it, against the stand-in: the hotspot
 * config, the clock's report once it joined, and the challenge and name that add it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigManagerTest {

    /**
     * Its address ends in 03:01, which is where the name 8H06R-0301 asserted in the third test
     * comes from.
     */
    private final ClockStandIn clock = new ClockStandIn("5c:cf:7f:00:03:01", "8H06R", "");
    /**
     * Both managers are process-wide singletons, not per-test objects, which is why every listener
     * and poller set here is undone in stop().
     */
    private final DeviceConfigManager manager = DeviceConfigManager.getInstance();
    private final DeviceListManager devices = DeviceListManager.getInstance();
    /**
     * Typed as Object because it carries found lists, Boolean config results, challenge echoes and
     * updated devices; poll returns null on timeout, and the assertions then fail on that null.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

    @Before
    public void start() throws Exception {
        clock.start();
        // The chained assignment points both the hotspot address and the discovery address at the
        // local clock.
        AppSettings.clockHotspotAddress = AppSettings.discoveryAddress = "127.0.0.1";
        AppSettings.smartConfigBroadcastAddress = "127.0.0.1";
        AppSettings.deviceTcpPort = clock.getTcpPort();
        AppSettings.devicePort = clock.getPort();
        AppSettings.smartConfigPort = clock.getSmartConfigPort();
        // Binding port 0 lets the OS pick a free port, and try-with-resources closes the socket
        // again so the manager can bind that number for both the new-device report and the smart
        // config reply.
        try (ServerSocket free = new ServerSocket(0)) {
            AppSettings.newDeviceReportPort = AppSettings.smartConfigReplyPort = free.getLocalPort();
        }
        // The callback only queues what it receives; the tests decide what to expect and in which
        // order.
        manager.setCallback(new DeviceConfigManager.ConfigCallback() {
            public void onDevicesFound(List found) {
                results.add(found);
            }

            public void onApConfigResult(boolean success) {
                results.add(success);
            }
        });
    }

    @After
    public void stop() {
        // The callback is cleared before the listener stops, so a report still in flight does not
        // reach a queue of a finished test.
        manager.setCallback(null);
        manager.stopNewDeviceListener();
        devices.setEventListener(null);
        devices.stopPolling();
        // Removing the clock keeps the next test from finding it already known.
        devices.removeDevice(clock.getAddress());
        clock.stop();
    }

    @Test
    public void theHotspotConfigReachesTheClockAndIsAcked() throws Exception {
        // The boolean reported through onApConfigResult is the only thing queued here, so the
        // first poll must yield true.
        manager.sendApConfigAsync("Home", "secret12");
        assertEquals(true, results.poll(5, TimeUnit.SECONDS));
        assertEquals("Home", clock.getSsid());
        assertEquals("secret12", clock.getPassword());
    }

    @Test
    public void theReportOfTheClockThatJoinedYieldsTheClock() throws Exception {
        // The listener must be running before the sender fires, otherwise the clock's report
        // arrives with nobody bound to the report port.
        manager.startListeningAsync();
        // Sends the SSID and password as UTF-8 bytes together with the phone's BSSID, as the app
        // does after the user typed them.
        ConfigSender sender = new ConfigSender(HexCodec.toUtf8Bytes("Home"), BssidCodec.parseBssid("70:3a:d8:41:2d:10"),
                HexCodec.toUtf8Bytes("secret12"), RuntimeEnvironment.getApplication());
        // Broadcast mode uses smartConfigBroadcastAddress, which setup set to loopback, so the
        // local clock receives it.
        sender.setBroadcast(true);
        sender.poll(1);
        // The first onDevicesFound list is taken, and its first entry is the clock that joined.
        BriteTecAddress found = (BriteTecAddress) ((List) results.poll(5, TimeUnit.SECONDS)).get(0);
        assertEquals("5c:cf:7f:00:03:01", found.getmBSSID());
        // The reported address is loopback because that is where the clock listens.
        assertEquals("127.0.0.1", found.getmInetAddress().getHostAddress());
    }

    @Test
    public void quickPollingFindsTheClockAndChallengeThenNameAddItToTheDeviceTable() throws Exception {
        // A fresh random challenge per run, so the echo check at the end cannot pass on a fixed
        // value.
        byte[] challenge = ByteUtil.randomBytes();
        // Quick polling can report the same groups again; compareAndSet lets only the first
        // non-empty report send the challenge.
        AtomicBoolean challenged = new AtomicBoolean();
        devices.setEventListener(new DeviceListManager.DeviceEventListener() {
            public void onNewDevicesFound(List groups) {
                if (!groups.isEmpty() && challenged.compareAndSet(false, true)) {
                    // Command 0 carries the challenge to the first clock found.
                    devices.sendCommand(new CmdRequest((BriteTecAddress) groups.get(0), 0, challenge));
                }
            }

            public void onChallengeReply(BriteTecAddress device, byte[] data) {
                // The four bytes from offset 6 of the reply are queued for comparison with the
                // expected scrambled echo.
                results.add(Arrays.copyOfRange(data, 6, 10));
                // With product 8H06R and address 5c:cf:7f:00:03:01 this yields 8H06R-0301, the
                // name checked below.
                String name = DevicePacketParser.buildDeviceName(device.getProduceName(), device.getmBSSID());
                // Command 35 carries the name; only after it does the clock count as added.
                devices.sendCommand(new CmdRequest(device, 35, name.getBytes(StandardCharsets.UTF_8)));
            }

            public void onDeviceUpdated(BriteTecAddress device) {
                results.add(device);
            }

            public void onChallengeReplyMissed(BriteTecAddress device) {
            }

            public void onNameReplyMissed(BriteTecAddress device) {
            }
        });
        // Starting quick polling begins discovery; everything after this is driven by the listener
        // above.
        devices.startQuickPolling();
        // The expected echo is computed the same way the clock must: challenge bytes to long,
        // scrambleId, back to bytes.
        assertArrayEquals(ByteUtil.longToBytes(ByteUtil.scrambleId(ByteUtil.bytesToLong(challenge))),
                (byte[]) results.poll(5, TimeUnit.SECONDS));
        assertEquals("5c:cf:7f:00:03:01", ((BriteTecAddress) results.poll(5, TimeUnit.SECONDS)).getmBSSID());
        assertEquals("8H06R-0301", clock.getName());
        List stored;
        // The device table is written asynchronously, so it is read every 100 ms for up to 5 s; if
        // it stays empty, stored.get(0) throws.
        for (long end = System.currentTimeMillis() + 5000; (stored = new DeviceDao().getAllDevices()).isEmpty()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertEquals("5c:cf:7f:00:03:01", ((BriteTecAddress) stored.get(0)).getmBSSID());
    }
}
