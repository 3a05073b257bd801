/*
 * Shows and edits the current device's display settings. These are switches for key sound, 24-hour
 * clock, day/month order and unit, plus rows for brightness, duration and sub-device. initData
 * copies the values from DeviceSync's user, initViews and refreshSwitches draw them, and each
 * switch change is written back, saved through DeviceSync and sent to the current device as a
 * one-byte command. Brightness, duration and sub-device are chosen in child screens, and their
 * results return through onActivityResult. As command listener, the screen reloads every value
 * when command 36 is reported and locks the switches while the device state is 0. The user's
 * product name decides which optional rows exist.
 */
package com.syveria.ledwifiweather.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.syveria.ledwifiweather.customview.SlipSwitch;
import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.entity.UserEntity;

import java.util.List;

import app.core.ActivityStack;
import app.core.DeviceListManager;
import app.core.DeviceSync;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;

import app.util.Logger;
import app.util.SystemUtil;

public class BaseSettingsActivity extends BaseActivity implements View.OnClickListener {

    private View settingsContainer;
    /**
     * Looked up in refreshSwitches. keySoundSwitch stays null when the product name contains
     * "8H32", so every use of it checks that same condition.
     */
    private SlipSwitch keySoundSwitch;
    private SlipSwitch hour24Switch;
    private SlipSwitch dayMonthSwitch;
    private SlipSwitch unitSwitch;

    private UserEntity user;

    /**
     * Each flag holds 0 or 1 and mirrors the user entity; a switch shows "on" for any nonzero
     * value. initData replaces these defaults before anything is drawn.
     */
    private int keySound = 0;
    private int hour24 = 0;
    private int dayMonth = 1;
    private int unit = 1;
    /**
     * Brightness text is only written for 30, 60 or 100, and duration text only for 0, 15, 30 or
     * 60. Any other value leaves the previous text in place.
     */
    private int brightness;
    private int duration;
    private int timeDate;

    private Context context;

    private TextView brightnessText;
    private TextView durationText;

    /**
     * Taken from the first entry of the current group. 0x0F is the value updateSubDeviceText shows
     * with the "all" string, and 0 goes with no matching sub-device.
     */
    private int curSubDeviceId = 0;
    private BriteTecAddress currentSubDevice;
    private TextView subDeviceText;

