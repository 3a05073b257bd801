/*
 * Shows the current device's sub-devices as radio rows and lets the user pick one. The pick is
 * sent as command 25 with payload {3, id}, and the adapter also receives replies as a
 * DeviceCallback. The chosen id is a static field, shared by every instance: the constructor seeds
 * it, clicks set it, and a matching reply overwrites it. Checked state is kept per position in a
 * map keyed by the position as a string, and selectOnly clears every other entry before it
 * redraws.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.BriteTecAddress;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.core.DeviceListManager;
import app.core.FirmwareManager;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.util.Logger;
import app.util.ToastUtil;
import weather.DeviceCallback;

public class RadioDeviceAdapter extends BaseAdapter implements DeviceCallback {

    private List devices;
    private final LayoutInflater inflater;
    private Context context;
    /**
     * Static, so constructing any adapter or receiving any matching reply changes what
     * getSubDeviceId returns on every instance.
     */
    private static int selectedId;
    private boolean selectable;
    private HashMap checkedStates = new HashMap<>();

    public class RadioViewHolder {
        RadioButton radioButton;
    }

    public RadioDeviceAdapter(Context context, List list, int index, boolean canSelect) {
        this.context = context;
        devices = list;
        // list must be non-empty and index a valid position in it, or this line throws.
        selectedId = ((BriteTecAddress) list.get(index)).getSubDeviceID();
        selectable = canSelect;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onDataReceived(BriteTecAddress device, byte[] data) {
        // A reply is taken only if it has at least 8 bytes, byte 1 is 32 and byte 6 is 3, the same
        // value that leads the payload sent on click. Byte 7, read as 0..255, becomes the
        // selection. Only selectedId changes; the rows are not redrawn.
        if (data != null && data.length > 7 && data[1] == 32 && data[6] == 3) {
            selectedId = data[7] & 0xff;
            Logger.log("outsideAdapter", "Callback id:" + (data[7] & 0xff));
        }
    }

    @Override
    public void onReplyMissed(BriteTecAddress device, byte type) {
    }

    public void selectOnly(int position, RadioButton radioButton) {
        // Clears every stored position, then stores this row's state; rows never stored are drawn
        // unchecked by getView.
        Iterator it = checkedStates.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            checkedStates.put(key, false);
        }
        // A RadioButton only moves from unchecked to checked on a click, so by onClick time this
        // stores true.
        checkedStates.put(String.valueOf(position), radioButton.isChecked());
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final BriteTecAddress device = (BriteTecAddress) devices.get(position);
        RadioViewHolder holder;
        if (view == null) {
            view = inflater.inflate(LayoutRes.radioDeviceItem, null);
            holder = new RadioViewHolder();
            view.setTag(holder);
        } else {
            holder = (RadioViewHolder) view.getTag();
        }
        // The button is looked up on every bind and the holder refilled, so the holder always
        // refers to the view being bound.
        final RadioButton radioButton = view.findViewById(IdRes.radioButton);
        holder.radioButton = radioButton;
        // Row 0 always gets the first-entry label. Other rows with sub id 15 show just the name,
        // and the rest use the format string. Example: "Lamp" with sub id 2 fills the format with
        // "Lamp" and "2".
        if (position == 0) {
            holder.radioButton.setText(context.getResources().getString(ResIds.firstEntryLabel));
        } else if (device.getSubID() == 15) {
            holder.radioButton.setText(device.getName());
        } else {
            holder.radioButton.setText(String.format(context.getResources().getString(ResIds.subDeviceNameFormat), device.getName(), String.valueOf(device.getSubID())));
        }

        if (selectable) {
            holder.radioButton.setClickable(true);
            // Removes any touch listener a recycled view got while not selectable, so the offline
            // toast stops on touch.
            holder.radioButton.setOnTouchListener(null);
            holder.radioButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current device is read at click time; only a state above 0 lets the pick
                    // go through.
                    if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
                        selectOnly(position, radioButton);
                        // Sub ids of 0 or below are sent as 0. Example: a row with sub id -1 sends
                        // {3, 0}.
                        if (device.getSubID() > 0) {
                            selectedId = device.getSubID();
                        } else {
                            selectedId = 0;
                        }
                        Logger.log("outsideAdapter", "id:" + selectedId);
                        // The (byte) cast keeps only the id's low 8 bits. This adapter is the
                        // callback, so the reply reaches onDataReceived.
                        FirmwareManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 25, new byte[]{0x03, (byte) selectedId}), RadioDeviceAdapter.this);
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.show(context, context.getResources().getString(ResIds.deviceOfflineHint));
                            }
                        });
                    }
                }
            });
        } else {
            holder.radioButton.setClickable(false);
            // Returning false leaves the touch unconsumed, so the toast is only a hint on top of
            // normal handling.
            holder.radioButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ToastUtil.show(context, context.getResources().getString(ResIds.deviceOfflineHint));
                    return false;
                }
            });
        }
        // isChecked returns null for a position never stored, which counts as unchecked. false is
        // then stored, so every bound row has an entry that selectOnly can later clear.
        if (isChecked(position) != null && isChecked(position)) {
            holder.radioButton.setChecked(true);
        } else {
            setChecked(position, false);
            holder.radioButton.setChecked(false);
        }
        return view;
    }

    public int getSubDeviceId() {
        // Holds whichever came last across all instances: the constructor seed, a click or a
        // device reply.
        return selectedId;
    }

    public void setSelectable(boolean canSelect) {
        selectable = canSelect;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Boolean isChecked(int position) {
        // Keys are decimal position strings, the same form that setChecked and selectOnly use.
        return (Boolean) checkedStates.get(String.valueOf(position));
    }

    public void setChecked(int position, boolean checked) {
        checkedStates.put(String.valueOf(position), checked);
    }
}
