/*
 * Holds one listener of each of three kinds in a process-wide instance that is created on first
 * use. One component registers a listener here and another fetches it and calls it. Setting a
 * listener replaces the one before it; there is no list of subscribers. Every slot starts empty,
 * and the device-list and connection slots can be cleared, so callers must null-check what a
 * getter returns. The state listener has no clear method; passing null to its setter empties it.
 */
package app.core;

import java.util.List;

/**
 * Callback hub for cross-component communication.
 * Provides listener interfaces for device events.
 */
public class CallbackHub {

    private static CallbackHub instance;
    private DeviceListListener deviceListListener;
    private ConnectionListener connectionListener;
    private StateListener stateListener;

    public interface DeviceListListener {
        void onDevicesChanged(List devices);
    }

    /**
     * The firmware upgrade's outcome (DeviceConfigManager, DeviceSettingsActivity): onUpgradeFailed
     * = failed, onUpgradeDone = done, onUpgradeProgress(progress 0..100, bssid) = progress.
     */
    public interface ConnectionListener {
        /**
         * The failure and done events name the device by deviceId, while the progress event below
         * names it by bssid.
         */
        void onUpgradeFailed(String deviceId);
        void onUpgradeDone(String deviceId);
        void onUpgradeProgress(int progress, String bssid);
    }

    public interface StateListener {
        void onLocationStateChanged(boolean enabled);
        /**
         * wifiState is passed on as a plain int, whatever the caller supplies.
         */
        void onWifiStateChanged(int wifiState);
    }

    public static CallbackHub getInstance() {
        if (instance == null) {
            synchronized (CallbackHub.class) {
                if (instance == null) {
                    instance = new CallbackHub();
                }
            }
        }
        return instance;
    }

    public void setDeviceListListener(DeviceListListener listener) {
        deviceListListener = listener;
    }

    public void clearDeviceListListener() {
        // Clearing an already empty slot just leaves it null.
        if (deviceListListener != null) {
            deviceListListener = null;
        }
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void clearConnectionListener() {
        if (connectionListener != null) {
            connectionListener = null;
        }
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public DeviceListListener getDeviceListListener() {
        return deviceListListener;
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public StateListener getStateListener() {
        return stateListener;
    }
}
