package app.res;

import com.syveria.ledwifiweather.R;

/**
 * Colours; each is the R.color of the same name.
 */
public abstract class ColorRes {

    /**
     * Aliases only: editing an R.color value changes every user of either name.
     */
    public static final int hint_disabled = R.color.hint_disabled;
    public static final int hint_enabled = R.color.hint_enabled;
    public static final int hint_normal = R.color.hint_normal;
    public static final int hint_warning = R.color.hint_warning;
}
