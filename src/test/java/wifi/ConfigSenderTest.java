/*
 * Tests ConfigSender's SmartConfig: it sends the network's SSID and password to the clock's
 * SmartConfig port and collects the clocks that answer on the phone's reply port. The clock is
 * started and the ports set in AppSettings before each test. The second test replaces the clock
 * with its own socket to send a malformed answer before a good one.
 */
package wifi;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import app.core.AppSettings;
import codec.BssidCodec;
import codec.HexCodec;
import standin.ClockStandIn;

/** SmartConfig as WaitingSettingsActivity sends it, against the stand-in clock. */
@RunWith(RobolectricTestRunner.class)
public class ConfigSenderTest {

    /**
     * An empty name makes a clock that has just joined and has not been named yet.
     */
    private final ClockStandIn clock = new ClockStandIn("5c:cf:7f:00:02:01", "8H06R", "");

    @Before
    public void start() throws Exception {
        clock.start();
        AppSettings.smartConfigBroadcastAddress = "127.0.0.1";
        AppSettings.smartConfigPort = clock.getSmartConfigPort();
        // Binding to port 0 picks a free port; the socket is closed at once so the sender and the
        // report listener can bind that port.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            AppSettings.smartConfigReplyPort = AppSettings.newDeviceReportPort = free.getLocalPort();
        }
    }

    @After
    public void stop() {
        clock.stop();
    }

    private static ConfigSender sender() {
        // SSID "Home" (4 bytes) and password "secret12" (8 bytes); answers must carry 4 + 8 + 9 =
        // 21 in their first byte.
        ConfigSender sender = new ConfigSender(HexCodec.toUtf8Bytes("Home"), BssidCodec.parseBssid("70:3a:d8:41:2d:10"),
                HexCodec.toUtf8Bytes("secret12"), RuntimeEnvironment.getApplication());
        sender.setBroadcast(true);
        return sender;
    }

    @Test
    public void smartConfigReturnsTheClocksBssidAndAddress() {
        // Waits for one clock to answer.
        List found = sender().poll(1);
        WifiConnectionInfo clockFound = (WifiConnectionInfo) found.get(0);
        assertEquals("5c:cf:7f:00:02:01", clockFound.getBssid());
        // The address comes from answer bytes 7 to 10, which the clock fills with the loopback
        // address.
        assertEquals("127.0.0.1", clockFound.getAddress().getHostAddress());
        // The clock took the password from the datagram, so it reached it intact.
        assertEquals("secret12", clock.getPassword());
    }

    @Test
    public void anAnswerForAnotherLengthOfSsidAndPasswordIsRejected() throws Exception {
        try (DatagramSocket clocks = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Sends to this socket instead of the clock, so the test writes the answers itself.
            AppSettings.smartConfigPort = clocks.getLocalPort();
            Thread answers = new Thread(() -> {
                try {
                    clocks.receive(new DatagramPacket(new byte[64], 64));
                    InetAddress phone = InetAddress.getLoopbackAddress();
                    // First byte 22 does not match 4 + 8 + 9 = 21, so this answer, with BSSID
                    // ending in 06, must be dropped.
                    byte[] wrong = {22, 1, 2, 3, 4, 5, 6, 127, 0, 0, 1};
                    clocks.send(new DatagramPacket(wrong, 11, phone, AppSettings.smartConfigReplyPort));
                    // The good answer has 21 and a BSSID ending in 07, which tells it apart from
                    // the rejected one.
                    byte[] right = {21, 1, 2, 3, 4, 5, 7, 127, 0, 0, 1};
                    clocks.send(new DatagramPacket(right, 11, phone, AppSettings.smartConfigReplyPort));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            answers.start();
            List found = sender().poll(1);
            // Only one answer is kept, and it is the one with the matching length byte.
            assertEquals(1, found.size());
            assertEquals("01:02:03:04:05:07", ((WifiConnectionInfo) found.get(0)).getBssid());
        }
    }
}
