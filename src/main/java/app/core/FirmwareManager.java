package app.core;

import android.content.Context;
import android.content.res.AssetManager;

import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.entity.CmdRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import britetec.parser.DataProvider;
import weather.DeviceCallback;

/**
 * Talks to the devices and knows the firmware they can be upgraded to.
 * Commands: each CmdRequest goes out as a DataProvider frame (type = command, payload = its
 * data) by UDP to the device's address on AppSettings.devicePort. The first reply from that
 * address of the type the command is answered with (replyType) goes to the request's callback
 * through onDataReceived; if none comes within REPLY_TIMEOUT_MS, onReplyMissed reports that
 * type. Sends run on one background thread, replies arrive on the receiving thread.
 * Firmware: assets/firmware/index.properties gives per product name its latest version (as the
 * device reports it, BCD-decoded), that version's text, the lowest version that may stay without a
 * forced upgrade, and the image file.
 */
public class FirmwareManager {

    /**
     * How long a command waits for its reply before onReplyMissed reports it.
     */
    private static final int REPLY_TIMEOUT_MS = 2000;
    private static final FirmwareManager instance = new FirmwareManager();

    private final Properties firmware = new Properties();
    /**
     * Commands sent and not yet answered or timed out, in send order. The caller's thread, the
     * worker and the receiving thread all use it, so every access holds its lock.
     */
    private final List<Pending> pending = new ArrayList<Pending>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private DatagramSocket socket;
    private AssetManager assets;

    private static class Pending {
        final CmdRequest request;
        final DeviceCallback callback;

        Pending(CmdRequest request, DeviceCallback callback) {
            this.request = request;
            this.callback = callback;
        }
    }

    public static FirmwareManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        assets = context.getAssets();
        try (InputStream in = assets.open("firmware/index.properties")) {
            firmware.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply type a command is answered with: the challenge (0) with 21, the name (35) with the
     * device info 15, the poll (100) and sub device commands (25, 26) with the readings and sub
     * devices 18, the weather display (40) and short status (41) with 22, every other setting and
     * the full status request (36) with the full status 16.
     */
    private static int replyType(int command) {
        switch (command) {
            case 0:
                return 21;
            case 35:
                return 15;
            case 25:
            case 26:
            case 100:
                return 18;
            case 40:
            case 41:
                return 22;
            default:
                return 16;
        }
    }

    public void sendCommand(final CmdRequest request, final DeviceCallback callback) {
        final Pending entry = new Pending(request, callback);
        // The entry is registered before the send is queued, so a reply that comes back at once
        // still finds it.
        synchronized (pending) {
            pending.add(entry);
        }
        worker.execute(() -> {
            byte[] frame = DataProvider.buildCommandPacket(request.getType_cmd(), 0, request.getDatas());
            try {
                socket().send(new DatagramPacket(frame, frame.length, request.getDevice().getmInetAddress(),
                        AppSettings.devicePort));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // Whichever of this timer and the receiver removes the entry first wins. That way each
        // command gets exactly one outcome: onDataReceived or onReplyMissed, never both.
        worker.schedule(() -> {
            boolean missed;
            synchronized (pending) {
                missed = pending.remove(entry);
            }
            // The callback runs outside the lock, on the worker thread.
            if (missed) callback.onReplyMissed(request.getDevice(), (byte) replyType(request.getType_cmd()));
        }, REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * The socket opens on first use and again after stop closes it; each socket gets its own
     * receiving thread.
     */
    private synchronized DatagramSocket socket() throws SocketException {
        if (socket == null || socket.isClosed()) {
            final DatagramSocket opened = new DatagramSocket();
            socket = opened;
            // The thread is handed this socket, not the field, so it ends when its own socket
            // closes and never reads a newer one. As a daemon it doesn't keep the process alive.
            Thread receiver = new Thread(() -> receive(opened), "FirmwareManager");
            receiver.setDaemon(true);
            receiver.start();
        }
        return socket;
    }

    private void receive(DatagramSocket from) {
        // Datagrams longer than 1024 bytes are cut to this size.
        byte[] buffer = new byte[1024];
        while (!from.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                from.receive(packet);
            } catch (IOException e) {
                break;
            }
            // The buffer is reused for the next packet, so the callback gets its own copy.
            byte[] data = Arrays.copyOf(buffer, packet.getLength());
            // A reply needs at least the type byte at [1].
            if (data.length < 2) continue;
            Pending answered = null;
            synchronized (pending) {
                for (Pending entry : pending) {
                    // The list is in send order, so when two commands to one device wait for the
                    // same reply type, the earlier one takes the reply.
                    if (replyType(entry.request.getType_cmd()) == data[1]
                            && entry.request.getDevice().getmInetAddress().equals(packet.getAddress())) {
                        answered = entry;
                        // Removing inside the loop is fine only because the loop breaks right
                        // after.
                        pending.remove(entry);
                        break;
                    }
                }
            }
            if (answered == null) continue;
            try {
                answered.callback.onDataReceived(answered.request.getDevice(), data);
            } catch (Exception e) {
                // a reply the callback can't handle must not end the receiving
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the connection; commands still waiting for a reply are dropped unreported.
     */
    public synchronized void stop() {
        synchronized (pending) {
            // Timers still pending afterwards find nothing to remove and report nothing.
            pending.clear();
        }
        if (socket != null) socket.close();
    }

    /**
     * Latest firmware version for the device's product; the device's own version if the product
     * is not in the catalogue.
     */
    public int getVersion(BriteTecAddress device) {
        // Throws NumberFormatException if the catalogue value isn't a number.
        return Integer.parseInt(firmware.getProperty(device.getProduceName() + ".version",
                String.valueOf(device.getVersion())));
    }

    /** The catalogue's firmware image for the device's product (TiUpdateServer hands it to the clock). */
    public InputStream openImage(BriteTecAddress device) throws IOException {
        return assets.open(firmware.getProperty(device.getProduceName() + ".image"));
    }

    public String getVersionText(BriteTecAddress device) {
        return firmware.getProperty(device.getProduceName() + ".text", device.getStr_version());
    }

    /**
     * 0 up to date, 2 below the product's minimum version (the upgrade is forced), 1 an upgrade
     * is offered.
     */
    public int getStatus(BriteTecAddress device) {
        if (device.getVersion() >= getVersion(device)) return 0;
        String minimum = firmware.getProperty(device.getProduceName() + ".minimum");
        // A product with no minimum entry never gets a forced upgrade.
        if (minimum != null && device.getVersion() < Integer.parseInt(minimum)) return 2;
        return 1;
    }
}
