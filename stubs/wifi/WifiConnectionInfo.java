package wifi;

import java.net.InetAddress;

/**
 * Stands in for the result type of the outside SmartConfig library (none served here); own code,
 * written from the app's callers: one clock that answered (see wifi.WifiConnection).
 */
public interface WifiConnectionInfo {

    /** The clock's BSSID, "aa:bb:cc:dd:ee:ff". */
    String getBssid();

    /** The clock's address on the network it joined. */
    InetAddress getAddress();
}
