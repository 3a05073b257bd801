/*
 * Holds R.drawable ids under the names callers use, and several names point at the same file.
 */
package app.res;

import com.syveria.ledwifiweather.R;

/**
 * Drawables. The password toggles of both setup screens share one pair, and so do their
 * Wi-Fi icons and arrows.
 */
public abstract class DrawableRes {

    public static final int arrow_right = R.drawable.arrow_right;
    public static final int deviceIcon = R.drawable.device_icon;
    public static final int deviceWithSubIcon = R.drawable.device_with_sub_icon;
    /**
     * ic_arrow_right is the same drawable as arrow_right.
     */
    public static final int ic_arrow_right = R.drawable.arrow_right;
    public static final int ic_remember_off = R.drawable.ic_remember_off;
    public static final int ic_remember_on = R.drawable.ic_remember_on;
    public static final int ic_wifi = R.drawable.ic_wifi;
    public static final int ic_wifi_unknown = R.drawable.ic_wifi_unknown;
    public static final int lowPowerIcon = R.drawable.low_power_icon;
    public static final int selector_menubadge = R.drawable.selector_menubadge;
    /**
     * signal_default and signal_hidden reuse ic_wifi and ic_wifi_unknown, so changing either file
     * changes both names.
     */
    public static final int signal_default = R.drawable.ic_wifi;
    public static final int signal_hidden = R.drawable.ic_wifi_unknown;
    /**
     * visibility_off and visibility_on are ic_remember_off and ic_remember_on under other names.
     */
    public static final int visibility_off = R.drawable.ic_remember_off;
    public static final int visibility_on = R.drawable.ic_remember_on;
}
