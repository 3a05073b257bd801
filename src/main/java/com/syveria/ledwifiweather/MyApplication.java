package com.syveria.ledwifiweather;

import android.app.Application;

import app.core.DeviceListManager;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        // The device list manager is initialised before super.onCreate, so it is ready before
        // anything else in the application starts.
        DeviceListManager.getInstance().init(this);
        super.onCreate();
    }
}
