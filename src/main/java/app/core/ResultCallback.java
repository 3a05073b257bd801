package app.core;

/**
 * Generic callback for delivering a result.
 */
public interface ResultCallback {
    /**
     * The type of the data depends on the sender, so the receiver must cast.
     */
    void onResult(Object data);
}
