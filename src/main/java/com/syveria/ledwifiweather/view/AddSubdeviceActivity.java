/*
 * Screen for adding a sub-device to the device that DeviceListManager reports as current. The add
 * button checks that the device is online and has room for another sub-device before sending the
 * add command. After sending, this screen closes itself and the device-settings screen, and sets
 * the manager's poll count to 1. The title back button and the hardware back key both reopen
 * DeviceSettingsActivity instead.
 */
package com.syveria.ledwifiweather.view;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syveria.ledwifiweather.entity.CmdRequest;

import app.core.ActivityStack;
import app.core.DeviceListManager;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;
import app.util.SystemUtil;
import app.util.ToastUtil;

public class AddSubdeviceActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private View rootView; // 标题布局

    @Override
    int getTitleBarId() {
        return IdRes.addSubdeviceTitleBar;
    }

    @Override
    int getLayoutId() {
        return LayoutRes.activityAddSubdevice;
    }

    @Override
    void initData(Bundle savedInstanceState) {
        // initViews reads this field for the title string, so it must be set before initViews
        // runs.
        context = AddSubdeviceActivity.this;
    }

    /**
     * Uses rootView, which initViews assigns, so initViews must run before this method.
     */
    @Override
    void bindListeners() {
        // 首先获取标题的布局文件，然后根据控件id从标题的布局文件中找到这个控件
        rootView.findViewById(IdRes.titleBack).setOnClickListener(this);
        // 增加设备监听
        findViewById(IdRes.addSubdevice).setOnClickListener(this);
    }

    @Override
    void initViews() {
        // 首先获取标题的布局文件，然后根据控件id从标题的布局文件中找到这个控件
        rootView = findViewById(IdRes.addSubdeviceHeader);
        // 设置标题居中布局的文字
        TextView title = rootView.findViewById(IdRes.titleText);
        title.setText(context.getResources().getString(ResIds.addSubdeviceTitle));
    }

    @Override
    public void onStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.titleBack) { // 点击回退按钮
            openDeviceSettings();
        } else if (id == IdRes.addSubdevice) { // 点击增加子设备
            // A state above zero counts as online. Otherwise only the offline toast is shown and
            // no command is sent.
            if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0){
                int count = DeviceListManager.getInstance().getSubDeviceCount(DeviceListManager.getInstance().getCurrentDevice());
                // Example with getMaxCh() of 4: a count of 4 or more shows the full toast, and a
                // count of 1 to 3 adds. A count of 0 skips the limit check and always adds.
                if (count > 0){
                    if (count >= DeviceListManager.getInstance().getCurrentDevice().getMaxCh()){
                        ToastUtil.show(context, context.getResources().getString(ResIds.subdeviceFull));
                    }
                    else{
                        addSubdevice();
                    }
                }
                else{
                    addSubdevice();
                }
            }
            else{
                ToastUtil.show(context, context.getResources().getString(ResIds.deviceOffline));
            }
        }
    }

    /**
     * Closes DeviceSettingsActivity through ActivityStack before finishing itself. It sends
     * command 25 with a two-byte zero payload to the current device, then sets the poll count to 1
     * and leaves with the back transition.
     */
    private void addSubdevice(){
        // 关闭设备设置界面
        ActivityStack.getInstance().finishActivity(DeviceSettingsActivity.class);
        // 发送添加子设备的命令
        CmdRequest cmdRequest = new CmdRequest(
                DeviceListManager.getInstance().getCurrentDevice(),
                25,
                new byte[]{0,0});
        DeviceListManager.getInstance().sendCommand(cmdRequest);
        // 弹出搜索子设备的消息提示
        ToastUtil.show(context, context.getResources().getString(ResIds.searchingSubdevice));
        DeviceListManager.getInstance().setPollCount(1);
        finish();
        overridePendingTransition(TransitionRes.backIn, TransitionRes.backOut);
    }

    @Override
    public void onCommandSent(int command) {

    }

    /**
     * Shared by the title back button and the back key, so both leave this screen the same way.
     */
    private void openDeviceSettings() {
        // 回到设备设置界面
        SystemUtil.startActivityWithStringExtra(
                context,
                DeviceSettingsActivity.class,
                TransitionRes.backIn, TransitionRes.backOut,
                null, null,
                true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key reopens device settings instead of the default finish; other keys, such as
        // volume, get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openDeviceSettings();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
