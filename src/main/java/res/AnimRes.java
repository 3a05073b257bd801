package res;

import com.syveria.ledwifiweather.R;

/**
 * Frame animations (animation-list drawables) that the device list casts to AnimationDrawable.
 */
public abstract class AnimRes {

    /**
     * Both must stay animation-list drawables, or the cast fails.
     */
    public static final int deviceAnim = R.drawable.device_anim;
    public static final int deviceWithSubAnim = R.drawable.device_with_sub_anim;
}
