package app.wheel;

import com.syveria.ledwifiweather.customview.wheelview.WheelView;

/**
 * Notified when a wheel begins and ends scrolling, allowing updates to wait until it stops.
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(WheelView wheel);

}
