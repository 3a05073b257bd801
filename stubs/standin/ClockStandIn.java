package standin;

import com.syveria.ledwifiweather.entity.BriteTecAddress;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import app.core.AppSettings;
import app.util.ByteUtil;
import app.util.SleepFormatter;
import britetec.parser.DataProvider;
import britetec.parser.DevicePacketParser;
import codec.BssidCodec;

/**
 * Stands in for the LED Wi-Fi weather clock (the device the app controls), in-process on
 * 127.0.0.1. It keeps its settings, readings and sub devices, and answers on UDP what the app
 * sends there (frames as DataProvider builds them): discovery (48) with its announcement (see
 * DevicePacketParser.parseNewDevice); challenge (0) with 21; name (35) with the device info 15;
 * poll (100) and sub device commands (25, 26) with readings and sub devices 18; weather display
 * (40) and short status request (41) with 22; every other command with the full status 16, after
 * applying it when it is a setting.
 * answer() is the whole device logic, so another transport (TCP) can use it too; a clock with an
 * empty name is one that has just joined and was not yet named by the app.
 * Its TCP port (the clock's 8408, here a free port on 127.0.0.1: getTcpPort) takes frames as the
 * app sends them over TcpSocketClient; onTcpFrame handles each: the hotspot config (21), which it
 * acks with a 10-byte type-21 frame as it joins that network, then it reports itself to the phone
 * (TCP AppSettings.newDeviceReportPort on 127.0.0.1, the announcement as text); and the firmware
 * upgrade (39, see upgrade).
 * Its SmartConfig port (the clock's 7001, here a free UDP port: getSmartConfigPort) takes the
 * datagrams task.ConfigEngine sends; it joins the network the first time and answers each to the
 * sender's AppSettings.smartConfigReplyPort.
 */
public class ClockStandIn {

    private final String bssid;
    private final String product;
    private String name;
    private int version = 0x12;
    private final byte[] versionText = {1, 0, 3};
    private int temp = 23, unit = 1, humidity = 45;
    private int flags = 0, brightness = 80, duration = 30, timeDate = 6;
    private final byte[] alarms = new byte[20];
    private final byte[] sleep = {0, 22, 0, 7, 0, 10};
    private byte[] area = "Paris".getBytes(StandardCharsets.UTF_8);
    private int roll = 0, server = 0;
    private int selectedSubDevice = 15, addingSubDevice = 0;
    private final List<SubDevice> subDevices = new ArrayList<SubDevice>();
    private volatile boolean silent, dropsUpgradeLink, shortChallengeReply;
    private volatile int requestCount;
    private DatagramSocket socket, smartConfig;
    private ServerSocket tcpServer;
    private String ssid, password;

    private static class SubDevice {
        int subID, temp, humidity;
        String name;

        SubDevice(int subID, String name, int temp, int humidity) {
            this.subID = subID;
            this.name = name;
            this.temp = temp;
            this.humidity = humidity;
        }
    }

    public ClockStandIn(String bssid, String product, String name) {
        this.bssid = bssid;
        this.product = product;
        this.name = name;
    }

