/*
 * Screen that leads to the waiting-settings step. It goes there directly when the phone is on a
 * network whose SSID contains "WifiClock-", and otherwise goes first through the system Wi-Fi
 * settings. Those settings are started for a result with request code 0x0F51, which equals 3921,
 * the value onActivityResult checks. The title bar button and the back key both go to the other
 * smart screen instead.
 */
package com.syveria.ledwifiweather.view;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import wifi.WifiHelper;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResRegistry;
import app.res.TransitionRes;
import app.util.SystemUtil;

// 其他模式界面
public class OtherModeActivity extends BaseActivity implements View.OnClickListener {
    private View titleBar;
    private Bundle extras;
    private WifiHelper wifiHelper;

    @Override
    int getLayoutId() {
        return LayoutRes.activity_other_mode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code counts, so backing out of Wi-Fi settings also moves on.
        if (requestCode == 3921) {
            openWaitingSettings();
        }
    }

    /**
     * Forwards the extras this screen received, then finishes it, so back from the next screen
     * does not return here.
     */
    private void openWaitingSettings() {
        Intent intent = new Intent(this, WaitingSettingsActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
        overridePendingTransition(TransitionRes.pushEnter, TransitionRes.pushExit);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == IdRes.openOtherSmartButton) {
            openOtherSmart();
        } else if (id == IdRes.wifiSettingsButton) {
            String ssid = wifiHelper.getSsid();
            if (!TextUtils.isEmpty(ssid) && ssid.contains("WifiClock-")) {
                openWaitingSettings();
            } else {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, 0x0F51);
            }
        }
    }

    @Override
    int getTitleBarId() {
        return IdRes.otherModeTitleBarId;
    }

    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onCommandSent(int mode) {
    }

    @Override
    void initData(Bundle savedInstanceState) {
        extras = getIntent().getExtras();
        wifiHelper = new WifiHelper(this);
    }

    /**
     * Uses titleBar, so initViews must have run before this.
     */
    @Override
    void bindListeners() {
        View button = titleBar.findViewById(IdRes.openOtherSmartButton);
        button.setOnClickListener(this);
        button = this.findViewById(IdRes.wifiSettingsButton);
        button.setOnClickListener(this);
    }

    @Override
    void initViews() {
        titleBar = this.findViewById(IdRes.otherModeTitleBar);
        TextView title = titleBar.findViewById(IdRes.otherModeTitle);
        title.setText(getResources().getString(ResRegistry.otherModeTitle));
    }

    private void openOtherSmart() {
        SystemUtil.startActivityWithIntExtra(this, OtherSmartActivity.class,
                TransitionRes.popEnter, TransitionRes.popExit, 0, null, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openOtherSmart();
        }
        // Returns true for every key, so none gets the default handling.
        return true;
    }
}
