package app.res;

import com.syveria.ledwifiweather.R;

/**
 * Dimensions; each is the R.dimen of the same name.
 */
public abstract class DimenRes {

    /**
     * Aliases of R.dimen ids; the sizes live in the resource files.
     */
    public static final int behindOffset = R.dimen.behindOffset;
    public static final int shadowWidth = R.dimen.shadowWidth;
}
