package task;

import java.net.InetAddress;
import java.net.UnknownHostException;

import app.core.AppSettings;

/**
 * Stands in for the send settings of the outside SmartConfig library (none served here); own code,
 * written from the app's callers (wifi.ConfigSender): whether ConfigEngine sends by broadcast
 * or multicast.
 */
public class ConfigMonitor {

    private volatile boolean broadcast;

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    InetAddress getTarget() throws UnknownHostException {
        return InetAddress.getByName(broadcast ? AppSettings.smartConfigBroadcastAddress
                : AppSettings.smartConfigMulticastAddress);
    }
}