    /**
     * Starts answering on UDP and TCP 127.0.0.1, each on a free port (getPort, getTcpPort,
     * getSmartConfigPort).
     */
    public void start() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        tcpServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        smartConfig = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        startThread(this::serve);
        startThread(this::acceptLinks);
        startThread(this::receiveSmartConfig);
    }

    private static void startThread(Runnable task) {
        Thread thread = new Thread(task, "ClockStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        socket.close();
        smartConfig.close();
        try {
            tcpServer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public int getTcpPort() {
        return tcpServer.getLocalPort();
    }

    public int getSmartConfigPort() {
        return smartConfig.getLocalPort();
    }

    /** The network the clock was told to join, or null. */
    public synchronized String getSsid() {
        return ssid;
    }

    public synchronized String getPassword() {
        return password;
    }

    /** A silent clock ignores all it receives, like one that went offline. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The clock's next answer to the challenge (0) is cut to the first 2 bytes of its echo. */
    public void setShortChallengeReply(boolean shortChallengeReply) {
        this.shortChallengeReply = shortChallengeReply;
    }

    /** The clock as the app knows it once it is set up. */
    public BriteTecAddress getAddress() {
        BriteTecAddress address = new BriteTecAddress();
        address.setmBSSID(bssid);
        address.setmInetAddress(new InetSocketAddress("127.0.0.1", 0).getAddress());
        address.setProduceName(product);
        address.setName(name);
        return address;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void addSubDevice(int subID, String name, int temp, int humidity) {
        subDevices.add(new SubDevice(subID, name, temp, humidity));
    }

    /** Its sub devices, "subID name" each, in the order it lists them. */
    public synchronized List<String> getSubDevices() {
        List<String> list = new ArrayList<String>();
        for (SubDevice subDevice : subDevices) list.add(subDevice.subID + " " + subDevice.name);
        return list;
    }

    /** The subID of the sub device it shows, 15 for none. */
    public synchronized int getSelectedSubDevice() {
        return selectedSubDevice;
    }

    /** How many frames it has received on UDP. */
    public int getRequestCount() {
        return requestCount;
    }

    /** What the clock announces itself with, on discovery and (later) to the phone when it joins. */
    public synchronized String announcement() {
        int decimalVersion = DevicePacketParser.bcdToDecimal((byte) version);
        return bssid + ",127.0.0.1," + product + "," + temp + "," + unit + "," + humidity + "," + decimalVersion + ","
                + SleepFormatter.formatVersion(decimalVersion, versionText[0], versionText[1], versionText[2]) + ","
                + getName();
    }

    private void serve() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                requestCount++;
                if (silent) continue;
                byte[] reply = answer(Arrays.copyOf(buffer, packet.getLength()));
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void acceptLinks() {
        while (!tcpServer.isClosed()) {
            try {
                Socket link = tcpServer.accept();
                startThread(() -> readFrames(link));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads frames from one TCP link until it closes. */
    private void readFrames(Socket link) {
        try (Socket closing = link) {
            DataInputStream in = new DataInputStream(link.getInputStream());
            while (true) {
                byte[] header = new byte[6];
                in.readFully(header);
                byte[] frame = Arrays.copyOf(header, 6 + (((header[2] & 0xFF) << 8) | (header[3] & 0xFF)));
                in.readFully(frame, 6, frame.length - 6);
                onTcpFrame(link, frame);
            }
        } catch (IOException | JSONException e) {
            // the link closed
        }
    }

    /** What the clock does with one frame that comes in on its TCP port. */
    private void onTcpFrame(Socket link, byte[] frame) throws IOException, JSONException {
        switch (frame[1] & 0xFF) {
            case 21:
                JSONObject config = new JSONObject(new String(frame, 6, frame.length - 6, StandardCharsets.UTF_8));
                join(config.getString("ssid"), config.getString("pwd"));
                link.getOutputStream().write(reply(21, new byte[4]));
                break;
            case 39:
                upgrade(link, new InetSocketAddress(link.getInetAddress(), ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF)));
                break;
        }
    }

    /**
     * Downloads its new firmware from the phone's update server (command 39 names its port), a
     * page of 16 bytes at a time, and reports the progress on the link (10-byte type-20 frames,
     * byte 6). The image it takes is its product's in the app's catalogue
     * (src/main/assets/firmware): that ends at 100 and from then on it has the catalogue's version;
     * any other image ends at 101, failed. Set to drop the link, it closes it after the first page.
     */
    private void upgrade(Socket link, InetSocketAddress updateServer) throws IOException {
        Properties catalogue = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get("src", "main", "assets", "firmware", "index.properties"))) {
            catalogue.load(in);
        }
        byte[] expected = Files.readAllBytes(Paths.get("src", "main", "assets", catalogue.getProperty(product + ".image")));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        try (Socket server = new Socket()) {
            server.connect(updateServer, 1000);
            server.setSoTimeout(5000);
            byte[] page = new byte[16];
            for (int n; (n = server.getInputStream().read(page)) > 0; ) {
                image.write(page, 0, n);
                if (dropsUpgradeLink) {
                    link.close();
                    return;
                }
                link.getOutputStream().write(reply(20, new byte[]{(byte) Math.min(99, image.size() * 100 / expected.length), 0, 0, 0}));
            }
        }
        boolean flashed = Arrays.equals(image.toByteArray(), expected);
        if (flashed) {
            String[] text = catalogue.getProperty(product + ".text").substring(1).split("\\.");
            int newVersion = Integer.parseInt(catalogue.getProperty(product + ".version"));
            synchronized (this) {
                version = (newVersion / 10) << 4 | newVersion % 10;
                for (int i = 0; i < 3; i++) versionText[i] = Byte.parseByte(text[i + 1]);
            }
        }
        link.getOutputStream().write(reply(20, new byte[]{(byte) (flashed ? 100 : 101), 0, 0, 0}));
    }

    /** A clock that drops the link mid-download, as one that loses power or its network. */
    public void setDropsUpgradeLink(boolean dropsUpgradeLink) {
        this.dropsUpgradeLink = dropsUpgradeLink;
    }

    private void receiveSmartConfig() {
        byte[] buffer = new byte[256];
        while (!smartConfig.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                smartConfig.receive(packet);
                int ssidLength = buffer[0] & 0xFF, passwordLength = buffer[1] & 0xFF;
                String ssid = new String(buffer, 2, ssidLength, StandardCharsets.UTF_8);
                String password = new String(buffer, 2 + ssidLength, passwordLength, StandardCharsets.UTF_8);
                if (!ssid.equals(getSsid()) || !password.equals(getPassword())) join(ssid, password);
                byte[] answer = new byte[11];
                answer[0] = (byte) (ssidLength + passwordLength + 9);
                System.arraycopy(BssidCodec.parseBssid(bssid), 0, answer, 1, 6);
                System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, answer, 7, 4);
                smartConfig.send(new DatagramPacket(answer, 11, packet.getAddress(), AppSettings.smartConfigReplyPort));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Joins the network and reports itself to the phone, as the clock does once it is set up; it
     * tries 10 times, 300 ms apart, while the phone doesn't listen and the clock isn't stopped.
     */
    private void join(String ssid, String password) {
        synchronized (this) {
            this.ssid = ssid;
            this.password = password;
        }
        startThread(() -> {
            for (int tries = 0; tries < 10 && !socket.isClosed(); tries++) {
                try (Socket phone = new Socket()) {
                    phone.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                            AppSettings.newDeviceReportPort), 1000);
                    phone.setSoTimeout(1000);
                    phone.getOutputStream().write(announcement().getBytes(StandardCharsets.ISO_8859_1));
                    phone.getInputStream().read();
                    return;
                } catch (IOException e) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        });
    }

    /** The reply to one frame, null for none. */
    public synchronized byte[] answer(byte[] frame) {
        if (frame.length < 6 || frame[0] != DataProvider.START) return null;
        int length = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
        byte[] data = Arrays.copyOfRange(frame, 6, 6 + length);
        switch (frame[1] & 0xFF) {
            case DataProvider.DISCOVERY:
                return reply(DataProvider.DISCOVERY, announcement().getBytes(StandardCharsets.UTF_8));
            case 0:
                byte[] echo = ByteUtil.longToBytes(ByteUtil.scrambleId(ByteUtil.bytesToLong(data)));
                if (shortChallengeReply) {
                    shortChallengeReply = false;
                    echo = Arrays.copyOf(echo, 2);
                }
                return reply(21, echo);
            case 35:
                name = new String(data, StandardCharsets.UTF_8);
                return reply(15, new byte[]{(byte) version, versionText[0], versionText[1], versionText[2]});
            case 25:
                applySubDeviceCommand(data[0], data[1] & 0xFF);
                return readings();
            case 26:
                for (SubDevice subDevice : subDevices) {
                    if (subDevice.subID == (data[0] & 0xFF)) {
                        subDevice.name = new String(data, 2, data[1] & 0xFF, StandardCharsets.UTF_8);
                    }
                }
                return readings();
            case 100:
                return readings();
            case 40:
                roll = data[0];
                server = data[1];
                return shortStatus();
            case 41:
                return shortStatus();
            default:
                applySetting(frame[1] & 0xFF, data);
                return fullStatus();
        }
    }

    private void applySetting(int command, byte[] data) {
        if (command >= 1 && command <= 4) {
            int bit = 1 << (command - 1);
            flags = data[0] != 0 ? flags | bit : flags & ~bit;
        } else if (command == 6) {
            brightness = data[0] & 0xFF;
        } else if (command == 7) {
            duration = data[0] & 0xFF;
        } else if (command >= 9 && command <= 13) {
            alarms[(data[0] - 1) * 4] = data[1];
        } else if (command >= 0x0F && command <= 0x13) {
            System.arraycopy(data, 1, alarms, (data[0] - 1) * 4 + 1, 3);
        } else if (command == 31) {
            area = Arrays.copyOfRange(data, 2, 2 + (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)));
        } else if (command == 32) {
            sleep[0] = data[0];
        } else if (command == 33) {
            System.arraycopy(data, 0, sleep, 1, 4);
        } else if (command == 34) {
            sleep[5] = data[0];
        }
    }

    /** 0 searches and adds a sub device, 1 switches to and 3 selects one, 2 removes one. */
    private void applySubDeviceCommand(int action, int subID) {
        if (action == 0) {
            int next = 1;
            for (SubDevice subDevice : subDevices) next = Math.max(next, subDevice.subID + 1);
            subDevices.add(new SubDevice(next, "", 20, 50));
        } else if (action == 1 || action == 3) {
            selectedSubDevice = subID;
        } else if (action == 2) {
            subDevices.removeIf(subDevice -> subDevice.subID == subID);
        }
    }

    private byte[] readings() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        data.write(new byte[]{(byte) temp, (byte) unit, (byte) version, versionText[0], versionText[1],
                versionText[2], (byte) humidity, (byte) selectedSubDevice, (byte) addingSubDevice,
                (byte) nameBytes.length}, 0, 10);
        data.write(nameBytes, 0, nameBytes.length);
        for (SubDevice subDevice : subDevices) {
            byte[] subName = subDevice.name.getBytes(StandardCharsets.UTF_8);
            data.write(new byte[]{(byte) subDevice.subID, 1, (byte) subDevice.temp, (byte) subDevice.humidity, 0,
                    (byte) subName.length}, 0, 6);
            data.write(subName, 0, subName.length);
        }
        return reply(18, data.toByteArray());
    }

    private byte[] fullStatus() {
        byte[] data = new byte[32 + area.length];
        data[0] = (byte) flags;
        data[1] = (byte) brightness;
        data[2] = (byte) duration;
        data[3] = (byte) timeDate;
        System.arraycopy(alarms, 0, data, 4, 20);
        System.arraycopy(sleep, 0, data, 24, 6);
        data[30] = (byte) (area.length >> 8);
        data[31] = (byte) area.length;
        System.arraycopy(area, 0, data, 32, area.length);
        return reply(16, data);
    }

    private byte[] shortStatus() {
        byte[] data = new byte[6 + area.length];
        data[0] = (byte) roll;
        data[1] = (byte) server;
        data[4] = (byte) (area.length >> 8);
        data[5] = (byte) area.length;
        System.arraycopy(area, 0, data, 6, area.length);
        return reply(22, data);
    }

    private static byte[] reply(int type, byte[] data) {
        return DataProvider.buildPacket((byte) type, (byte) 0, data);
    }
}
