/*
 * Lets the user pick one of three brightness levels (30, 60 or 100) for the current device and
 * hands the chosen level back to BaseSettingsActivity. initData reads the starting level from the
 * intent and the shared user record. initViews needs the context set there; it checks the matching
 * button and enables or locks the buttons by connection state. bindListeners needs the views found
 * by initViews, and it saves and sends a newly checked level. onCommandSent reloads the level from
 * DeviceSync's user, and onStateChanged relocks or unlocks the buttons.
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
import com.syveria.ledwifiweather.entity.UserEntity;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;

import app.core.ActivityStack;
import app.core.DeviceListManager;
import app.core.DeviceSync;

import app.util.Logger;
import app.util.SystemUtil;
import app.util.ToastUtil;

public class BrightnessActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener{

    private Context context;
    /**
     * Selected level, normally 30, 60 or 100; it stays 0 when the intent carries no extras, and
     * then no button is checked.
     */
    private int brightness;
    private View rootView;
    private UserEntity user;
    private RadioGroup brightnessGroup;
    private RadioButton radio30;
    private RadioButton radio60;
    private RadioButton radio100;

    /**
     * Updates the local and DeviceSync user records before saving and sending, so the saved
     * settings and the device both get the new level.
     */
    private void applyBrightness(int brightness){
        updateSelection(brightness);
        user.setBrightness(brightness);
        DeviceSync.getInstance().getUser().setBrightness(brightness);
        // saveDisplaySettings saves the user's display settings, so the new level is kept.
        DeviceSync.getInstance().saveDisplaySettings();
        // command 6 carries the new brightness level as a single byte
        DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 6, new byte[]{(byte) brightness}));
    }
    /**
     * After any command is sent, the level is read back from DeviceSync's user so the checked
     * button follows the stored value.
     */
    @Override
    public void onCommandSent(int code) {
        user=DeviceSync.getInstance().getUser();
        brightness=user.getBrightness();
        updateSelection(brightness);
    }

    @Override
    public void onStateChanged(int state) {
        // Forwards the new state; updateControlState posts its work to the UI thread, so this
        // callback may arrive on any thread.
        updateControlState(state);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Passes the current level under the key "brightness" to BaseSettingsActivity;
            // returning true keeps the default back handling from also running.
            SystemUtil.setResultWithIntExtra(context,BaseSettingsActivity.class, TransitionRes.enterAnim, TransitionRes.exitAnim, brightness,
                    "brightness", 1001, true);
            return true;
        }
        // Other keys, such as volume, get the default handling.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    void initData(Bundle savedInstanceState) {
        context=this;
        ActivityStack.getInstance().addActivity(this);
        Bundle extras=getIntent().getExtras();
        if (extras!=null){
            // A missing key gives 30, while missing extras leave the field at 0.
            brightness=extras.getInt("brightness", 30);
        }
        // Same record that applyBrightness updates and onCommandSent reloads.
        user= DeviceSync.getInstance().getUser();
        // A current device must be set before this screen opens, since its state is read here and
        // on every level change.
        Logger.debug("BrightnessActivity","currentDevice:"+ DeviceListManager.getInstance().getCurrentDevice().toString());
    }

    @Override
    void bindListeners() {
        rootView.findViewById(IdRes.back).setOnClickListener(this);
        brightnessGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The group also reports a button it unchecks, and updateSelection checks the
                // level already held; only a newly checked other level is the user's choice.
                if (checkedId == radio30.getId() && radio30.isChecked() && brightness != 30) {
                    // A state above 0 counts as connected; otherwise only a toast is shown and the
                    // field keeps its old level, so nothing is saved or sent. Example: at 30 the
                    // user taps 60 while connected, so brightness becomes 60 and applyBrightness
                    // stores and sends 60.
                    if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
                        brightness = 30;
                        updateSelection(brightness);
                        applyBrightness(brightness);
                    } else
                        ToastUtil.show(context, getResources().getString(ResIds.notConnected));
                } else if (checkedId == radio60.getId() && radio60.isChecked() && brightness != 60) {
                    if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
                        brightness = 60;
                        updateSelection(brightness);
                        applyBrightness(brightness);
                    } else
                        ToastUtil.show(context, getResources().getString(ResIds.notConnected));
                } else if (checkedId == radio100.getId() && radio100.isChecked() && brightness != 100) {
                    if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
                        brightness = 100;
                        applyBrightness(brightness);
                    } else
                        ToastUtil.show(context, getResources().getString(ResIds.notConnected));


                }
            }
        });
    }

    @Override
    void initViews() {
        // bindListeners looks up the back button through rootView, so this must be assigned first.
        rootView=findViewById(IdRes.brightnessRoot);
        ((TextView)findViewById(IdRes.titleText)).setText(context.getResources().getString(ResIds.brightnessTitle));
        radio30=findViewById(IdRes.radio30);
        radio60=findViewById(IdRes.radio60);
        radio100=findViewById(IdRes.radio100);
        brightnessGroup=findViewById(IdRes.brightnessGroup);
        updateSelection(brightness);
        // The starting lock state comes from the current device, the same source the listener
        // checks.
        updateControlState(DeviceListManager.getInstance().getCurrentDevice().getState());

    }

    @Override
    public void onClick(View v) {
        if (v.getId()== IdRes.back){
            SystemUtil.setResultWithIntExtra(context,BaseSettingsActivity.class, TransitionRes.enterAnim, TransitionRes.exitAnim, brightness,
                    "brightness", 1001, true);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    int getTitleBarId() {
        return IdRes.titleBarBrightness;
    }

    @Override
    int getLayoutId() {
        return LayoutRes.layout_brightness;
    }

    /**
     * State 0 makes all three buttons unclickable and attaches onTouch, which toasts "not
     * connected" on each touch. Any other state removes the touch listener and restores
     * clickability.
     */
    private void updateControlState(int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state==0){
                    radio30.setClickable(false);
                    radio60.setClickable(false);
                    radio100.setClickable(false);
                    radio30.setOnTouchListener(BrightnessActivity.this);
                    radio60.setOnTouchListener(BrightnessActivity.this);
                    radio100.setOnTouchListener(BrightnessActivity.this);
                }
                else{
                    radio30.setOnTouchListener(null);
                    radio30.setOnTouchListener(null);
                    radio60.setOnTouchListener(null);
                    radio100.setOnTouchListener(null);
                    radio30.setClickable(true);
                    radio60.setClickable(true);
                    radio100.setClickable(true);
                }
            }
        });
    }

    /**
     * Explicitly unchecks the other two buttons. Any value other than 30, 60 or 100, such as the 0
     * default, leaves every button as it is.
     */
    private void updateSelection(int brightness){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (brightness==30) {
                    radio30.setChecked(true);
                    radio60.setChecked(false);
                    radio100.setChecked(false);
                }
                else if (brightness==60) {
                    radio30.setChecked(false);
                    radio60.setChecked(true);
                    radio100.setChecked(false);
                }
                else if (brightness==100) {
                    radio30.setChecked(false);
                    radio60.setChecked(false);
                    radio100.setChecked(true);
                }
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int id=view.getId();
        if (id==IdRes.radio30 || id==IdRes.radio60 || id==IdRes.radio100)
            ToastUtil.show(context,getResources().getString(ResIds.notConnected));
        // Returning false leaves the event unconsumed; with clicks turned off, the touch still
        // does not toggle the button.
        return false;
    }
}
