/*
 * Reads the current Wi-Fi state from system services on demand: the connected BSSID and SSID, the
 * frequency band of the link, and whether Wi-Fi or any network is connected. Nothing is cached.
 * Each call queries WifiManager or ConnectivityManager again through the stored context.
 */
package wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

public class WifiHelper {

    private final Context context;

    public WifiHelper(Context context){
        this.context = context;
    }

    private WifiInfo wifiInfo(){
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    private NetworkInfo networkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Returns null when WifiManager gives no WifiInfo.
     */
    public String getBssid(){
        String bssid;
        WifiInfo wifiInfo = wifiInfo();
        if (wifiInfo != null){
            bssid = wifiInfo.getBSSID();
        }else {
            bssid = null;
        }
        return bssid;
    }

    /**
     * Strips one pair of surrounding quotes, so "Home" in quotes becomes Home, and returns
     * unquoted names unchanged. Returns null when there is no WifiInfo or isWifiConnected is
     * false.
     */
    public String getSsid() {
        String ssid;
        WifiInfo wifiInfo = wifiInfo();
        if (wifiInfo != null && isWifiConnected()){
            int length = wifiInfo.getSSID().length();
            if (wifiInfo.getSSID().startsWith("\"") && wifiInfo.getSSID().endsWith("\"")) {
                ssid = wifiInfo.getSSID().substring(1, length - 1);
            } else {
                ssid = wifiInfo.getSSID();
            }

        }else {
            ssid = null;
        }
        return ssid;
    }

    // 0 = unknown, 1 = 2.4G, 2 = 5G, 3 = other; "other" counts as 2.4G unless the SSID ends with 5G
    public int getFrequencyBand() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        //获取当前连接信息
        WifiInfo info = wifiManager.getConnectionInfo();
        //获得当前连接wifi的ssid
        String ssid = info.getSSID();
        // Stays 0 only when no SSID longer than two characters is read on older versions, or when
        // scan results exist but none match.
        int band = 0;
        // On API 22 and above, the band comes from the connection frequency in MHz: 2437 gives 1,
        // 5180 gives 2, and any other value gives 3. Both bounds are exclusive, so exactly 2400
        // gives 3.
        if (Build.VERSION.SDK_INT > 21) {
            int frequency = info.getFrequency();
            //2.4G频率范围
            if (frequency > 2400 && frequency < 2500) {
                band = 1;
                //5G频率范围
            } else if (frequency > 4900 && frequency < 5900) {
                band = 2;

            } else {
                band = 3;
            }

            // The raw SSID is taken as quoted, so one character is stripped from each end. With
            // band 3, "Home_5G" keeps 3 while "Home" becomes 1.
            if (ssid != null && ssid.length() > 2) {
                String unquotedSsid = ssid.substring(1, ssid.length() - 1);
                if (!TextUtils.isEmpty(unquotedSsid) && band == 3) {
                    if (!unquotedSsid.endsWith("5G")) band = 1;
                }
            }
            return band;
        } else {
            // On older versions, the frequency comes from the first scan result whose SSID
            // matches. With no scan results the band is 3; with results but no match it stays 0.
            if (ssid != null && ssid.length() > 2) {
                String unquotedSsid = ssid.substring(1, ssid.length() - 1);
                List<ScanResult> scanResults = wifiManager.getScanResults();
                if (scanResults != null && scanResults.size() > 0) {
                    for (ScanResult scanResult : scanResults) {
                        if (scanResult.SSID.equals(unquotedSsid)) {
                            if (scanResult.frequency > 2400 && scanResult.frequency < 2500) {
                                band = 1;
                            } else if (scanResult.frequency > 4900 && scanResult.frequency < 5900) {
                                band = 2;
                            } else {
                                band = 3;
                            }
                            break;
                        }
                    }
                } else {
                    band = 3;
                }
                if (!TextUtils.isEmpty(unquotedSsid) && band == 3) {
                    if (!unquotedSsid.endsWith("5G")) band = 1;
                }
            }
        }

        return band;
    }

    /**
     * False when ConnectivityManager has no Wi-Fi NetworkInfo.
     */
    public boolean isWifiConnected() {
        boolean connected;
        NetworkInfo networkInfo = networkInfo();
        if (networkInfo != null){
            connected = networkInfo.isConnected();
        } else {
            connected = false;
        }
        return connected;
    }

    /** Whether the phone has any active network (Wi-Fi or mobile). */
    public boolean isNetworkAvailable() {
        NetworkInfo active = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return active != null && active.isConnected();
    }
}
