/*
 * Help screen for setting up a clock through its own Wi-Fi hotspot. The open-settings button goes
 * straight to WaitingSettingsActivity when the phone's current SSID contains "WifiClock-".
 * Otherwise it opens the system Wi-Fi settings and moves on to the same screen when that returns.
 * The extras this screen was started with are forwarded unchanged. Back, from the title or the
 * key, goes to OtherSmartActivity.
 */
package com.syveria.ledwifiweather.view;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import wifi.WifiHelper;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;

import app.util.SystemUtil;

public class ApConfigHelpActivity extends BaseActivity implements View.OnClickListener {
    private View rootView; // 标题布局
    private Bundle extras;
    private WifiHelper wifiHelper;

    @Override
    int getTitleBarId() {
        return IdRes.apConfigHelpTitleBar;
    }

    @Override
    int getLayoutId() {
        return LayoutRes.activityApConfigHelp;
    }

    @Override
    void initData(Bundle savedInstanceState) {
        // Kept so openWaitingSettings can forward the same extras to the next screen.
        extras = getIntent().getExtras();
        wifiHelper = new WifiHelper(this);
    }

    @Override
    void bindListeners() {
        // 首先获取标题的布局文件，然后根据控件id从标题的布局文件中找到这个控件
        rootView.findViewById(IdRes.helpTitleBack).setOnClickListener(this);
        findViewById(IdRes.openWifiSettings).setOnClickListener(this);
    }

    @Override
    void initViews() {
        // 首先获取标题的布局文件，然后根据控件id从标题的布局文件中找到这个控件
        rootView = findViewById(IdRes.apConfigHelpHeader);
        // 设置标题居中布局的文字
        TextView title = rootView.findViewById(IdRes.helpTitleText);
        title.setText(getResources().getString(ResIds.apConfigHelpTitle));
    }

    @Override
    public void onStateChanged(int stateEx) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.helpTitleBack) { // 点击回退按钮
            openOtherSmart();
        } else if (id == IdRes.openWifiSettings) { // 点开WLAN网络设置
            // A null SSID skips the contains check and takes the settings branch.
            if (wifiHelper.getSsid() != null && wifiHelper.getSsid().contains("WifiClock-")) {
                // 当前WiFi热点是时钟，直接进入到等待配网界面
                openWaitingSettings();
            } else {
                // Android手机原生WLAN设置界面；
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Request code 3921 is matched in onActivityResult.
                startActivityForResult(intent, 3921);
            }
        }
    }

    @Override
    public void onCommandSent(int cmdFlag) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so leaving the Wi-Fi settings screen in any way moves on to
        // the waiting screen, whichever network was joined.
        switch (requestCode){
            case 3921:
                openWaitingSettings();
                break;
        }
    }

    private void openOtherSmart() {
        SystemUtil.startActivityWithIntExtra(
                ApConfigHelpActivity.this,
                OtherSmartActivity.class,
                0,
                TransitionRes.closeOut,
                0, null,
                true);
    }

    /**
     * Finishes this screen after starting the next one, so back from WaitingSettingsActivity does
     * not return here.
     */
    private void openWaitingSettings(){
        Intent intent = new Intent(this, WaitingSettingsActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
        overridePendingTransition(TransitionRes.forwardIn, TransitionRes.forwardOut);
    }

    /**
     * Returns true for every key, so keys other than back get no default handling. Back reopens
     * OtherSmartActivity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openOtherSmart();
        }
        return true;
    }
}
