/*
 * Lets the user pick which sub-device of the current group acts as the outside one, using a radio
 * list, and reports the pick back as a result string. initData builds the list from
 * DeviceListManager's current group, adding a disabled entry with sub ID 15 where needed, and
 * picks the starting index. initViews hands both to RadioDeviceAdapter. Selection is enabled only
 * while the current device's state is above 0, both at start and on each onStateChanged. The
 * activity adds itself to ActivityStack in initData and removes itself in onDestroy.
 */
package com.syveria.ledwifiweather.view;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syveria.ledwifiweather.entity.BriteTecAddress;

import java.util.ArrayList;
import java.util.List;

import app.core.ActivityStack;
import app.core.DeviceListManager;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResRegistry;
import app.res.TransitionRes;
import app.ui.RadioDeviceAdapter;
import app.util.Logger;
import app.util.SystemUtil;

// 室外窗口选择界面
public class OutsideActivity extends BaseActivity implements View.OnClickListener {
    private View titleView;
    private Context context;
    private RadioDeviceAdapter deviceAdapter;
    /**
     * Holds BriteTecAddress entries: the whole current group, element 0 included, plus an optional
     * disabled entry. With no group it holds only the current device.
     */
    private List subDevices;
    /**
     * Index into subDevices that starts checked. It stays 0 when no entry matches.
     */
    private int selectedIndex;

