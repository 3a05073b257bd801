package com.syveria.ledwifiweather.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syveria.ledwifiweather.adapter.Device2Adapter;
import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.entity.Entity;
import com.syveria.ledwifiweather.view.DeviceSettingsActivity;
import com.syveria.ledwifiweather.view.SubDeviceActivity;

import java.util.ArrayList;

import app.core.DeviceListManager;
import app.res.TransitionRes;
import app.util.SystemUtil;

/**
 * One page of the main screen: a clock and its sub devices (one group of DeviceListManager) in a
 * list. A tap makes that device and its group the current ones and opens the clock's settings, or
 * the sub device's page.
 */
public class DevicesFragment extends Fragment implements Device2Adapter.OnDeviceClickListener {
    /**
     * BSSID of the group's clock; its row runs the poll-driven animation (see Device2Adapter).
     */
    private String bssid;
    /**
     * The group list as given, not copied, and handed to the adapter as it is.
     */
    private ArrayList group;
    private int unit;
    private Device2Adapter adapter;

    /**
     * The data goes into fields, not into the arguments Bundle.
     */
    public static DevicesFragment newInstance(String bssid, ArrayList group, int unit) {
        DevicesFragment fragment = new DevicesFragment();
        fragment.setData(bssid, group, unit);
        return fragment;
    }

    /**
     * Called again by the pager for a page it reuses; a shown list is redrawn.
     */
    public void setData(String bssid, ArrayList group, int unit) {
        this.bssid = bssid;
        this.group = group;
        this.unit = unit;
        // Before onCreateView there is no adapter; the fields alone are kept and onCreateView
        // reads them.
        if (adapter != null) {
            adapter.setSelectedBssid(bssid);
            adapter.updateData(group, unit);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // Built from the fields, so data given to setData before the view existed is shown.
        adapter = new Device2Adapter(inflater.getContext(), group, unit);
        adapter.setSelectedBssid(bssid);
        adapter.setListener(this);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onDeviceClick(BriteTecAddress address, ArrayList devices) {
        // Both are set before either screen starts; the settings screen is passed no device of its
        // own.
        DeviceListManager.getInstance().setCurrentGroup(devices);
        DeviceListManager.getInstance().setCurrentDevice(address);
        // A subID of -1 or below marks the clock itself.
        if (address.getSubID() > -1) {
            // The sub device page gets the address wrapped in an Entity under the key "subDevice".
            Entity<BriteTecAddress> entity = new Entity<BriteTecAddress>();
            entity.setVar(address);
            SystemUtil.startActivityWithEntity(getActivity(), SubDeviceActivity.class, TransitionRes.openEnter,
                    TransitionRes.openExit, entity, "subDevice", false);
        } else {
            SystemUtil.startActivityWithIntExtra(getActivity(), DeviceSettingsActivity.class, TransitionRes.openEnter,
                    TransitionRes.openExit, 0, null, false);
        }
    }
}
