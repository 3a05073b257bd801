/*
 * Feeds an adapter view with rows that each show the "city" value of one HashMap from a list.
 * setCities swaps the list and redraws. Row views are recycled through a holder kept as the view's
 * tag, so findViewById runs only when a row is first inflated.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.res.IdRes;
import app.res.LayoutRes;

/**
 * Adapter showing the "city" entry of each map in a list.
 */
public class CityListAdapter extends BaseAdapter {

    private List cities;
    private LayoutInflater inflater;

    public CityListAdapter(Context context, List list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cities = list;
    }

    public void setCities(List list) {
        cities = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CityViewHolder holder;

        if (convertView == null) {
            holder = new CityViewHolder();
            // Inflated with a null parent, so the layout parameters on the XML root are not
            // applied.
            convertView = inflater.inflate(LayoutRes.cityItem, null);
            holder.cityText = convertView.findViewById(IdRes.cityText);
            convertView.setTag(holder);
        } else {
            holder = (CityViewHolder) convertView.getTag();
        }

        // Each element must be a HashMap whose "city" value is a String or null; any other type
        // throws ClassCastException here.
        HashMap item = (HashMap) cities.get(position);
        holder.cityText.setText((String) item.get("city"));

        return convertView;
    }

    class CityViewHolder {
        TextView cityText;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return cities != null ? cities.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
