package app.res;

import com.syveria.ledwifiweather.R;

/**
 * String arrays: the day names, the same array AlarmActivity reads as R.array.week_array.
 */
public abstract class ArrayResIds {

    /**
     * The same id AlarmActivity reads directly, so both names reach one array.
     */
    public static final int weeks = R.array.week_array;
}
