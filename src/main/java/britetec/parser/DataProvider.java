package britetec.parser;

import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.udp.RequestDataType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.core.AppSettings;

/**
 * Device frames and discovery.
 * Frame (both directions, UDP and TCP): [0] START, [1] type, [2..3] payload length N big-endian,
 * [4] sub, [5] 0, [6..6+N) payload.
 * Discovery: a DISCOVERY frame with no payload goes to AppSettings.discoveryAddress on
 * AppSettings.devicePort; each device answers with a DISCOVERY frame whose payload is its
 * announcement text (see DevicePacketParser.parseNewDevice).
 */
public abstract class DataProvider {

    public static final byte START = (byte) 0xA5;
    public static final byte DISCOVERY = 48;
    /** How long getData collects answers; quick polling asks every 1000 ms. */
    private static final int REPLY_WINDOW_MS = 800;

    public static byte[] buildPacket(byte type, byte sub, byte[] payload) {
        // 6 header bytes before the payload; [5] stays 0 from array creation.
        byte[] frame = new byte[6 + payload.length];
        frame[0] = START;
        frame[1] = type;
        // The length must fit in 16 bits; a payload of 300 bytes gives [2]=1, [3]=44.
        frame[2] = (byte) (payload.length >> 8);
        frame[3] = (byte) payload.length;
        frame[4] = sub;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        return frame;
    }

    public static byte[] buildCommandPacket(int type, int sub, byte[] payload) {
        // Only the low 8 bits of type and sub are sent.
        return buildPacket((byte) type, (byte) sub, payload);
    }

    /**
     * Asks the network which devices are there and returns those that answer within the window,
     * once each; an empty list when none does or the network can't be used.
     */
    public static List getData(RequestDataType type) {
        List<BriteTecAddress> found = new ArrayList<BriteTecAddress>();
        byte[] query = buildPacket(DISCOVERY, (byte) 0, new byte[0]);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Required for sending to 255.255.255.255.
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(query, query.length,
                    InetAddress.getByName(AppSettings.discoveryAddress), AppSettings.devicePort));
            // The deadline is fixed once, so the window stays 800 ms however many answers arrive.
            long end = System.currentTimeMillis() + REPLY_WINDOW_MS;
            byte[] buffer = new byte[512];
            for (long left = REPLY_WINDOW_MS; left > 0; left = end - System.currentTimeMillis()) {
                // Each wait is limited to the time left; when it runs out, SocketTimeoutException
                // ends the loop.
                socket.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                // The length comes from the header and is checked against the bytes received
                // before the payload is read; answers longer than 512 bytes fail this check.
                int length = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
                if (reply.getLength() < 6 + length || buffer[1] != DISCOVERY) continue;
                BriteTecAddress device = DevicePacketParser.parseNewDevice(type,
                        new String(buffer, 6, length, StandardCharsets.UTF_8));
                // Repeats are dropped through BriteTecAddress.equals.
                if (device != null && !found.contains(device)) found.add(device);
            }
        } catch (SocketTimeoutException e) {
            // the window is over
        } catch (IOException e) {
            // Answers collected before the error are still returned.
            e.printStackTrace();
        }
        return found;
    }
}
