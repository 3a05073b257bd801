package app.core;

/**
 * Base of DeviceListManager.
 */
public abstract class BaseManager {
}
