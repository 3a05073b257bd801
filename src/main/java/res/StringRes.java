/*
 * Holds string resource ids as static constants, so other code names a string through StringRes
 * instead of R.string. The class is abstract and has no methods, so it is never instantiated and
 * only exposes these fields. Most fields take the name of their resource; the few that differ are
 * noted where they occur.
 */
package res;

import com.syveria.ledwifiweather.R;

/**
 * Strings. deviceOffline, am, pm, ok, cancel and nameEmpty share their texts with the ResIds
 * names for the same thing.
 */
public abstract class StringRes {

    public static final int am = R.string.am;
    public static final int cancel = R.string.cancel;
    public static final int confirmUpgrade = R.string.confirmUpgrade;
    public static final int currentVersion = R.string.currentVersion;
    /**
     * The field is deviceOffline, but the resource it points to is named device_offline.
     */
    public static final int deviceOffline = R.string.device_offline;
    public static final int light_high = R.string.light_high;
    public static final int light_low = R.string.light_low;
    public static final int light_medium = R.string.light_medium;
    public static final int nameEmpty = R.string.nameEmpty;
    public static final int off = R.string.off;
    public static final int ok = R.string.ok;
    public static final int on = R.string.on;
    public static final int pm = R.string.pm;
    /**
     * Two sleep titles exist, sleep_mode_title and sleepTimeTitle, each pointing to its own
     * resource.
     */
    public static final int sleep_mode_title = R.string.sleep_mode_title;
    public static final int sleepTimeTitle = R.string.sleepTimeTitle;
    public static final int smartConfigHelpTitle = R.string.smartConfigHelpTitle;
    public static final int upgradeFailed = R.string.upgradeFailed;
    public static final int upgradePrompt = R.string.upgradePrompt;
    public static final int upgradeSucceeded = R.string.upgradeSucceeded;
}
