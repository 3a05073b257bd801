package app.res;

import com.syveria.ledwifiweather.R;

/**
 * Shadow drawable of Main2Activity's sliding menu.
 */
public abstract class ShadowRes {

    /**
     * R.drawable.menu_shadow under a different field name.
     */
    public static final int menuShadow = R.drawable.menu_shadow;
}
