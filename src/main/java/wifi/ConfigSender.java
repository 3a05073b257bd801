package wifi;

import android.content.Context;

import java.util.List;

import data.ByteData;
import options.ConfigOptions;
import task.ConfigEngine;
import task.ConfigMonitor;

public class ConfigSender {
    private ConfigMonitor monitor;
    private ConfigEngine engine;

    /**
     * Builds a sender without options; a null password is sent as an empty one.
     */
    public ConfigSender(byte[] ssid, byte[] bssid, byte[] password, Context context) {
        this(ssid,bssid, password, (ConfigOptions)null, context);
    }

    private void initEngine(Context context, ByteData ssid, ByteData bssid, ByteData password, ConfigOptions options) {
        // The monitor is created first and handed to the engine, so setBroadcast always reaches the
        // same monitor the engine watches.
        this.monitor = new ConfigMonitor();
        this.engine = new ConfigEngine(context, ssid, bssid, password, options, this.monitor, true);
    }

    private ConfigSender(byte[] ssid, byte[] bssid, byte[] password, ConfigOptions options, Context context) {
        // SSID and BSSID must both be non-empty, otherwise a NullPointerException is thrown
        // before any engine exists.
        if (ssid != null && ssid.length != 0) {
            if (bssid != null && bssid.length != 0) {
                byte[] data;
                if (password == null) {
                    data = new byte[0];
                } else {
                    data = password;
                }
                initEngine(context, new ByteData(ssid), new ByteData(bssid), new ByteData(data), options);
            } else {
                throw new NullPointerException("BSSID can't be empty");
            }
        } else {
            throw new NullPointerException("SSID can't be empty");
        }
    }

    public List poll(int count) {
        // Zero or a negative count means no limit and is passed on as Integer.MAX_VALUE.
        int size = count <= 0 ? Integer.MAX_VALUE : count;

        return engine.poll(size);
    }

    public void stop(){
        engine.stop();
    }

    public void addListener(WifiEventListener listener){
        engine.addListener(listener);
    }

    public void setBroadcast(boolean broadcast) {
        monitor.setBroadcast(broadcast);
    }
}
