package app.core;

/**
 * Base class for holding a ResultCallback.
 */
public abstract class CallbackHolder {

    /**
     * Only one callback is held, and setting a new one replaces the previous one.
     */
    private ResultCallback callback;

    public ResultCallback getCallback() {
        return callback;
    }

    public void setCallback(ResultCallback cb) {
        callback = cb;
    }
}
