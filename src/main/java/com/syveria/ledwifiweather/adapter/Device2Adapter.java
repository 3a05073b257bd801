/*
 * Binds a list of BriteTecAddress entries to four row layouts chosen by getItemViewType: online
 * and offline main devices, and online and offline sub-devices. Each bind fills whichever name,
 * channel, temperature, humidity, unit and low-power views the layout has. It also sets a click
 * handler that passes the tapped address and the adapter's list to the listener. Online
 * main-device icons are animated through bindDeviceState, which reads selectedBssid, the animating
 * flag and DeviceListManager's poll count, and playAnimation, which swaps in an animated drawable
 * and starts it later on the UI thread.
 */
package com.syveria.ledwifiweather.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.DeviceListManager;
import res.AnimRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.util.BackgroundExecutor;
import app.util.Logger;
import app.util.SleepFormatter;

import com.syveria.ledwifiweather.entity.BriteTecAddress;

import java.util.ArrayList;

public class Device2Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter's own copy of the caller's list, holding BriteTecAddress elements; the element
     * order is the row order.
     */
    private ArrayList devices;
    private final LayoutInflater inflater;
    private OnDeviceClickListener listener;
    /**
     * Display unit: 1 shows ℃ and any other value shows ℉. It is also the first argument to
     * SleepFormatter.formatTemperature.
     */
    private int tempUnit;
    /**
     * BSSID of the main device whose icon is cycled; null means no row is selected.
     * bindDeviceState clears it when any row reports a nonzero add-sub-device state, and when a
     * selected row with sub-devices passes a poll count of 3.
     */
    private String selectedBssid = null;
    /**
     * One flag for the whole adapter, not one per row. While it is true, playAnimation starts
     * nothing on any icon, and only bindDeviceState sets it back to false.
     */
    private boolean animating = false;

    /**
     * Used to load the low-power drawable for sub-device rows.
     */
    private Context context;

    /**
     * The caller's list is copied element by element, so later changes to it are not seen until
     * updateData is called.
     */
    public Device2Adapter(Context context, ArrayList devices, int tempUnit) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        // The field is always null at this point, so a new list is created. Each element is cast
        // to BriteTecAddress, which fails fast if the list holds another type.
        if (null == this.devices) {
            this.devices = new ArrayList();
        } else {
            this.devices.clear();
        }
        for (int i = 0; i < devices.size(); i++) {
            this.devices.add(i, (BriteTecAddress) devices.get(i));
        }

        this.tempUnit = tempUnit;
    }

    /**
     * Picks the icon for an online main-device row from three inputs: the sub-device count (plain
     * or with-sub drawables), the device's add-sub-device state, and whether the row is the
     * selected BSSID. For the selected row, the shared poll count drives a cycle: 0 shows the
     * static icon, 1 to 3 request the animation and add one, and above 3 the static icon returns
     * and the count resets to 0. Starting at 1, binds see 1, 2 and 3 and animate, then the bind
     * that sees 4 stops. A nonzero add-sub-device state resets the count and requests the
     * animation.
     */
    private void bindDeviceState(final DeviceViewHolder holder, final BriteTecAddress address) {
        int subDeviceCount = DeviceListManager.getInstance().getSubDeviceCount(address);

        // Devices with sub-devices use the with-sub icon and animation type 1; the outer else
        // branch mirrors this with the plain icon and type 0.
        if (subDeviceCount > 0) {
            if (address.getAddSubDeviceState() == 0) {
                // A null selectedBssid never equals the BSSID, so with no selection every row
                // takes the static-icon branch.
                if (address.getmBSSID().equals(selectedBssid)) {
                    if (DeviceListManager.getInstance().getPollCount() > 3) {
                        animating = false;
                        DeviceViewHolder.icon(holder).clearAnimation();
                        DeviceViewHolder.icon(holder).setImageResource(DrawableRes.deviceWithSubIcon);
                        DeviceListManager.getInstance().setPollCount(0);
                        selectedBssid = null;
                    } else {
                        if (DeviceListManager.getInstance().getPollCount() == 0) {
                            DeviceViewHolder.icon(holder).clearAnimation();
                            DeviceViewHolder.icon(holder).setImageResource(DrawableRes.deviceWithSubIcon);
                        } else {
                            // The flag is cleared first so an earlier start does not block
                            // playAnimation. It still does nothing if the icon already has a view
                            // Animation.
                            animating = false;
                            playAnimation(DeviceViewHolder.icon(holder), 1);
                            DeviceListManager.getInstance().setPollCount(DeviceListManager.getInstance().getPollCount() + 1);
                        }
                    }
                } else {
                    DeviceViewHolder.icon(holder).clearAnimation();
                    DeviceViewHolder.icon(holder).setImageResource(DrawableRes.deviceWithSubIcon);
                }

            } else {
                // A nonzero add-sub-device state ends any selection cycle and requests the
                // animation for this row.
                animating = false;
                DeviceListManager.getInstance().setPollCount(0);
                selectedBssid = null;
                playAnimation(DeviceViewHolder.icon(holder), 1);
            }
        } else {
            if (address.getAddSubDeviceState() == 0) {
                // Logs only whether a selection exists, not which device is bound.
                Logger.debug("DevicesAd+++", "mac:" + (selectedBssid == null));
                if (address.getmBSSID().equals(selectedBssid)) {
                    // Unlike the with-sub branch, passing a count of 3 here resets the count but
                    // leaves selectedBssid set.
                    if (DeviceListManager.getInstance().getPollCount() > 3) {
                        animating = false;
                        DeviceListManager.getInstance().setPollCount(0);
                        DeviceViewHolder.icon(holder).clearAnimation();
                        DeviceViewHolder.icon(holder).setImageResource(DrawableRes.deviceIcon);
                    } else {
                        if (DeviceListManager.getInstance().getPollCount() == 0) {
                            animating = false;
                            DeviceViewHolder.icon(holder).clearAnimation();
                            DeviceViewHolder.icon(holder).setImageResource(DrawableRes.deviceIcon);
                        } else {
                            // The flag is not cleared first here, so an animation already flagged
                            // on any row keeps this call from starting another.
                            playAnimation(DeviceViewHolder.icon(holder), 0);
                            DeviceListManager.getInstance().setPollCount(DeviceListManager.getInstance().getPollCount() + 1);
                        }
                    }
                } else {
                    animating = false;
                    DeviceViewHolder.icon(holder).clearAnimation();
                    DeviceViewHolder.icon(holder).setImageResource(DrawableRes.deviceIcon);
                }
            } else {
                // Ends the selection and resets the count but leaves animating as is, so the
                // request below takes effect only if the flag is already false.
                selectedBssid = null;
                DeviceListManager.getInstance().setPollCount(0);
                playAnimation(DeviceViewHolder.icon(holder), 0);
            }
        }
    }

    /**
     * Swaps in the animated drawable and schedules its start: type 0 uses the plain device
     * animation and any other type uses the with-sub one. Nothing happens if the icon has a view
     * Animation or the adapter-wide flag is set. Otherwise the flag is set and stays set until
     * bindDeviceState clears it, so repeated binds do not restart the drawable.
     */
    private void playAnimation(final ImageView icon, int type) {
        if (type == 0) {
            if (icon.getAnimation() == null && !animating) {
                animating = true;
                icon.setImageResource(AnimRes.deviceAnim);

                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Waits 500 ms so the new drawable is in place, then starts the
                        // AnimationDrawable on the UI thread, if the row, rebound meanwhile, still
                        // shows one.
                        SystemClock.sleep(500);
                        icon.post(() -> {
                            if (icon.getDrawable() instanceof AnimationDrawable) ((AnimationDrawable) icon.getDrawable()).start();
                        });
                    }
                });
            }
        } else {
            // Same steps as the type 0 branch, using the with-sub animated drawable.
            if (icon.getAnimation() == null && !animating) {
                animating = true;

                icon.setImageResource(AnimRes.deviceWithSubAnim);

                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(500);
                        icon.post(() -> {
                            if (icon.getDrawable() instanceof AnimationDrawable) ((AnimationDrawable) icon.getDrawable()).start();
                        });
                    }
                });

            }
        }
    }

    /**
     * Refills the same list object, so a list handed earlier to onDeviceClick now holds the new
     * elements, then rebinds every row. Each rebind of the selected row with a poll count of 1 to
     * 3 advances the shared count by one.
     */
    public void updateData(ArrayList devices, int tempUnit) {
        if (null == this.devices) {
            this.devices = new ArrayList();
        } else {
            this.devices.clear();
        }
        for (int i = 0; i < devices.size(); i++) {
            this.devices.add(i, (BriteTecAddress) devices.get(i));
        }

        this.tempUnit = tempUnit;
        notifyDataSetChanged();

    }

    /**
     * A subID above -1 marks a sub-device row: ONLINE gives 2 and any other status gives 3.
     * Otherwise OFFLINE gives 1 and any other status gives 0. For example, subID 2 with status
     * OFFLINE is 3, and subID -1 with status ONLINE is 0. These numbers must match the cases in
     * onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        BriteTecAddress address = (BriteTecAddress) devices.get(position);
        if (address.getSubID() > -1) {
            return address.getStatus().equals(BriteTecAddress.ONLINE) ? 2 : 3;
        }
        return address.getStatus().equals(BriteTecAddress.OFFLINE) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BriteTecAddress address = (BriteTecAddress) devices.get(position);
        if (holder instanceof DeviceViewHolder) {

            DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
            // Temperature and humidity are shown only as a pair: if either the formatted
            // temperature or the humidity string is empty, both views show --.
            String temp = SleepFormatter.formatTemperature(tempUnit,
                    address.getTempUnit(), address.getTemp(), 0);
            if (!TextUtils.isEmpty(temp)) {
                String hum = address.getHumidity();
                if (!TextUtils.isEmpty(hum)) {
                    DeviceViewHolder.temp(deviceViewHolder).setText(temp);
                    DeviceViewHolder.humidity(deviceViewHolder).setText(hum);
                } else {
                    DeviceViewHolder.temp(deviceViewHolder).setText("--");
                    DeviceViewHolder.humidity(deviceViewHolder).setText("--");
                }
            } else {
                DeviceViewHolder.temp(deviceViewHolder).setText("--");
                DeviceViewHolder.humidity(deviceViewHolder).setText("--");
            }

            // The symbol follows the adapter's unit, not the device's own getTempUnit.
            if (tempUnit == 1) {
                DeviceViewHolder.unit(deviceViewHolder).setText("℃");
            } else {
                DeviceViewHolder.unit(deviceViewHolder).setText("℉");
            }

            // Called on every bind of an online main device, which is how the selected row's poll
            // count advances.
            bindDeviceState(deviceViewHolder, address);

            // The handler is replaced on each bind so a recycled row reports its current address.
            // The listener field is read at click time, so a listener set after binding still
            // receives clicks.
            DeviceViewHolder.container(deviceViewHolder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onDeviceClick(address, devices);
                    }
                }
            });
        } else if (holder instanceof OfflineDeviceViewHolder) {
            OfflineDeviceViewHolder offlineViewHolder = (OfflineDeviceViewHolder) holder;

            // Offline main devices use the offline layout but report the same click as online rows.
            OfflineDeviceViewHolder.container(offlineViewHolder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onDeviceClick(address, devices);
                    }
                }
            });
        } else if (holder instanceof SubDeviceViewHolder) {
            SubDeviceViewHolder subViewHolder = (SubDeviceViewHolder) holder;
            SubDeviceViewHolder.name(subViewHolder).setText(address.getName());
            // Shows CH followed by the subID, e.g. CH2 for subID 2.
            SubDeviceViewHolder.channel(subViewHolder).setText("CH" + address.getSubID());
            // Both branches set the end drawable so a recycled row does not keep the low-power
            // icon from a previous device.
            if (address.getLowpower() == 0) {
                SubDeviceViewHolder.name(subViewHolder).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            } else {
                SubDeviceViewHolder.name(subViewHolder).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, context.getResources().getDrawable(DrawableRes.lowPowerIcon), null);
            }

            if (tempUnit == 1) {
                SubDeviceViewHolder.unit(subViewHolder).setText("℃");
            } else {
                SubDeviceViewHolder.unit(subViewHolder).setText("℉");
            }

            String temp = SleepFormatter.formatTemperature(tempUnit,
                    address.getTempUnit(), address.getTemp(), 1);
            // Unlike main-device rows, only the temperature decides here; the humidity string is
            // shown as returned, even if empty.
            if (!TextUtils.isEmpty(temp)) {
                SubDeviceViewHolder.temp(subViewHolder).setText(temp);
                SubDeviceViewHolder.humidity(subViewHolder).setText(address.getHumidity());
            } else {
                SubDeviceViewHolder.temp(subViewHolder).setText("--");
                SubDeviceViewHolder.humidity(subViewHolder).setText("--");
            }

            SubDeviceViewHolder.container(subViewHolder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onDeviceClick(address, devices);
                    }
                }
            });
        } else if (holder instanceof OfflineSubViewHolder) {
            // Offline sub-device rows show only name, channel and the low-power marker; their
            // holder has no temperature views.
            OfflineSubViewHolder subViewHolder = (OfflineSubViewHolder) holder;
            OfflineSubViewHolder.name(subViewHolder).setText(address.getName());
            OfflineSubViewHolder.channel(subViewHolder).setText("CH" + address.getSubID());
            if (address.getLowpower() == 0) {
                OfflineSubViewHolder.name(subViewHolder).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            } else {
                OfflineSubViewHolder.name(subViewHolder).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, context.getResources().getDrawable(DrawableRes.lowPowerIcon), null);
            }
            OfflineSubViewHolder.container(subViewHolder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onDeviceClick(address, devices);
                    }
                }
            });
        }
    }

    /**
     * Inflates the layout for the type from getItemViewType without attaching it, since
     * RecyclerView attaches rows itself; a type outside 0 to 3 returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View v = inflater.inflate(LayoutRes.itemDevice, parent, false);
            return new DeviceViewHolder(v);
        } else if (viewType == 1) {
            View v = inflater.inflate(LayoutRes.itemDeviceOffline, parent, false);
            return new OfflineDeviceViewHolder(v);
        } else if (viewType == 2) {
            View v = inflater.inflate(LayoutRes.itemSubDevice, parent, false);
            return new SubDeviceViewHolder(v);
        } else if (viewType == 3) {
            View v = inflater.inflate(LayoutRes.itemSubDeviceOffline, parent, false);
            return new OfflineSubViewHolder(v);
        }
        return null;
    }

    /**
     * Does not notify; the new selection is seen the next time a main-device row is bound.
     */
    public void setSelectedBssid(String bssid) {
        this.selectedBssid = bssid;
    }

    public void setListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Zero when no list is held.
        return null == devices ? 0 : devices.size();
    }

    /**
     * Receives the tapped row's address and the adapter's whole list, for all four row kinds.
     */
    public interface OnDeviceClickListener {
        void onDeviceClick(BriteTecAddress address, ArrayList devices);
    }

    /**
     * Online main-device row: the container takes clicks, the icon is driven by bindDeviceState,
     * and three text views show temperature, unit and humidity. The static accessors give the
     * outer adapter access to the private fields.
     */
    private static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;
        private final TextView tempView;
        private final TextView humidityView;
        private final ImageView icon;
        private final TextView unitView;

        private DeviceViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(IdRes.deviceContainer);
            this.icon = itemView.findViewById(IdRes.deviceIcon);
            this.tempView = itemView.findViewById(IdRes.deviceTemp);
            this.unitView = itemView.findViewById(IdRes.deviceUnit);
            this.humidityView = itemView.findViewById(IdRes.deviceHumidity);
        }

        static ImageView icon(DeviceViewHolder holder) {
            return holder.icon;
        }

        static LinearLayout container(DeviceViewHolder holder) {
            return holder.container;
        }

        static TextView humidity(DeviceViewHolder holder) {
            return holder.humidityView;
        }

        static TextView temp(DeviceViewHolder holder) {
            return holder.tempView;
        }

        static TextView unit(DeviceViewHolder holder) {
            return holder.unitView;
        }
    }

    /**
     * Offline main-device row; only the container is looked up, for the click handler.
     */
    private static class OfflineDeviceViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout container;

        private OfflineDeviceViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(IdRes.offlineDeviceContainer);
        }

        static RelativeLayout container(OfflineDeviceViewHolder holder) {
            return holder.container;
        }
    }

    /**
     * Online sub-device row with name, channel, temperature, unit and humidity text.
     */
    private static class SubDeviceViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout container;
        private final TextView tempView;
        private final TextView unitView;
        private final TextView humidityView;
        private final TextView channelView;
        private final TextView nameView;

        private SubDeviceViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(IdRes.subDeviceContainer);
            this.nameView = itemView.findViewById(IdRes.subDeviceName);
            this.tempView = itemView.findViewById(IdRes.subDeviceTemp);
            this.unitView = itemView.findViewById(IdRes.subDeviceUnit);
            this.humidityView = itemView.findViewById(IdRes.subDeviceHumidity);
            this.channelView = itemView.findViewById(IdRes.subDeviceChannel);
        }

        static RelativeLayout container(SubDeviceViewHolder holder) {
            return holder.container;
        }

        static TextView channel(SubDeviceViewHolder holder) {
            return holder.channelView;
        }

        static TextView humidity(SubDeviceViewHolder holder) {
            return holder.humidityView;
        }

        static TextView name(SubDeviceViewHolder holder) {
            return holder.nameView;
        }

        static TextView temp(SubDeviceViewHolder holder) {
            return holder.tempView;
        }

        static TextView unit(SubDeviceViewHolder holder) {
            return holder.unitView;
        }
    }

    /**
     * Offline sub-device row with name and channel only.
     */
    private static class OfflineSubViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout container;
        private final TextView channelView;
        private final TextView nameView;

        private OfflineSubViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(IdRes.offlineSubDeviceContainer);
            this.nameView = itemView.findViewById(IdRes.offlineSubDeviceName);
            this.channelView = itemView.findViewById(IdRes.offlineSubDeviceChannel);
        }

        static RelativeLayout container(OfflineSubViewHolder holder) {
            return holder.container;
        }

        static TextView channel(OfflineSubViewHolder holder) {
            return holder.channelView;
        }

        static TextView name(OfflineSubViewHolder holder) {
            return holder.nameView;
        }
    }
}
