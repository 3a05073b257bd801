package task;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppSettings;
import data.ByteData;
import options.ConfigOptions;
import wifi.WifiConnection;
import wifi.WifiConnectionInfo;
import wifi.WifiEventListener;

/**
 * Stands in for the engine of the outside SmartConfig library (none served here); own code,
 * written from the app's callers (wifi.ConfigSender). It sends the network to the clocks in UDP
 * datagrams, [0] SSID length, [1] password length, then SSID, password and the BSSID's 6 bytes, to
 * ConfigMonitor's target on AppSettings.smartConfigPort, every 100 ms. A clock that joined answers
 * on UDP AppSettings.smartConfigReplyPort with 11 bytes: [0] SSID and password lengths plus 9,
 * [1..6] its BSSID, [7..10] its IPv4; each clock counts once.
 */
public class ConfigEngine {

    private static final int SEND_INTERVAL_MS = 100;
    private static final int TIME_LIMIT_MS = 60000;

    private final byte[] datagram;
    private final int answerLength;
    private final ConfigMonitor monitor;
    private final List<WifiEventListener> listeners = new CopyOnWriteArrayList<WifiEventListener>();
    private volatile boolean stopped;
    private volatile DatagramSocket socket;

    public ConfigEngine(Context context, ByteData ssid, ByteData bssid, ByteData password, ConfigOptions options,
                        ConfigMonitor monitor, boolean ssidHidden) {
        byte[] ssidBytes = ssid.getData(), passwordBytes = password.getData();
        datagram = new byte[2 + ssidBytes.length + passwordBytes.length + 6];
        datagram[0] = (byte) ssidBytes.length;
        datagram[1] = (byte) passwordBytes.length;
        System.arraycopy(ssidBytes, 0, datagram, 2, ssidBytes.length);
        System.arraycopy(passwordBytes, 0, datagram, 2 + ssidBytes.length, passwordBytes.length);
        System.arraycopy(bssid.getData(), 0, datagram, datagram.length - 6, 6);
        answerLength = (ssidBytes.length + passwordBytes.length + 9) & 0xFF;
        this.monitor = monitor;
    }

    /**
     * Sends until count clocks have answered, stop is called or 60 s are over, and returns the
     * clocks that answered; each also goes to the listeners as it answers.
     */
    public List poll(int count) {
        List<WifiConnectionInfo> results = new ArrayList<WifiConnectionInfo>();
        List<String> answered = new ArrayList<String>();
        try (DatagramSocket socket = new DatagramSocket(null)) {
            this.socket = socket;
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            socket.bind(new InetSocketAddress(AppSettings.smartConfigReplyPort));
            long end = System.currentTimeMillis() + TIME_LIMIT_MS, nextSend = 0;
            byte[] buffer = new byte[64];
            while (!stopped && results.size() < count && System.currentTimeMillis() < end) {
                long now = System.currentTimeMillis();
                if (now >= nextSend) {
                    socket.send(new DatagramPacket(datagram, datagram.length, monitor.getTarget(),
                            AppSettings.smartConfigPort));
                    nextSend = now + SEND_INTERVAL_MS;
                }
                socket.setSoTimeout((int) Math.max(1, nextSend - now));
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (answer.getLength() != 11 || (buffer[0] & 0xFF) != answerLength) continue;
                String bssid = String.format("%02x:%02x:%02x:%02x:%02x:%02x", buffer[1], buffer[2], buffer[3],
                        buffer[4], buffer[5], buffer[6]);
                if (answered.contains(bssid)) continue;
                answered.add(bssid);
                WifiConnection result = new WifiConnection(true, bssid,
                        InetAddress.getByAddress(Arrays.copyOfRange(buffer, 7, 11)));
                results.add(result);
                for (WifiEventListener listener : listeners) listener.onResult(result);
            }
        } catch (IOException e) {
            if (!stopped) e.printStackTrace();
        }
        return results;
    }

    public void stop() {
        stopped = true;
        DatagramSocket socket = this.socket;
        if (socket != null) socket.close();
    }

    public void addListener(WifiEventListener listener) {
        listeners.add(listener);
    }
}