    @Override
    public void onStateChanged(final int state) {
        Logger.debug("outsideAct", "OnCurDeviceChange:" + state);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state > 0) {
                    if (null != deviceAdapter) {
                        deviceAdapter.setSelectable(true);
                    }
                } else {
                    if (null != deviceAdapter) {
                        deviceAdapter.setSelectable(false);
                    }
                }
            }
        });
    }

    @Override
    int getLayoutId() {
        return LayoutRes.activity_outside;
    }

    @Override
    void bindListeners() {
        titleView.findViewById(IdRes.titleBarButton).setOnClickListener(this);
    }

    @Override
    void initViews() {
        titleView = findViewById(IdRes.outsideTitleBar);
        TextView titleText = titleView.findViewById(IdRes.titleText);
        titleText.setText(context.getResources().getString(ResRegistry.outsideTitle));
        ListView subDeviceList = findViewById(IdRes.subDeviceList);
        // The adapter starts selectable only if the current device's state is above 0, the same
        // rule onStateChanged applies later.
        if(DeviceListManager.getInstance().getCurrentDevice().getState()>0) {
            deviceAdapter = new RadioDeviceAdapter(context, subDevices, selectedIndex, true);
        }else{
            deviceAdapter = new RadioDeviceAdapter(context, subDevices, selectedIndex, false);
        }
        deviceAdapter.setChecked(selectedIndex, true);
        subDeviceList.setAdapter(deviceAdapter);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == IdRes.titleBarButton) {
            openSubDeviceSettings();
        }
    }

    /**
     * Sends the choice back as "subDeviceName" with code 0x3f1. An id below 1 gives the
     * no-sub-device text, and 15 gives the disabled text. Otherwise the name and id of the
     * matching entry are used. An empty list or no match gives the no-sub-device text.
     */
    private void openSubDeviceSettings() {
        if (subDevices.size() > 0) {
            for(int i=0; i<subDevices.size(); i++){
                // The two id checks do not depend on i, so they decide on the first pass. Only the
                // name match uses the loop index.
                if (deviceAdapter.getSubDeviceId() < 1) {
                    String result = context.getResources().getString(ResRegistry.noSubDevice);
                    SystemUtil.setResultWithStringExtra(context, BaseSettingsActivity.class, TransitionRes.popEnter, TransitionRes.popExit, result, "subDeviceName", 0x3f1, true);
                    return;
                } else if (deviceAdapter.getSubDeviceId() == 15) {
                    String result = context.getResources().getString(ResRegistry.disabledSubDevice);
                    SystemUtil.setResultWithStringExtra(context, BaseSettingsActivity.class, TransitionRes.popEnter, TransitionRes.popExit, result, "subDeviceName", 0x3f1, true);
                    return;
                } else {
                    BriteTecAddress device = (BriteTecAddress) subDevices.get(i);
                    if (deviceAdapter.getSubDeviceId() == device.getSubID()) {
                        String result = String.format(getResources().getString(ResRegistry.subDeviceFormat),device.getName(),String.valueOf(device.getSubID()));
                        SystemUtil.setResultWithStringExtra(context, BaseSettingsActivity.class, TransitionRes.popEnter, TransitionRes.popExit, result, "subDeviceName", 0x3f1, true);
                        return;
                    }
                }
            }

        }
        String result = context.getResources().getString(ResRegistry.noSubDevice);
        SystemUtil.setResultWithStringExtra(context, BaseSettingsActivity.class, TransitionRes.popEnter, TransitionRes.popExit, result, "subDeviceName", 0x3f1, true);
    }

    @Override
    public void onCommandSent(int command) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back also returns the current choice, so leaving always reports a result. Other keys,
        // such as volume, get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openSubDeviceSettings();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    int getTitleBarId() {
        return IdRes.outsideTitleBarId;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    void initData(Bundle savedInstanceState) {
        context = this;
        ActivityStack.getInstance().addActivity(this);
        subDevices = new ArrayList();
        if (null != DeviceListManager.getInstance().getCurrentGroup()) {
            BriteTecAddress device = DeviceListManager.getInstance().getCurrentGroup().get(0);
            // The sub-device ID stored on the group's first address marks the current pick. The
            // value 15 is the one paired with the disabled text.
            int selectedDeviceId = device.getSubDeviceID();
            if (selectedDeviceId != 15) {
                int groupSize = DeviceListManager.getInstance().getCurrentGroup().size();
                // The search starts at 1, skipping element 0. For example, a stored ID 2 with
                // entries 1 and 2 holding sub IDs 1 and 2 gives selectedIndex 2.
                for (int i = 1; i < groupSize; i++) {
                    BriteTecAddress address = DeviceListManager.getInstance().getCurrentGroup().get(i);
                    if (selectedDeviceId == address.getSubID()) {
                        selectedIndex = i;
                        break;
                    }
                }
                subDevices.addAll(DeviceListManager.getInstance().getCurrentGroup());

                // For product names ending in "R" with more than two addresses, a disabled choice
                // with sub ID 15 is appended. It keeps the stored ID as its sub-device ID.
                if(device.getProduceName().endsWith("R")){
                    Logger.info("OutsideActivity","size："+groupSize);
                    if(groupSize>2) {
                        BriteTecAddress disable = new BriteTecAddress();
                        disable.setSubID(15);
                        disable.setSubDeviceID(selectedDeviceId);
                        disable.setName(getResources().getString(ResRegistry.disabledSubDevice));
                        subDevices.add(disable);
                    }
                }
            } else {
                // When the stored ID is 15, a disabled entry with sub ID 15 goes at the end and
                // starts checked. For example, a group of 3 gives 4 entries and selectedIndex 3.
                BriteTecAddress noneSubDevice = new BriteTecAddress();
                noneSubDevice.setSubID(selectedDeviceId);
                noneSubDevice.setSubDeviceID(selectedDeviceId);
                noneSubDevice.setName(getResources().getString(ResRegistry.disabledSubDevice));
                subDevices.addAll(DeviceListManager.getInstance().getCurrentGroup());
                subDevices.add(noneSubDevice);
                selectedIndex = subDevices.size() - 1;
            }
            Logger.debug("OutsideActivity", "subDevices:" + subDevices.toString());
        }else {
            // With no group the list holds only the current device; selectedIndex stays 0.
            subDevices.add(DeviceListManager.getInstance().getCurrentDevice());
        }
    }
}
