/*
 * Confirms switching the device to the current sub-device. If the first entry of the current group
 * is connected, the confirm button closes SubDeviceActivity and sends command 25 with action 1 and
 * the sub ID. It then shows a toast, sets the poll count to 1 and finishes with a transition. The
 * back key and back button both reopen SubDeviceActivity through goBack. Command and state
 * callbacks are ignored here.
 */
package com.syveria.ledwifiweather.view;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syveria.ledwifiweather.entity.CmdRequest;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;

import app.core.ActivityStack;
import app.core.DeviceListManager;

import app.util.SystemUtil;
import app.util.ToastUtil;

public class ChangeSubdeviceActivity extends BaseActivity implements View.OnClickListener{

    private Context context;
    private View rootView;

    @Override
    public void onCommandSent(int code) {

    }

    @Override
    public void onStateChanged(int state) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        // Other keys, such as volume, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    int getTitleBarId() {
        return IdRes.titleBarChangeSubdevice;
    }

    @Override
    int getLayoutId() {
        return LayoutRes.layout_change_subdevice;
    }

    @Override
    void initData(Bundle savedInstanceState) {
        // initViews reads resources through this field, so it must be set before views are built.
        context=this;
    }

    @Override
    void bindListeners() {
        rootView.findViewById(IdRes.back).setOnClickListener(this);
        findViewById(IdRes.confirmButton).setOnClickListener(this);

    }

    @Override
    void initViews() {
        // bindListeners finds the back button through this root, so it must be assigned first.
        rootView=findViewById(IdRes.subDeviceRoot);
        ((TextView) rootView.findViewById(IdRes.titleText)).setText(context.getResources().getString(ResIds.changeSubdeviceTitle));
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        if (id==IdRes.back) {
            goBack();
        }
        else if (id==IdRes.confirmButton){
            // The first entry of the current group decides connectivity; an empty group counts as
            // not connected.
            if (!DeviceListManager.getInstance().getCurrentGroup().isEmpty() && DeviceListManager.getInstance().getCurrentGroup().get(0).getState()>0){
                // Closing the sub-device list here means finishing this screen does not return to
                // it.
                ActivityStack.getInstance().finishActivity(SubDeviceActivity.class);
                // command 25, action 1: switch to the current sub-device
                DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 25, new byte[]{1, (byte) DeviceListManager.getInstance().getCurrentDevice().getSubID()}));
                ToastUtil.show(context, context.getResources().getString(ResIds.subDeviceChanged));
                DeviceListManager.getInstance().setPollCount(1);
                finish();
                // Called right after finish so the animation applies to this screen's exit.
                overridePendingTransition(TransitionRes.enterAnim, TransitionRes.exitAnim);
            }
            else
                ToastUtil.show(context, context.getResources().getString(ResIds.notConnected));
        }

    }

    private void goBack(){
        // Shared by the back key and back button; it passes no string extra.
        SystemUtil.startActivityWithStringExtra(context, SubDeviceActivity.class, TransitionRes.enterAnim, TransitionRes.exitAnim, null, null, true);
    }
}
