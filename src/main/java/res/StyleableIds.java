package res;

import com.syveria.ledwifiweather.R;

/**
 * SlipSwitch's attributes: the array and the indexes of its on, off and thumb drawables.
 */
public abstract class StyleableIds {

    public static final int[] slipSwitch = R.styleable.SlipSwitch;
    /**
     * Indexes into slipSwitch, for reading a TypedArray that was obtained with that array.
     */
    public static final int slipSwitchOn = R.styleable.SlipSwitch_switchOn;
    public static final int slipSwitchOff = R.styleable.SlipSwitch_switchOff;
    public static final int slipSwitchThumb = R.styleable.SlipSwitch_switchThumb;
}
