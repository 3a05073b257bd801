/*
 * Keeps the app's list of device addresses, keyed by BSSID, and periodically sends a query command
 * to each one through DeviceListManager. The add, update, sync, area and remove methods edit that
 * list in place on the caller's thread. Polling runs on a single scheduled thread every 3500 ms
 * and works on a snapshot of the list. The polling flag is shared between the two sides:
 * stopPolling clears it, which also ends a send loop already in progress.
 */
package app.device;

import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.BriteTecAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.core.DeviceListManager;

public class DeviceList {
    /**
     * Entries are matched by getmBSSID, so stored entries need a non-null BSSID.
     */
    private List<BriteTecAddress> devices;

    private boolean polling;

    private final ScheduledExecutorService executor;

    private ScheduledFuture pollTask;

    public DeviceList() {
        polling = false;
        devices = new ArrayList<>();
        executor = Executors.newScheduledThreadPool(1);
    }

    // First tick sends the queries, the next one restarts the schedule
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: the tick at 0 ms sends the queries. The tick at 3500 ms cancels the task and
            // schedules a new one with zero delay, which runs next on the single thread and sends
            // at once. Queries therefore go out about every 3500 ms.
            if (!polling) {
                polling =true;
                sendQueryCommands();
            } else {
                stopPolling();
                startPolling();
            }
        }
    };

    private void sendQueryCommands() {
        // A copy, so devices removed or replaced meanwhile on the UI thread cannot end the task.
        List<BriteTecAddress> devices = new ArrayList<>(this.devices);
        if (devices.size() > 0) {
            for (int i = devices.size() - 1; i >= 0; i--) {
                // Checked for every device, so a stopPolling call during the loop stops the
                // remaining sends.
                if (polling) {
                    DeviceListManager.getInstance().sendCommand(new CmdRequest(devices.get(i),100, new byte[]{(byte) 0x00}));
                }
            }
        }
    }

    /**
     * Replaces the first entry with the same BSSID, otherwise appends. Adding only through this
     * method keeps one entry per BSSID.
     */
    public void addOrUpdate(BriteTecAddress device) {
        if (devices.size() > 0) {
            boolean addNew = true;
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getmBSSID().equals(device.getmBSSID())) {
                    devices.set(i, device);
                    addNew = false;
                    break;
                }
            }
            if (addNew) {
                devices.add(device);
            }
        } else {
            devices.add(device);
        }
    }

    /**
     * Copies only the version, version string, product name and name into the stored entry. An
     * unknown BSSID is ignored.
     */
    public void updateDeviceInfo(BriteTecAddress device) {
        if (devices.size() > 0) {
            for (int i = devices.size() - 1; i >= 0; i--) {
                BriteTecAddress address = devices.get(i);
                if (address.getmBSSID().equals(device.getmBSSID())) {
                    address.setVersion(device.getVersion());
                    address.setStr_version(device.getStr_version());
                    address.setProduceName(device.getProduceName());
                    address.setName(device.getName());
                    devices.set(i, address);
                    break;
                }
            }
        }
    }

    /**
     * Works like updateDeviceInfo, but copies the network address instead of the version data.
     */
    public void syncDevice(BriteTecAddress address) {
        if (devices.size() > 0) {
            for (int i = devices.size() - 1; i >= 0; i--) {
                BriteTecAddress stored = devices.get(i);
                if (stored.getmBSSID().equals(address.getmBSSID())) {
                    stored.setmInetAddress(address.getmInetAddress());
                    stored.setProduceName(address.getProduceName());
                    stored.setName(address.getName());
                    devices.set(i, stored);
                    break;
                }
            }
        }
    }

    public void removeDevice(String mac) {
        for (BriteTecAddress address : devices) {
            if (address.getmBSSID().equals(mac)) {
                // The break is needed, because continuing the for-each after a removal would throw
                // ConcurrentModificationException.
                devices.remove(address);
                break;
            }
        }
    }

    public void startPolling() {
        // Schedules only when no live task exists, so repeated calls do not stack schedules.
        if (pollTask == null || pollTask.isCancelled() || pollTask.isDone()) {
            pollTask = executor.scheduleAtFixedRate(pollRunnable, 0, 3500, TimeUnit.MILLISECONDS);
        }
    }

    public void stopPolling() {
        try {
            if (pollTask != null) {
                pollTask.cancel(true);
            }
            polling = false;
        } catch (Exception e) {
            polling = false;
            e.printStackTrace();
        }
    }

    public void setDeviceArea(String mac, String area) {
        if (devices.size() > 0) {
            for (int i = devices.size() - 1; i >= 0; i--) {
                BriteTecAddress stored = devices.get(i);
                if (stored.getmBSSID().equals(mac)) {
                    stored.setArea(area);
                    devices.set(i, stored);
                    break;
                }
            }
        }
    }

    public void setDevices(List<BriteTecAddress> devices) {
        // Keeps the caller's list itself, so later edits on either side affect the same list.
        this.devices = devices;
    }

    public void resumePolling() {
        startPolling();
    }

    public void pausePolling() {
        stopPolling();
    }

}
