/*
 * Confirms deleting either a whole device or one sub-device, chosen by whether the current
 * device's sub ID is above -1. initData takes the target from the "device" extra, falling back to
 * the current device, and initViews builds the title and message for that mode. A sub-device
 * delete needs a connected group: it removes the entry locally, closes DeviceSettingsActivity and
 * sends command 25 with action 2. A whole-device delete runs deleteDevice on a background
 * executor, which posts the toast and the jump to Main2Activity to the UI thread. Back returns to
 * SubDeviceActivity or DeviceSettingsActivity by the same sub-ID test.
 */
package com.syveria.ledwifiweather.view;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.Entity;
import com.syveria.ledwifiweather.entity.BriteTecAddress;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;

import app.core.ActivityStack;
import app.core.DeviceListManager;

import app.util.BackgroundExecutor;
import app.util.SystemUtil;
import app.util.ToastUtil;

/**
 * Deletes either a whole device, or, when the current device has a sub ID of 0 or more, one sub-device.
 */
public class DeleteDeviceActivity extends BaseActivity implements View.OnClickListener{

    private Context context;
    private View rootView;
    /**
     * Target of the deletion; it can differ from the current device, whose sub ID alone decides
     * the mode.
     */
    private BriteTecAddress device;

    /**
     * Shows a toast and starts an activity, so it runs only through runOnUiThread.
     */
    private void showDeletedAndOpenMain() {
        ToastUtil.show(context, context.getString(ResIds.deviceDeleted));
        SystemUtil.startActivityWithIntExtra(context,Main2Activity.class,TransitionRes.enterAnim, TransitionRes.exitAnim,0,null,true);
    }
    /**
     * Runs on a BackgroundExecutor thread, so only the final toast and navigation are posted to
     * the UI thread.
     */
    private void deleteDevice(){
        DeviceListManager.getInstance().removeDevice(device);
        ActivityStack.getInstance().finishActivity(DeviceSettingsActivity.class);
        DeviceListManager.getInstance().setVersionLoaded(true);
        runOnUiThread(()-> showDeletedAndOpenMain());
    }

    private void finishWithTransition(){
        finish();
        overridePendingTransition(TransitionRes.enterAnim, TransitionRes.exitAnim);
    }

    @Override
    public void onCommandSent(int code) {

    }

    @Override
    public void onStateChanged(int newState) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sub ID above -1 means sub-device mode, the same test used by initViews and onClick.
            if (DeviceListManager.getInstance().getCurrentDevice().getSubID()>-1) {
                SystemUtil.startActivityWithIntExtra(context, SubDeviceActivity.class, TransitionRes.enterAnim, TransitionRes.exitAnim, 0, null, true);
            }
            else
                SystemUtil.startActivityWithIntExtra(context, DeviceSettingsActivity.class, TransitionRes.enterAnim, TransitionRes.exitAnim, 0, null, true);
        }
        // True is returned for every key code, so no key reaches the default handling.
        return true;
    }

    @Override
    int getTitleBarId() {
      return IdRes.titleBarDelete;
    }

    @Override
    int getLayoutId() {
        return LayoutRes.layout_delete_device;
    }

    @Override
    void initData(Bundle savedInstanceState) {
        context=this;
        ActivityStack.getInstance().addActivity(this);
        Entity entity = (Entity) getIntent().getSerializableExtra("device");
        // A null result from getVar falls back to the current device.
        device = (BriteTecAddress) entity.getVar();
        if (device == null)
            device = DeviceListManager.getInstance().getCurrentDevice();
    }

    @Override
    void bindListeners() {
        rootView.findViewById(IdRes.back).setOnClickListener(this);
        findViewById(IdRes.deleteButton).setOnClickListener(this);
    }

    @Override
    void initViews() {
        rootView=findViewById(IdRes.deleteRoot);
        TextView textView=findViewById(IdRes.messageText);
        String deviceText="";
        // The mode follows the current device, while the name and sub ID shown come from device.
        if (DeviceListManager.getInstance().getCurrentDevice().getSubID()>-1){
            ((TextView)rootView.findViewById(IdRes.titleText)).setText(getResources().getString(ResIds.deleteSubdeviceTitle));
            String subID=String.valueOf(device.getSubID());
            // The sub-device message is formatted first and then nested into the general delete
            // message. For example, name "Lamp" with sub ID 3 fills the sub-device text, and that
            // whole text goes into deleteDeviceMessage.
            deviceText=String.format(getResources().getString(ResIds.deleteSubdeviceMessage),device.getName(),subID);
        }
        else{
            ((TextView)rootView.findViewById(IdRes.titleText)).setText(getResources().getString(ResIds.deleteDeviceTitle));
            deviceText=device.getName();
        }
        textView.setText(String.format(getResources().getString(ResIds.deleteDeviceMessage),deviceText));
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        if (id==IdRes.back) {
            if (DeviceListManager.getInstance().getCurrentDevice().getSubID() > -1)
                SystemUtil.startActivityWithIntExtra(context,SubDeviceActivity.class, TransitionRes.enterAnim, TransitionRes.exitAnim,0,null,true);
            else
                SystemUtil.startActivityWithIntExtra(context,DeviceSettingsActivity.class, TransitionRes.enterAnim, TransitionRes.exitAnim,0,null,true);
        }
        else if (id==IdRes.deleteButton) {
            if (DeviceListManager.getInstance().getCurrentDevice().getSubID()>-1) {
                // The first group entry decides connectivity, and an empty group counts as not
                // connected.
                if (DeviceListManager.getInstance().getCurrentGroup().size()>0 && DeviceListManager.getInstance().getCurrentGroup().get(0).getState() > 0) {
                    DeviceListManager.getInstance().removeDevice(device);
                    ActivityStack.getInstance().finishActivity(DeviceSettingsActivity.class);
                    DeviceListManager.getInstance().setVersionLoaded(true);
                    // command 25, action 2: remove the current sub-device
                    DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 25, new byte[]{2, (byte) DeviceListManager.getInstance().getCurrentDevice().getSubID()}));
                    ToastUtil.show(context, context.getString(ResIds.deviceDeleted));
                    finishWithTransition();
                } else
                    ToastUtil.show(context, context.getResources().getString(ResIds.notConnected));
            }
            else {
                // A whole-device removal runs off the UI thread, and deleteDevice later opens the
                // main screen instead of calling finishWithTransition.
                BackgroundExecutor.execute(() -> deleteDevice());
            }
        }

    }
}