    @Override
    public void onCommandSent(int command) {
        // Only command 36 is handled. It re-reads every setting from DeviceSync's user, which
        // picks up values changed elsewhere, for example after the sync request sent from onClick.
        if (command == 36) {
            user = DeviceSync.getInstance().getUser();
            keySound = user.getKey_sound();
            hour24 = user.getHour_24();
            dayMonth = user.getDay_month();
            unit = user.getUnit();
            brightness = user.getBrightness();
            duration = user.getBrightness_duration();
            timeDate = user.getTime_date();
            // The callback may arrive off the main thread, so the switch redraw is posted to the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshSwitches();
                }
            });

        }
    }

    /**
     * Applies only to product names ending in "R". The first group entry carries the selected id,
     * and the later entries are the candidates matched by getSubID. For example, id 3 with
     * group[2].getSubID() == 3 selects group[2]. If nothing matches, currentSubDevice stays null
     * and the id is kept. A match whose id is below 1 clears both values. A null group changes
     * nothing.
     */
    private void resolveSubDevice(List group) {
        if (!user.getProduceName().endsWith("R")) {
            return;
        }
        if (group != null) {
            BriteTecAddress clock = (BriteTecAddress) group.get(0);
            curSubDeviceId = clock.getSubDeviceID();
            Logger.log("Basesettings", "dealCurSubID curSubDevice_ID:" + curSubDeviceId);
            // For 0x0F the list is not scanned, so currentSubDevice stays null and the text method
            // shows the "all" string.
            if (curSubDeviceId != 0x0F) {
                for (int i = 1; i < group.size(); i++) {
                    BriteTecAddress subDevice = (BriteTecAddress) group.get(i);
                    if (curSubDeviceId == subDevice.getSubID()) {
                        currentSubDevice = subDevice;
                        if (currentSubDevice.getSubID() < 1) {
                            curSubDeviceId=0;
                            currentSubDevice = null;
                        }
                        break;
                    }
                }
            }
            Logger.log("Basesettings", "dealCurSubID curSubDevice_ID1:" + curSubDeviceId);
        }
    }

    private void updateSubDeviceText() {
        Logger.log("Basesettings", "curSubDevice_ID：" + curSubDeviceId);
        // With no matched sub-device, only 8H09R, 8H10R and 8H32R can show the "all" string, when
        // the id is 0x0F. Every other case shows the "none" string.
        if (currentSubDevice == null) {
            if(user.getProduceName().equals("8H09R") || user.getProduceName().equals("8H10R") || user.getProduceName().equals("8H32R")){
                if (curSubDeviceId == 0x0F) {
                    subDeviceText.setText(context.getResources().getString(ResIds.subDeviceAll));
                }else{
                    subDeviceText.setText(context.getResources().getString(ResIds.subDeviceNone));
                }
            }else{
                subDeviceText.setText(context.getResources().getString(ResIds.subDeviceNone));
            }
        } else {
            String id = String.valueOf(currentSubDevice.getSubID());
            // The format resource receives the sub-device name first and its numeric id second, as
            // a string.
            subDeviceText.setText(String.format(this.getResources().getString(ResIds.subDeviceNameFormat), currentSubDevice.getName(), id));
        }
    }

    private void updateBrightnessText(int brightness) {
        switch (brightness) {
            case 30:
                brightnessText.setText("30%");
                break;
            case 60:
                brightnessText.setText("60%");
                break;
            case 100:
                brightnessText.setText("100%");
                break;
        }
    }

    private void updateDurationText(int duration) {
        switch (duration) {
            case 0:
                durationText.setText(context.getResources().getString(ResIds.duration0));
                break;
            case 15:
                durationText.setText(context.getResources().getString(ResIds.duration15));
                break;
            case 30:
                durationText.setText(context.getResources().getString(ResIds.duration30));
                break;
            case 60:
                durationText.setText(context.getResources().getString(ResIds.duration60));
                break;
        }
    }

    /**
     * The views are looked up again on each call, so this also works when it runs from
     * onCommandSent. The key sound switch is skipped for "8H32" products because its stub is never
     * inflated.
     */
    private void refreshSwitches() {
        dayMonthSwitch = findViewById(IdRes.day_month_switch);

        dayMonthSwitch.setOn(dayMonth != 0);
        if (!user.getProduceName().contains("8H32")) {
            keySoundSwitch = findViewById(IdRes.key_sound_switch);
            keySoundSwitch.setOn(keySound != 0);
        }
        hour24Switch = findViewById(IdRes.hour24_switch);
        hour24Switch.setOn(hour24 != 0);

        unitSwitch = findViewById(IdRes.unit_switch);
        unitSwitch.setOn(unit != 0);
        // The duration text is set only for these eight product names, the same set for which
        // initViews inflates the duration stub. The null check covers the case where the stub was
        // not inflated.
        if (user.getProduceName().equals("8H05") || user.getProduceName().equals("8H05R")|| user.getProduceName().equals("8H09")
                || user.getProduceName().equals("8H10") || user.getProduceName().equals("8H09R")
                || user.getProduceName().equals("8H10R")|| user.getProduceName().equals("8J05R")|| user.getProduceName().equals("8J05")) {
            if (durationText != null) {
                updateDurationText(duration);
            }
        }
        updateBrightnessText(brightness);
    }

    /**
     * Each child screen is paired by request and result code: 1000/1001 brightness (default 30),
     * 1002/1003 duration (default 15), 1004/1005 time (default 0, stored but not displayed) and
     * 1008/1009 sub-device name, which is shown as returned. A result with any other code is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("Basesettings", "requestCode:" + requestCode + " resultCode:" + resultCode);
        if (requestCode == 1000) {
            if (resultCode == 1001) {
                brightness = data.getIntExtra("brightness", 30);
                Logger.log("Basesettings", "onActivityResult currentBrightness:" + brightness);
                // Only the local user reference is updated here. Unlike the switches, nothing is
                // saved or sent to the device.
                user.setBrightness(brightness);
                updateBrightnessText(brightness);
            }
        } else if (requestCode == 1002) {
            if (resultCode == 1003) {
                duration = data.getIntExtra("duration", 15);
                user.setBrightness_duration(duration);
                updateDurationText(duration);
            }
        } else if (requestCode == 1004) {
            if (resultCode == 1005) {
                timeDate = data.getIntExtra("time", 0);
                user.setTime_date(timeDate);
            }
        } else if (requestCode == 1008) {
            if (resultCode == 1009) {
                String subDeviceName = data.getStringExtra("subDeviceName");
                Logger.log("Basesettings", "界面返回:" + subDeviceName);
                subDeviceText.setText(subDeviceName);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Leaving clears the command listener first so no callback reaches this screen, then hands
        // result 3005 back toward DeviceSettingsActivity with the closing animation.
        if (id == IdRes.back) {
            DeviceListManager.getInstance().setCommandListener(null);
            SystemUtil.setResultWithStringExtra(context, DeviceSettingsActivity.class, TransitionRes.closeEnterAnim, TransitionRes.closeExitAnim,
                    null, null, 3005, true);
        } else if (id == IdRes.edit_sync_btn) {
            // Command 36 with a single 0 byte is sent only when the current device state is above
            // 0. The brightness screen opens either way, seeded with the current value and request
            // code 1000.
            if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
                DeviceListManager.getInstance().sendCommand(
                        new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                                36, new byte[]{0})
                );
            }
            SystemUtil.startActivityForResultWithIntExtra(context, BrightnessActivity.class,
                    TransitionRes.openEnterAnim, TransitionRes.openExitAnim, brightness, "brightness", 1000);
        } else if (id == IdRes.tv_duration) {
            if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
                DeviceListManager.getInstance().sendCommand(
                        new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                                36, new byte[]{0})
                );
            }
            SystemUtil.startActivityForResultWithIntExtra(context, DurationActivity.class,
                    TransitionRes.openEnterAnim, TransitionRes.openExitAnim, duration, "duration", 1002);
        } else if (id == IdRes.subdevice_rl) {
            SystemUtil.startActivityForResultWithEntity(context, OutsideActivity.class,
                    TransitionRes.openEnterAnim, TransitionRes.openExitAnim,null, null, 1008);
        }
    }

    /**
     * super.onDestroy runs first, so BaseActivity releases the listener and checks the font scale.
     * Then the screen is removed from ActivityStack, pairing the add in initData.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    /**
     * Returns true for every key, so the framework's default key handling, including finishing on
     * back, never runs. Back leaves through the same path as the title bar's back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DeviceListManager.getInstance().setCommandListener(null);
            SystemUtil.setResultWithStringExtra(context, DeviceSettingsActivity.class, TransitionRes.closeEnterAnim, TransitionRes.closeExitAnim,
                    null, null, 3005, true);
        }
        return true;
    }

    /**
     * Must run before initViews and bindListeners, which read user and the copied values. It also
     * registers the screen in ActivityStack and resolves the sub-device before the sub-device text
     * is first drawn.
     */
    @Override
    void initData(Bundle savedInstanceState) {
        context = this;
        ActivityStack.getInstance().addActivity(this);
        user = DeviceSync.getInstance().getUser();
        keySound = user.getKey_sound();
        hour24 = user.getHour_24();
        dayMonth = user.getDay_month();
        unit = user.getUnit();
        brightness = user.getBrightness();
        duration = user.getBrightness_duration();
        timeDate = user.getTime_date();
        Logger.log("Basesettings", "currentUser:" + user.toString());
        Logger.log("Basesettings", "CurDevice:" + DeviceListManager.getInstance().getCurrentDevice().toString());
        resolveSubDevice(DeviceListManager.getInstance().getCurrentGroup());
    }

    @Override
    void bindListeners() {
        settingsContainer.findViewById(IdRes.back).setOnClickListener(this);
        findViewById(IdRes.edit_sync_btn).setOnClickListener(this);

        if(!user.getProduceName().contains("8H32")){
            keySoundSwitch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {
                @Override
                public void onSwitchChanged(boolean isChecked) {
                    if (isChecked) {
                        keySound = 1;
                    } else {
                        keySound = 0;
                    }
                    user.setKey_sound(keySound);
                    // The change is written to both the local reference and the shared user before
                    // saveDisplaySettings is called. The device receives command 1 with 0 or 1.
                    DeviceSync.getInstance().getUser().setKey_sound(keySound);
                    DeviceSync.getInstance().saveDisplaySettings();
                    DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                            1, new byte[]{(byte) keySound}));
                }
            });
        }
        // Same pattern as key sound: the value is saved and sent to the device as command 2 with 0
        // or 1.
        hour24Switch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {
            @Override
            public void onSwitchChanged(boolean isChecked) {
                if (isChecked) {
                    hour24 = 1;
                } else {
                    hour24 = 0;
                }
                user.setHour_24(hour24);
                DeviceSync.getInstance().getUser().setHour_24(hour24);
                DeviceSync.getInstance().saveDisplaySettings();
                DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                        2, new byte[]{(byte) hour24}));
            }
        });

        // Sent as command 3 with 0 or 1 after saving.
        dayMonthSwitch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {
            @Override
            public void onSwitchChanged(boolean isChecked) {
                if (isChecked) {
                    dayMonth = 1;
                } else {
                    dayMonth = 0;
                }
                user.setDay_month(dayMonth);
                DeviceSync.getInstance().getUser().setDay_month(dayMonth);
                DeviceSync.getInstance().saveDisplaySettings();
                DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                        3, new byte[]{(byte) dayMonth}));
            }
        });

        // Sent as command 4 with 0 or 1 after saving.
        unitSwitch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {
            @Override
            public void onSwitchChanged(boolean isChecked) {
                if (isChecked) {
                    unit = 1;
                } else {
                    unit = 0;
                }
                user.setUnit(unit);
                DeviceSync.getInstance().getUser().setUnit(unit);
                DeviceSync.getInstance().saveDisplaySettings();
                DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                        4, new byte[]{(byte) unit}));
            }
        });
        // The duration row is clickable only for the eight names whose duration stub was inflated.
        if (user.getProduceName().equals("8H05") || user.getProduceName().equals("8H05R")||user.getProduceName().equals("8H09")
                || user.getProduceName().equals("8H10") || user.getProduceName().equals("8H09R")
                || user.getProduceName().equals("8H10R")|| user.getProduceName().equals("8J05R")|| user.getProduceName().equals("8J05")) {
            findViewById(IdRes.tv_duration).setOnClickListener(this);
        }
        // The sub-device stub is inflated for every name ending in "R", but only these six names
        // make the row clickable.
        if (user.getProduceName().equals("8H05R") || user.getProduceName().equals("8H06R")||
                user.getProduceName().equals("8H09R") || user.getProduceName().equals("8H10R")|| user.getProduceName().equals("8J05R")|| user.getProduceName().equals("8H32R")) {
            findViewById(IdRes.subdevice_rl).setOnClickListener(this);
        }
    }

    @Override
    void initViews() {
        settingsContainer = findViewById(IdRes.settings_container);
        brightnessText = findViewById(IdRes.brightness_text);
        TextView settingsText = settingsContainer.findViewById(IdRes.title);
        settingsText.setText(getResources().getString(ResIds.settingsTitle));
        // Inflating the stub is what creates duration_text. For other products durationText stays
        // null.
        if (user.getProduceName().equals("8H05") ||user.getProduceName().equals("8H09")
                || user.getProduceName().equals("8H10") || user.getProduceName().equals("8H09R")
                || user.getProduceName().equals("8H10R")||user.getProduceName().equals("8H05R")|| user.getProduceName().equals("8J05R")|| user.getProduceName().equals("8J05")) {
            ViewStub viewStub = findViewById(IdRes.duration_stub);
            viewStub.inflate();
            durationText = findViewById(IdRes.duration_text);
        }

        if (user.getProduceName().endsWith("R")) {
            ViewStub viewStub = findViewById(IdRes.subdevice_stub);
            viewStub.inflate();
            subDeviceText = findViewById(IdRes.subdevice_text);
            updateSubDeviceText();
        }
        // The key sound stub must be inflated before refreshSwitches looks up key_sound_switch.
        if(!user.getProduceName().contains("8H32")){
            ((ViewStub) findViewById(IdRes.key_sound_layout)).inflate();
        }
        refreshSwitches();
        // Sets the initial lock state from the current device state. onStateChanged keeps it
        // updated afterwards.
        updatePreventSwitches(DeviceListManager.getInstance().getCurrentDevice().getState());
    }

    /**
     * A state of 0 locks every switch present, and any other state unlocks them. The work runs on
     * the UI thread because onStateChanged can call it from a callback.
     */
    private void updatePreventSwitches(final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == 0) {
                    if (!user.getProduceName().contains("8H32")) {
                        keySoundSwitch.setPreventSwitch(true);
                    }
                    hour24Switch.setPreventSwitch(true);
                    dayMonthSwitch.setPreventSwitch(true);
                    unitSwitch.setPreventSwitch(true);
                } else {
                    if (!user.getProduceName().contains("8H32")) {
                        keySoundSwitch.setPreventSwitch(false);
                    }
                    hour24Switch.setPreventSwitch(false);
                    dayMonthSwitch.setPreventSwitch(false);
                    unitSwitch.setPreventSwitch(false);
                }
            }
        });
    }

    @Override
    public void onStateChanged(int state) {
        updatePreventSwitches(state);
    }

    @Override
    int getTitleBarId() {
        return IdRes.title_bar;
    }

    @Override
    int getLayoutId() {
        return LayoutRes.base_settings_activity;
    }
}
