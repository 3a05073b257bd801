/*
 * Lets the user turn the today-weather display on or off for the current device with two radio
 * buttons, and hands the chosen mode back to WeatherSettingsActivity on leaving. weatherMode is
 * the shared state. It starts from DeviceSync's user, is set by the radio listener, and is re-read
 * when command 41 is reported. It is sent as command 40 together with the user's roll screen and
 * server values. When the device state is 0 the radios stop taking clicks, and a touch listener
 * shows the offline tip instead. initViews reads the context set in initData, and bindListeners
 * uses views found in initViews, so the three must run in that order.
 */
package com.syveria.ledwifiweather.view;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syveria.ledwifiweather.entity.CmdRequest;

import app.core.DeviceListManager;
import app.core.DeviceSync;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;
import app.util.ByteUtil;
import app.util.SystemUtil;
import app.util.ToastUtil;

public class TodayWeatherActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private Context context;
    private View headerView;
    /**
     * 1 means on; updateRadioChecked shows any other value as off.
     */
    private int weatherMode;
    private RadioButton radioOn;
    private RadioButton radioOff;
    private RadioGroup radioGroup;

    @Override
    int getTitleBarId() {
        return IdRes.todayWeatherTitleBar;
    }

    @Override
    int getLayoutId() {
        return LayoutRes.activityTodayWeather;
    }

    @Override
    public void onStateChanged(final int state) {

        setRadioEnabled(state);
    }

    @Override
    public void onCommandSent(int cmd) {
        // After command 41 the mode is re-read from the user, so the radios match what DeviceSync
        // holds.
        if (cmd == 41) {
            weatherMode = DeviceSync.getInstance().getUser().getTodayWeather();
            updateRadioChecked(weatherMode);
        }
    }

    @Override
    void initData(Bundle savedInstanceState) {
        context = TodayWeatherActivity.this;
        weatherMode = DeviceSync.getInstance().getUser().getTodayWeather();
    }

    @Override
    void bindListeners() {
        headerView.findViewById(IdRes.todayWeatherBackButton).setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == radioOn.getId()) {
                    // Online means a state above zero. When offline, the mode and the device are
                    // left unchanged and only a tip is shown.
                    if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
                        weatherMode = 1;
                        updateRadioChecked(weatherMode);
                        sendTodayWeather(weatherMode);
                    } else {
                        ToastUtil.show(context, getResources().getString(ResIds.deviceOfflineTip));
                    }
                } else if (checkedId == radioOff.getId()) {
                    if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
                        weatherMode = 0;
                        updateRadioChecked(weatherMode);
                        sendTodayWeather(weatherMode);
                    } else {
                        ToastUtil.show(context, getResources().getString(ResIds.deviceOfflineTip));
                    }
                }
            }
        });
    }

    @Override
    void initViews() {
        headerView = findViewById(IdRes.todayWeatherHeader);

        ((TextView) findViewById(IdRes.todayWeatherTitleText)).setText(context.getResources().getString(ResIds.todayWeatherTitle));
        radioOn = findViewById(IdRes.todayWeatherOnRadio);
        radioOff = findViewById(IdRes.todayWeatherOffRadio);
        radioGroup = findViewById(IdRes.todayWeatherRadioGroup);
        updateRadioChecked(weatherMode);

        // Sets the radios' initial enabled state from the current device's state; later changes
        // arrive through onStateChanged.
        setRadioEnabled(DeviceListManager.getInstance().getCurrentDevice().getState());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.todayWeatherBackButton) {
            // Returns weatherMode under the key today, together with 5003, to
            // WeatherSettingsActivity, the same as the back key below.
            SystemUtil.setResultWithIntExtra(context, WeatherSettingsActivity.class, TransitionRes.backEnter, TransitionRes.backExit, weatherMode,
                    "today", 5003, true);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int id = view.getId();
        if (id == IdRes.todayWeatherOnRadio || id == IdRes.todayWeatherOffRadio) {
            ToastUtil.show(context, getResources().getString(ResIds.deviceOfflineTip));
        }
        // Returning false lets the radio handle the touch as usual; since it is not clickable in
        // this state, its check does not change.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                SystemUtil.setResultWithIntExtra(context, WeatherSettingsActivity.class, TransitionRes.backEnter, TransitionRes.backExit, weatherMode,
                        "today", 5003, true);
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The mode is stored on the user before saveDisplaySettings() is called. The roll packet then reads the
     * roll screen and server from getUser() and is sent as command 40.
     */
    private void sendTodayWeather(int mode) {
        updateRadioChecked(weatherMode);
        // The mode is stored and saved before the packet is built, because the packet reads the
        // other settings from the same user.
        DeviceSync.getInstance().getUser().setTodayWeather(mode);
        DeviceSync.getInstance().saveDisplaySettings();
        byte[] packet = ByteUtil.buildRollPacket(DeviceSync.getInstance().getUser().getRollScreen(),
                weatherMode, DeviceSync.getInstance().getUser().getServer());

        DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                40, packet));
    }

    private void setRadioEnabled(final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // State 0 means offline: clicks are blocked and the touch listener shows the tip.
                // Any other state removes the listener and restores clicks.
                if (state == 0) {
                    radioOn.setClickable(false);
                    radioOff.setClickable(false);
                    radioOn.setOnTouchListener(TodayWeatherActivity.this);
                    radioOff.setOnTouchListener(TodayWeatherActivity.this);
                } else {
                    radioOn.setOnTouchListener(null);
                    radioOff.setOnTouchListener(null);

                    radioOn.setClickable(true);
                    radioOff.setClickable(true);
                }
            }
        });
    }

    private void updateRadioChecked(final int checked) {

        // Posted to the UI thread, so callers on any thread can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checked == 1) {
                    radioOn.setChecked(true);
                    radioOff.setChecked(false);
                } else {
                    radioOn.setChecked(false);
                    radioOff.setChecked(true);
                }
            }
        });
    }
}
