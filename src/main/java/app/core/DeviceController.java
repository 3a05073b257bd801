/*
 * Wraps a device table accessor. refreshDevices reads every stored device on the calling thread
 * and hands the list to the callback that CallbackHolder holds. Forget, area and save operations
 * are queued on BackgroundExecutor and report nothing back. Because writes run later on another
 * thread, a refresh issued right after a save may not see that save yet.
 */
package app.core;

import com.syveria.ledwifiweather.entity.BriteTecAddress;

import java.util.List;

import app.database.DeviceDao;
import app.util.BackgroundExecutor;

/**
 * Device controller handling stored device operations.
 * Delivers the device list through the CallbackHolder callback.
 */
public class DeviceController extends CallbackHolder {

    private final DeviceDao repository = new DeviceDao();

    public void refreshDevices() {
        // The read is synchronous, so it happens on whatever thread calls this. With no callback
        // set, the list is read and then dropped.
        List list = repository.getAllDevices();
        if (getCallback() != null) {
            getCallback().onResult(list);
        }
    }

    public void forgetDevice(final BriteTecAddress device) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The delete is done by the device's BSSID string, read from the captured device
                // when the task runs.
                repository.deleteDevice(device.getmBSSID());
            }
        });
    }

    public void saveArea(final String mac, final String area) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures are only printed, so the caller never learns that the save
                    // failed.
                    repository.updateDeviceArea(mac, area);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public void saveDevice(final BriteTecAddress device, final boolean isOnline) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                repository.saveDevice(device, isOnline);
            }
        });
    }
}
