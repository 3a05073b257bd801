/*
 * Holds one result's secure flag, BSSID and address as final values. An online flag starts false
 * and can be changed later through setOnline.
 */
package wifi;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

public class WifiConnection implements WifiConnectionInfo {
    private final boolean secure;
    private final String bssid;
    private final InetAddress address;
    private AtomicBoolean online;

    public WifiConnection(boolean secure, String bssid, InetAddress address) {
        this.secure = secure;
        this.bssid = bssid;
        this.address = address;
        this.online = new AtomicBoolean(false);
    }

    /**
     * Atomic set, so the new value is visible to reads on other threads.
     */
    public void setOnline(boolean online) {
        this.online.set(online);
    }

    @Override
    public String getBssid() {
        return this.bssid;
    }

    @Override
    public InetAddress getAddress() {
        return this.address;
    }
}
