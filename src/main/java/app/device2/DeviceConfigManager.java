/*
 * Handles device setup on the local network. It listens for newly joined devices, sends Wi-Fi
 * credentials to a device's hotspot, and starts a firmware upgrade by giving a device the port of
 * a local update server. Socket work is handed to BackgroundExecutor; the listening and sending
 * flags stop a second listener or credential send from starting while one is under way. One shared
 * instance owns the tcpClient and updateServer fields: the send and upgrade methods create them,
 * and stopConnections, finishApConfig and disconnectDevice close and clear them. Results go to the
 * screen through ConfigCallback and to the upgrade listener held by CallbackHub.
 */
package app.device2;

import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.ti.TiUpdateServer;

import java.util.ArrayList;
import java.util.List;

import app.core.AppSettings;
import app.core.CallbackHub;
import app.net.NewDeviceListener;
import app.net.TcpSocketClient;
import app.util.BackgroundExecutor;
import app.util.Logger;
import britetec.parser.DataProvider;

import org.json.JSONObject;

public class DeviceConfigManager extends BaseDeviceManager {

    /**
     * Set on the calling thread before the task runs, so a second startListeningAsync call made
     * before the task starts is ignored. It is cleared only by stopNewDeviceListener, which the
     * failure path below also calls.
     */
    private boolean listening;
    /**
     * Guards sendApConfigAsync and is cleared only by finishApConfig or disconnectDevice; until
     * one of them runs, further credential sends are ignored.
     */
    private boolean sending;
    private TiUpdateServer updateServer;
    private TcpSocketClient tcpClient;
    private NewDeviceListener newDeviceListener;
    private ConfigCallback callback;

    public static DeviceConfigManager getInstance() {
        return InstanceHolder.get();
    }

    public void setCallback(ConfigCallback callback) {
        this.callback = callback;
    }

    private void startNewDeviceListener() {
        try {
            // A bind failure lands in the catch, which clears the listening flag and hands null to
            // the callback, so a waiting screen learns that listening did not start.
            newDeviceListener = new NewDeviceListener(AppSettings.newDeviceReportPort);
            // Blocks this background thread until a device report parses or the socket is closed.
            newDeviceListener.listen();
        } catch (Exception e) {
            stopNewDeviceListener();
            if (callback != null) callback.onDevicesFound(null);
        }
    }

    public void startListeningAsync() {
        if (!listening) {
            listening = true;
            BackgroundExecutor.execute(this::startNewDeviceListener);
        }
    }

    /**
     * The callback stays: the screen that set it clears it when it goes.
     */
    public void stopNewDeviceListener() {
        listening = false;
        if (newDeviceListener != null) {
            newDeviceListener.close();
            newDeviceListener = null;
        }
    }

    private void sendApConfig(String ssid, String pwd) {
        try {
            JSONObject json = new JSONObject();
            json.put("ssid", ssid);
            json.put("pwd", pwd);
            // The JSON {"ssid":…,"pwd":…} is wrapped with command byte 21, the same reply type
            // ResponseReader treats as the acknowledgement that ends the send with success.
            byte[] buffer = DataProvider.buildPacket((byte) 21, (byte) 0, json.toString().getBytes());
            // An existing client is reused; if it holds no "ApConfig" socket, sendData reports
            // failure through finishApConfig(false). A new client connects at once, and a
            // connection failure ends in the catch below.
            if (tcpClient == null) tcpClient = new TcpSocketClient();
            tcpClient.sendData("ApConfig", buffer);
        } catch (Exception e) {
            finishApConfig(false);
        }
    }

    public void sendApConfigAsync(String ssid, String pwd) {
        if (!sending) {
            sending = true;
            BackgroundExecutor.execute(() -> sendApConfig(ssid, pwd));
        }
    }

    public void sendCommandAsync(BriteTecAddress address, int port) {
        BackgroundExecutor.execute(() -> sendCommand(address, port));
    }

