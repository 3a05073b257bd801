/*
 * Opens TCP connections and keeps each socket in a map under a key: the device's BSSID for
 * commands, or "ApConfig" for the hotspot connection used to send Wi-Fi credentials. Each
 * constructor connects at once and starts a ResponseReader thread, which reads replies and passes
 * them to DeviceConfigManager. sendData looks up the socket by key and writes raw packets. A
 * missing socket or a failed write is reported through reportDeviceError or finishApConfig, chosen
 * by whether the key is "ApConfig".
 */
package app.net;

import com.syveria.ledwifiweather.entity.BriteTecAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

import app.core.AppSettings;
import app.device2.DeviceConfigManager;
import app.util.Logger;

public class TcpSocketClient {

    /**
     * Raw map from key string to Socket; each constructor adds one entry and closeSocket removes
     * it.
     */
    private HashMap sockets = new HashMap();

    public TcpSocketClient(BriteTecAddress address) throws IOException {
        // The device's command port (8408); it is used for both provisioning and device commands.
        Socket socket = new Socket(address.getmInetAddress().getHostAddress(), AppSettings.deviceTcpPort);
        this.sockets.put(address.getmBSSID(), socket);
        // The reader starts only after the socket is in the map, so any reply it handles can find
        // the socket by key.
        new ResponseReader(socket, address).start();
    }

    /**
     * Missing keys are ignored, so a second call for the same key does nothing; the entry is
     * removed even if close throws.
     */
    public void closeSocket(String bssid) {
        if (!this.sockets.containsKey(bssid)) return;
        Socket socket = (Socket) this.sockets.get(bssid);
        if (!socket.isConnected() || !socket.isClosed()) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.sockets.remove(bssid);
    }

    /**
     * The key picks both the socket to write and the failure path: "ApConfig" ends provisioning
     * with finishApConfig(false), and any other key is reported as a failure for that BSSID.
     */
    public void sendData(String key, byte[] data) {
        try {
            if (!this.sockets.containsKey(key)) {
                Logger.debug("TcpSocketClient", "sendTcpData:" + key);
                if (!key.equals("ApConfig")) {
                    DeviceConfigManager.getInstance().reportDeviceError(key);
                } else {
                    DeviceConfigManager.getInstance().finishApConfig(false);
                }
                return;
            }

            if (this.sockets.get(key) == null) {
                Logger.debug("TcpSocketClient", "tcpClient==null");
                if (!key.equals("ApConfig")) {
                    DeviceConfigManager.getInstance().reportDeviceError(key);
                } else {
                    DeviceConfigManager.getInstance().finishApConfig(false);
                }
                return;
            }
            // A socket that reports itself unconnected is dropped from the map with no callback.
            if (((Socket) this.sockets.get(key)).isConnected()) {
                Logger.debug("TcpSocketClient", "tcpClient 开始发送数据");
                OutputStream os = ((Socket) this.sockets.get(key)).getOutputStream();
                os.write(data);
                os.flush();
            } else {
                closeSocket(key);
                Logger.debug("TcpSocketClient", "未连接成功");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The socket is closed before the failure is reported, so the callback finds the entry
            // already gone.
            closeSocket(key);
            if (!key.equals("ApConfig")) {
                DeviceConfigManager.getInstance().reportDeviceError(key);
            } else {
                DeviceConfigManager.getInstance().finishApConfig(false);
            }
            e.printStackTrace();
        }
    }

    /**
     * Provisioning connects to the fixed hotspot address from AppSettings. The reader gets no
     * address, which is how it tells this connection apart from an upgrade.
     */
    public TcpSocketClient() throws IOException {
        Socket socket = new Socket(AppSettings.clockHotspotAddress, AppSettings.deviceTcpPort);
        socket.setReuseAddress(true);
        this.sockets.put("ApConfig", socket);
        new TcpSocketClient.ResponseReader(socket, null).start();
    }

    /**
     * One reader thread per socket. lastProgress drops repeated progress values. ackReceived
     * records that the credentials were acknowledged, which decides how a later disconnect is
     * handled.
     */
    private class ResponseReader extends Thread {
        private Socket socket;
        private BriteTecAddress address;
        private int lastProgress = -1;
        private boolean ackReceived;

        private ResponseReader(Socket socket, BriteTecAddress address) {
            this.socket = socket;
            this.address = address;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Ends quietly once the socket is closed, for example after closeSocket runs
                    // on another thread.
                    if (this.socket != null && this.socket.isConnected() && !this.socket.isClosed()) {
                        InputStream in = this.socket.getInputStream();
                        byte[] response = new byte[10];
                        // Each read fills at most ten bytes. If the peer closes the stream, read
                        // returns -1 and leaves the buffer all zeros, so a disconnect takes the
                        // zero check below.
                        in.read(response);
                        // 如果为0，死亡，直接关闭连接，报告上层
                        if (response[0] == 0) {
                            // With an address this is an upgrade link and the device is reported
                            // failed. Without one, a zero after the acknowledgement only closes
                            // the provisioning socket, while a zero before it ends provisioning as
                            // failed.
                            if (this.address != null) {
                                DeviceConfigManager.getInstance().reportDeviceError(this.address.getmBSSID());
                                TcpSocketClient.this.closeSocket(this.address.getmBSSID());
                            } else if (this.ackReceived) {
                                TcpSocketClient.this.closeSocket("ApConfig");
                            } else {
                                DeviceConfigManager.getInstance().finishApConfig(false);
                            }
                            return;
                        }

                        Logger.debug("TcpSocketClient", "TCP返回：" + (response[1] & 255));
                        switch (response[1]) {
                            case 20:
                                int progress = response[6] & 255;
                                Logger.debug("TcpSocketClient", "空升进度返回：" + progress);
                                // Example: replies of 10, 10, 25 make two calls, for 10 and 25. At
                                // 100 the socket is closed and the thread ends after passing the
                                // reply on.
                                if (progress != this.lastProgress) {
                                    this.lastProgress = progress;
                                    switch (progress) {
                                        case 100:
                                            TcpSocketClient.this.closeSocket(this.address.getmBSSID());
                                            DeviceConfigManager.getInstance().onTcpResponse(response, this.address.getmBSSID());
                                            return;

                                        default:
                                            DeviceConfigManager.getInstance().onTcpResponse(response, this.address.getmBSSID());
                                            break;
                                    }
                                }
                                break;

                            case 21:
                                // finishApConfig then closes the shared client's "ApConfig"
                                // socket, after which the loop check ends this thread. The flag
                                // stops a later zero read or error from reporting failure.
                                this.ackReceived = true;
                                DeviceConfigManager.getInstance().finishApConfig(true);
                                break;
                        }
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {
                // Handled like a zero reply, except that an upgrade link is only closed and no
                // failure is reported.
                Logger.debug("TcpSocketClient", "异常:" + e.getMessage());
                if (this.address != null) {
                    TcpSocketClient.this.closeSocket(this.address.getmBSSID());
                } else if (this.ackReceived) {
                    TcpSocketClient.this.closeSocket("ApConfig");
                } else {
                    DeviceConfigManager.getInstance().finishApConfig(false);
                }
            }
        }
    }
}
