/*
 * Runs a one-shot TCP server that waits for a newly configured device to report itself. It echoes
 * the report back, parses it into an address and hands it to DeviceConfigManager. listen blocks
 * its thread. close may run from another thread: it sets the closed flag and closes the sockets,
 * so a blocked accept throws and listen ends. After one device is found the server socket is
 * closed, so listening again needs a new instance.
 */
package app.net;

import android.text.TextUtils;

import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.udp.RequestDataType;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

import app.device2.DeviceConfigManager;
import britetec.parser.DevicePacketParser;

public class NewDeviceListener {

    private ServerSocket serverSocket;
    private Socket client;
    private InputStream input;
    private PrintWriter output;
    private boolean closed;

    public NewDeviceListener(int port) throws IOException {
        serverSocket = new ServerSocket();
        // Reuse is set before bind, so a port still held in a wait state by an earlier listener
        // can be bound again.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        closed = false;
    }

    public void close() {
        // Set first so the loop in listen sees it even if a close below throws and skips the rest.
        closed = true;
        try {
            if (output != null) {
                output.close();
                output = null;
            }
            if (input != null) {
                input.close();
                input = null;
            }
            if (client != null) {
                client.close();
                client = null;
            }
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void listen() {
        try {
            BriteTecAddress address = null;
            // Accepts connection after connection until one yields a parsed device or the listener
            // is closed.
            while (!closed && !(serverSocket == null || serverSocket.isClosed())) {
                client = serverSocket.accept();
                while (client != null && !client.isClosed() && client.isConnected()
                        && Thread.currentThread().isAlive()) {
                    input = client.getInputStream();
                    // One read of at most 100 bytes. A longer report is cut off, and a shorter one
                    // leaves zero bytes that trim removes. ISO-8859-1 maps each byte to one char,
                    // so the bytes reach the parser unchanged.
                    byte[] data = new byte[100];
                    input.read(data);
                    String report = new String(data, Charset.forName("iso-8859-1"));
                    if (TextUtils.isEmpty(report)) {
                        continue;
                    }
                    report = report.trim();
                    if (!TextUtils.isEmpty(report)) {
                        // The report is echoed to the device before parsing, and the streams are
                        // closed whether or not parsing succeeds.
                        output = new PrintWriter(client.getOutputStream());
                        output.println(report);
                        output.flush();
                        address = DevicePacketParser.parseNewDevice(RequestDataType.TYPE_NEW_DEVICE, report);
                    }
                    if (output != null) {
                        output.close();
                        output = null;
                    }
                    if (input != null) {
                        input.close();
                        input = null;
                    }
                    if (address != null) {
                        DeviceConfigManager.getInstance().notifyDeviceFound(address);
                    }
                    // Only one read is made per connection; the inner loop always exits here.
                    break;
                }
                // A report that did not parse leaves address null, so accept waits for the next
                // connection.
                if (address != null) {
                    break;
                }
            }
            if (client != null) {
                client.close();
                client = null;
            }
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (Exception e) {
            // Any socket error ends listening and releases everything, including the error accept
            // throws when close runs on another thread.
            e.printStackTrace();
            close();
        }
    }
}