    private void sendCommand(BriteTecAddress address, int port) {
        try {
            // Each command opens a new client for this device and stores it in the shared field,
            // with its socket keyed by the device's BSSID, the key that sendData and all failure
            // reports use.
            tcpClient = new TcpSocketClient(address);
            // The port is split big-endian into two bytes, for example 8408 (0x20D8) becomes
            // {0x20, 0xD8}; only the low 16 bits are kept.
            byte[] send = DataProvider.buildCommandPacket(39, 0, new byte[]{(byte) ((port & 0xFF00) >> 8), (byte) (port & 0x00FF)});
            tcpClient.sendData(address.getmBSSID(), send);
        } catch (Exception e) {
            e.printStackTrace();
            // The update server and the client are torn down before the listener hears of the
            // failure, so no server is left waiting for the device.
            stopConnections(address.getmBSSID());
            reportDeviceError(address.getmBSSID());
        }
    }

    /**
     * Any previous update server is stopped first, so only one serves at a time. The new server's
     * port is then sent to the device as command 39.
     */
    public void startUpgrade(BriteTecAddress address) {
        if (updateServer != null) {
            updateServer.stop();
            updateServer = null;
        }
        updateServer = new TiUpdateServer();
        updateServer.serve(address);
        sendCommandAsync(address, updateServer.getPort());
    }

    /**
     * Takes a raw reply from ResponseReader: byte 1 is the type and, for type 20, byte 6 is the
     * progress. Example: byte 6 = 0x64 gives 100, which closes the connections and reports 100;
     * 0xC8 gives 200, which is over 100 and counts as a failure. The & 0xFF keeps bytes above 127
     * positive.
     */
    public void onTcpResponse(byte[] buffer, String bssid) {
        switch (buffer[1]) {
            case 19:
                Logger.debug("TiUpdateManage", "开始TI升级回调");
                break;
            case 20:
                if (CallbackHub.getInstance().getConnectionListener() != null) {
                    int progress = (buffer[6] & 0xFF);
                    if (progress > 100) {
                        stopConnections(bssid);
                        CallbackHub.getInstance().getConnectionListener().onUpgradeFailed(bssid);
                    } else {
                        if (progress == 100) stopConnections(bssid);
                        CallbackHub.getInstance().getConnectionListener().onUpgradeProgress(progress, bssid);
                    }
                }
                break;

            default:
                stopConnections(bssid);
                reportDeviceError(bssid);
                break;
        }
    }

    /**
     * Wraps the address in a one-element list; a null address is passed on as null, the same value
     * the callback gets when listening fails.
     */
    public void notifyDeviceFound(BriteTecAddress address) {
        if (address != null) {
            if (callback != null) {
                List<BriteTecAddress> found = new ArrayList<>();
                found.add(address);
                callback.onDevicesFound(found);
            }
        } else {
            if (callback != null) callback.onDevicesFound(null);
        }
    }

    /**
     * Stops the update server as well, even though it is given only a BSSID, and closes the socket
     * stored under that key in the current client.
     */
    public void stopConnections(String bssid) {
        if (null != updateServer) {
            updateServer.stop();
            updateServer = null;
        }
        if (tcpClient != null) {
            tcpClient.closeSocket(bssid);
            tcpClient = null;
        }
    }

    /**
     * Called here and from TcpSocketClient on acknowledgement or failure. It closes the "ApConfig"
     * socket, frees the sending flag so another send can start, then reports the result.
     */
    public void finishApConfig(boolean success) {
        if (tcpClient != null) {
            tcpClient.closeSocket("ApConfig");
            tcpClient = null;
        }
        sending = false;
        if (callback != null) callback.onApConfigResult(success);
    }

    /**
     * Every device-side failure reaches the screen as an upgrade failure; nothing happens when
     * CallbackHub holds no listener.
     */
    public void reportDeviceError(String bssid) {
        if (CallbackHub.getInstance().getConnectionListener() != null)
            CallbackHub.getInstance().getConnectionListener().onUpgradeFailed(bssid);
    }

    /**
     * Unlike stopConnections, this leaves the update server running and makes no callback.
     */
    public void disconnectDevice(String bssid) {
        if (tcpClient != null) {
            tcpClient.closeSocket(bssid);
            tcpClient = null;
        }
        sending = false;
    }

    /**
     * Holder idiom: the instance is built when getInstance first loads this class, and JVM class
     * initialisation makes that happen once.
     */
    private static abstract class InstanceHolder {
        private static final DeviceConfigManager instance = new DeviceConfigManager();

        static DeviceConfigManager get() {
            return instance;
        }
    }

    /**
     * onDevicesFound gets a list with one address, or null on failure.
     */
    public interface ConfigCallback {
        void onDevicesFound(List devices);

        void onApConfigResult(boolean success);
    }
}
