/*
 * Initializes the DeviceListManager singleton with this application when the process starts. It
 * then registers one receiver for location-provider changes and Wi-Fi network-state changes, and
 * forwards each broadcast to the state listener CallbackHub holds at that moment.
 */
package com.syveria.ledwifiweather;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import app.core.CallbackHub;
import app.core.DeviceListManager;
import weather.CityLocator;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        DeviceListManager.getInstance().init(this);
        super.onCreate();
        // Location and Wi-Fi changes go to the screen that is CallbackHub's StateListener.
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CallbackHub.StateListener listener = CallbackHub.getInstance().getStateListener();
                // A broadcast that arrives while no listener is set is dropped, not queued.
                if (listener == null) return;
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                    listener.onLocationStateChanged(CityLocator.getInstance().isGpsEnabled(context));
                } else {
                    // The filter registers only two actions, so every other broadcast here is a
                    // network-state change. It reports WifiManager's current Wi-Fi state integer,
                    // not data read from the intent.
                    listener.onWifiStateChanged(((WifiManager) getSystemService(WIFI_SERVICE)).getWifiState());
                }
            }
        }, filter);
    }
}
