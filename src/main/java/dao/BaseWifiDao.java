package dao;

/**
 * What app.database.WifiDao offers on wifi_table.
 */
public abstract class BaseWifiDao {
    /**
     * Keyed by the access point's BSSID, so each one keeps its own password.
     */
    public abstract String getPassword(String bssid);

    public abstract void savePassword(String bssid, String pwd);
}
