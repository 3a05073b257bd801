package com.syveria.ledwifiweather.ti;

import com.syveria.ledwifiweather.entity.BriteTecAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import app.core.FirmwareManager;

/**
 * The phone-side server a clock downloads its new firmware from: command 39 tells the clock the
 * port, the clock connects, gets the image of its product (FirmwareManager's catalogue) and the
 * connection is closed. It serves every connection until stop().
 */
public class TiUpdateServer {

    private ServerSocket server;

    /** Opens the server on a free port of the phone and serves the device's image from then on. */
    public void serve(final BriteTecAddress device) {
        try {
            // Port 0 lets the system pick a free port, which getPort then reports and command 39
            // passes to the clock.
            server = new ServerSocket(0);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The thread keeps its own reference, so its loop ends when this socket closes, even if
        // server is later reassigned.
        final ServerSocket listening = server;
        Thread thread = new Thread(() -> {
            while (!listening.isClosed()) {
                // Each connection gets a fresh image stream; both are closed once the image is
                // written, and the closed connection ends the clock's download.
                try (Socket client = listening.accept();
                     InputStream image = FirmwareManager.getInstance().openImage(device)) {
                    OutputStream out = client.getOutputStream();
                    byte[] buffer = new byte[4096];
                    // read returns -1 at the end of the image, and never 0 for this non-empty
                    // buffer.
                    for (int n; (n = image.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    out.flush();
                } catch (IOException e) {
                    // closed by stop(), or the clock went away: it asks again or reports failure
                }
            }
        }, "TiUpdateServer");
        // Daemon, so a server that is never stopped does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /** The port the server listens on, -1 when it could not be opened. */
    public int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    public void stop() {
        try {
            // Closing makes the blocked accept throw, and the loop then sees isClosed and ends.
            if (server != null) server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
