/*
 * Abstract device-table operations keyed by MAC: delete one, list all, save one with an online
 * flag, and change one device's area.
 */
package dao;

import com.syveria.ledwifiweather.entity.BriteTecAddress;

import java.util.List;

/**
 * What app.database.DeviceDao offers on device_table.
 */
public abstract class BaseDeviceDao {
    public abstract void deleteDevice(String mac);

    public abstract List getAllDevices();

    public abstract void saveDevice(BriteTecAddress device, boolean isOnline);

    public abstract void updateDeviceArea(String mac, String area);
}
