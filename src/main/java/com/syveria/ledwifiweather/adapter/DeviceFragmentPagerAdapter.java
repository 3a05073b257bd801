/*
 * Pager adapter that gives each device list its own DevicesFragment page, with a tab title and a
 * key per page and one shared temperature unit.
 */
package com.syveria.ledwifiweather.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syveria.ledwifiweather.view.fragment.DevicesFragment;

import java.util.ArrayList;
import java.util.List;

public class DeviceFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Page i uses deviceLists.get(i) as an ArrayList together with keys[i] and titles[i], so both
     * arrays need at least as many entries as the list.
     */
    private List deviceLists;
    private String[] keys;
    private String[] titles;

    private int unit;

    public DeviceFragmentPagerAdapter(FragmentManager fm, List lists, String[] titles, String[] keys,
                                      int unit) {
        super(fm);
        this.deviceLists = lists;
        this.titles = titles;
        this.keys = keys;
        this.unit = unit;
    }

    public void update(List lists, String[] titles, String[] keys,
                       int unit) {
        this.deviceLists = lists;
        this.titles = titles;
        this.keys = keys;
        this.unit = unit;

        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A fragment reused by the pager is not recreated through getItem, so it is given the
        // current key, list and unit every time it is instantiated.
        DevicesFragment fragment = (DevicesFragment) super.instantiateItem(container, position);
        fragment.setData(keys[position], (ArrayList) deviceLists.get(position), unit);
        return fragment;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages.
        return null == this.deviceLists ? 0 : deviceLists.size();
    }

    @Override
    public Fragment getItem(int position) {
        return DevicesFragment.newInstance(keys[position], (ArrayList) deviceLists.get(position), unit);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as changed makes notifyDataSetChanged in update re-instantiate all
        // pages, so instantiateItem pushes the new data to each one.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
