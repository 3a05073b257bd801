/*
 * Callback that receives each Wi-Fi connection result as a WifiConnectionInfo.
 */
package wifi;

public interface WifiEventListener {
    void onResult(WifiConnectionInfo connectionInfo);
}
