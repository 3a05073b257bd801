/*
 * Drives DeviceConfigManager.startUpgrade against a ClockStandIn and records what the
 * ConnectionListener registered on CallbackHub reports, as strings in a blocking queue: progress
 * numbers, "done" or "failed". One test follows the progress to 100 and then sends the name
 * command, waiting until the current device is replaced by one carrying the version
 * FirmwareManager offers. The other two make the upgrade fail, once by a clock that drops the link
 * mid-download and once by a stopped clock. Teardown clears the listener before stopping
 * connections and polling, so no late report lands in a later test.
 */
package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.entity.CmdRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.core.AppSettings;
import app.core.CallbackHub;
import app.core.DeviceListManager;
import app.core.FirmwareManager;
import standin.ClockStandIn;

/** The upgrade row of DeviceSettingsActivity: startUpgrade and the ConnectionListener it reports to. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

    /**
     * A clock that already has a name, so the rename after the upgrade can send the same name
     * back.
     */
    private final ClockStandIn clock = new ClockStandIn("5c:cf:7f:00:03:01", "8H06R", "Kitchen");
    private final BriteTecAddress device = clock.getAddress();
    /**
     * Holds one string per listener call, in arrival order.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();

    @Before
    public void startClock() throws Exception {
        clock.start();
        AppSettings.devicePort = clock.getPort();
        AppSettings.deviceTcpPort = clock.getTcpPort();
        // as DeviceSettingsActivity's listener: onUpgradeFailed failed, onUpgradeDone done, onUpgradeProgress progress
        CallbackHub.getInstance().setConnectionListener(new CallbackHub.ConnectionListener() {
            public void onUpgradeFailed(String bssid) {
                reports.add("failed");
            }

            public void onUpgradeDone(String bssid) {
                reports.add("done");
            }

            public void onUpgradeProgress(int progress, String bssid) {
                reports.add(String.valueOf(progress));
            }
        });
    }

    @After
    public void stopClock() {
        // The listener is cleared first so that stopping connections cannot report into this test
        // after it ended.
        CallbackHub.getInstance().clearConnectionListener();
        DeviceConfigManager.getInstance().stopConnections(device.getmBSSID());
        DeviceListManager.getInstance().removeDevice(device);
        DeviceListManager.getInstance().stopPolling();
        clock.stop();
    }

    @Test
    public void upgradeRunsTo100AndTheClockThenReportsTheCataloguesVersion() throws Exception {
        DeviceConfigManager.getInstance().startUpgrade(device);
        // Starting at -1 lets a first report of 0 pass the strictly-increasing check.
        int last = -1;
        // Each report must be digits and larger than the previous one; the loop ends once a value
        // reaches 100. For example 0, 40, 100 passes, while 40 then 40, a null after 5 s, or
        // "done" before 100 fails.
        for (String report; last < 100; last = Integer.parseInt(report)) {
            report = reports.poll(5, TimeUnit.SECONDS);
            assertTrue("progress after " + last + ": " + report, report != null && report.matches("\\d+")
                    && Integer.parseInt(report) > last);
        }

        DeviceListManager manager = DeviceListManager.getInstance();
        // The upgraded device is made current so that the reply to the name command replaces it.
        manager.setCurrentDevice(device);
        manager.sendCommand(new CmdRequest(device, 35, "Kitchen".getBytes(StandardCharsets.UTF_8)));
        // Waits up to 5 s for getCurrentDevice to return a different object than device; the check
        // is by identity, not equality.
        long end = System.currentTimeMillis() + 5000;
        while (manager.getCurrentDevice() == device && System.currentTimeMillis() < end) Thread.sleep(100);
        // The refreshed device must carry the numeric and text versions FirmwareManager has for
        // this device.
        assertEquals(FirmwareManager.getInstance().getVersion(device), manager.getCurrentDevice().getVersion());
        assertEquals(FirmwareManager.getInstance().getVersionText(device), manager.getCurrentDevice().getStr_version());
    }

    @Test
    public void aClockThatDropsTheLinkMidDownloadReportsFailure() throws Exception {
        // With this flag the clock cuts the connection during the download, and the first report
        // must already be the failure.
        clock.setDropsUpgradeLink(true);
        DeviceConfigManager.getInstance().startUpgrade(device);
        assertEquals("failed", reports.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aClockThatCannotBeReachedReportsFailure() throws Exception {
        // Stopping the clock before the upgrade leaves nothing to connect to; stopClock stopping
        // it again is part of the normal teardown.
        clock.stop();
        DeviceConfigManager.getInstance().startUpgrade(device);
        assertEquals("failed", reports.poll(5, TimeUnit.SECONDS));
    }
}
