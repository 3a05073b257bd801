/*
 * Keeps the in-memory list of devices and their sub devices, and turns incoming packets, poll
 * answers and missed replies into state changes on that list. Each main device sits in devices and
 * in groups, as a list whose slot 0 is the device; packets of type 18 build parallel per-device
 * lists in the static groupedDevices, which updateDeviceStates merges into groups after each poll
 * round. Every entry carries a state counter that an answer sets to 1 and each miss raises until
 * the entry is marked offline. init must run first, since it creates the poller and the stores and
 * loads the saved devices; the shared instance comes from getInstance. Changes go out through
 * ListListener, CommandCallback, DeviceEventListener and the device list listener of CallbackHub.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.tools.PermissionType;
import com.syveria.ledwifiweather.udp.RequestDataType;

import app.database.DatabaseManager;
import app.device.DataListener;
import app.device.DeviceList;
import app.device.PeriodicDataPoller;
import app.util.BackgroundExecutor;
import app.util.SleepFormatter;
import britetec.parser.DevicePacketParser;
import weather.CityLocator;
import weather.DeviceCallback;

import java.util.ArrayList;
import java.util.List;

public class DeviceListManager extends BaseManager implements DeviceCallback, DataListener {

    /**
     * Static, so every instance shares it. Each element is an ArrayList whose slot 0 is the main
     * device and whose later slots are its sub devices, as built by handleSubDevicePacket.
     */
    private static List groupedDevices = new ArrayList();
    private ListListener listener;
    private Context context;
    /**
     * Flat list of main devices, kept in step with deviceStore and with slot 0 of each groups
     * entry.
     */
    private List devices = new ArrayList();
    /**
     * One ArrayList per main device with the device in slot 0; every lookup on it matches on the
     * BSSID of slot 0.
     */
    private List groups = new ArrayList();
    private BriteTecAddress currentDevice = null;
    private List currentGroup = null;
    private DeviceList deviceStore;
    private DeviceController storedDevices;
    private PeriodicDataPoller timer;
    /**
     * Slot 0 of a sub device packet that arrived with an empty name; handleDeviceInfo takes its
     * readings and then clears it.
     */
    private BriteTecAddress unnamedDevice = null;
    /**
     * quickPoll marks polling started by startQuickPolling; while it is set, startPolling does
     * nothing.
     */
    private boolean polling = false, quickPoll = false;
    /**
     * Bit 0 tracks the location permission and bit 1 the GPS setting; the value 3 starts both as
     * granted. pollCount is only read and written through its accessors.
     */
    private int permissionMask = 3, pollCount = 0;
    /**
     * Once updateVersion has stored a version, this stops mergeGroups from overwriting it and
     * makes updateDeviceStates copy the stored version onto freshly answered entries.
     */
    private boolean versionLoaded = false;
    private CommandCallback commandListener;
    private BriteTecAddress pendingDevice;
    private DeviceEventListener eventListener;

    /**
     * Callback of storedDevices.refreshDevices, wired up in init: the loaded list goes to
     * deviceStore first and then into devices and groups as offline entries.
     */
    private void onDevicesLoaded(List devices) {
        deviceStore.setDevices(devices);
        addDevices(devices);
    }

    /**
     * Runs on BackgroundExecutor (see checkForUpdates). Compares the version string fetched from
     * CityLocator with the versionName of the installed package and notifies only when both are
     * known and the fetched one is higher; if the package lookup fails, curVersion stays null and
     * nothing is reported.
     */
    private void checkAppVersion(){
        String strVersion = CityLocator.getInstance().fetchAppVersion();
        String curVersion = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),0);
            curVersion = pi.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (curVersion != null && strVersion != null) {
            // Compared part by part as numbers, so "1.10" is newer than "1.9".
            if (compareVersions(strVersion, curVersion)>0) {
                if (listener != null) listener.onNewVersionAvailable();
            }
        }
    }
    /**
     * Returns a negative, zero or positive value, as Comparable does. Missing parts count as 0, so
     * "1.2" equals "1.2.0"; for "2.0" against "1.9" the first part decides, 2 over 1. A part that
     * is not an integer makes Integer.parseInt throw NumberFormatException, which this method does
     * not catch.
     */
    private static int compareVersions(String version, String other) {
        String[] parts = version.split("\\."), otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i].trim()) : 0;
            if (part != otherPart) return Integer.compare(part, otherPart);
        }
        return 0;
    }

    /**
     * Play Core result handler registered in checkForUpdates. It can call onNewVersionAvailable in
     * addition to checkAppVersion, so the listener may hear of the same new version twice.
     */
    private void onAppUpdateInfo(AppUpdateInfo info) {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            // 如果现在可以进行即时更新，通知用户以继续
            if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                if (listener != null) listener.onNewVersionAvailable();
            }
        }
    }

    /**
     * Finds the last entry of devices with the same BSSID, copies the address, product name and
     * name of the given device into it, and hands the given device, not the merged entry, to
     * deviceStore. Only the first match from the end changes; with no match nothing happens.
     */
    private void replaceDevice(BriteTecAddress device){
        if (devices.size()>0) {
            for (int i = devices.size()-1; i>=0; i--) {
                BriteTecAddress add = (BriteTecAddress) devices.get(i);
                if (add.getmBSSID().equals(device.getmBSSID())) {
                    add.setmInetAddress(device.getmInetAddress());
                    add.setProduceName(device.getProduceName());
                    add.setName(device.getName());
                    devices.set(i,add);
                    deviceStore.addOrUpdate(device);
                    break;
                }
            }
        }
    }

    /**
     * Copies the sub device data of groupedLists into the matching entries of groups, matched by the BSSID
     * of slot 0. Groups with no match are left as they are.
     */
    private void mergeGroups(List groupedLists) {
        // merge the sub device info into the groups
        int count = groups.size();
        if (count > 0) {
            for (int i = count - 1; i >= 0; i--) {
                ArrayList groupedDevice = (ArrayList) groups.get(i);
                BriteTecAddress device = (BriteTecAddress) groupedDevice.get(0);
                // groupedLists holds the very inner lists of groupedDevices, not copies, so every
                // write below also lands in groupedDevices.
                for (int n = groupedLists.size()-1; n >= 0; n--) {
                    ArrayList subDevices = (ArrayList) groupedLists.get(n);
                    BriteTecAddress subDevice = (BriteTecAddress) subDevices.get(0);
                    if (subDevice.getmBSSID().equals(device.getmBSSID())) {
                        // A reading outside the range of its unit is not copied; the stored
                        // temperature stays unless it is also out of range for the stored unit,
                        // and then it becomes 1000. Example: sub device unit 1 with 150 against a
                        // stored 25 in unit 1 keeps 25, while a stored 300 in unit 1 becomes 1000.
                        int temp = subDevice.getTemp();

                        if (subDevice.getTempUnit() == 1) {
                            // Centigrade unit
                            if ((temp > 100) || (temp < -100))  {
                                if (device.getTempUnit() == 1) {
                                    // Centigrade unit doesn't receive valid temperature
                                    if ((device.getTemp() > 100) || (device.getTemp() < -100)) {
                                        device.setTemp(1000);
                                    }
                                } else {
                                    // Fahrenheit unit doesn't receive valid temperature
                                    if ((device.getTemp() > 212) || (device.getTemp() < -212)) {
                                        device.setTemp(1000);
                                    }
                                }
                            } else {
                                device.setTemp(temp);
                            }
                        } else {
                            // Fahrenheit unit
                            if ((temp > 212) || (temp < -212))  {
                                if (device.getTempUnit() == 1) {
                                    // Centigrade unit doesn't receive valid temperature
                                    if ((device.getTemp() > 100) || (device.getTemp() < -100)) {
                                        device.setTemp(1000);
                                    }
                                } else {
                                    // Fahrenheit unit doesn't receive valid temperature
                                    if ((device.getTemp() > 212) || (device.getTemp() < -212)) {
                                        device.setTemp(1000);
                                    }
                                }
                            } else {
                                device.setTemp(temp);
                            }
                        }

                        // An empty humidity from the sub device keeps the stored one.
                        String humidity = subDevice.getHumidity();
                        if (!TextUtils.isEmpty(humidity)) {
                            device.setHumidity(humidity);
                        }
                        // The unit is copied only after the range checks above, which tested the
                        // stored temperature against the old stored unit.
                        device.setTempUnit(subDevice.getTempUnit());
                        if (!versionLoaded) {
                            device.setVersion(subDevice.getVersion());
                            device.setStr_version(subDevice.getStr_version());
                        }
                        device.setName(subDevice.getName());
                        device.setSubDeviceID(subDevice.getSubDeviceID());
                        device.setSubID(subDevice.getSubID());
                        device.setAddSubDeviceState(subDevice.getAddSubDeviceState());
                        device.setLowpower(subDevice.getLowpower());
                        device.setMaxCh(subDevice.getMaxCh());

                        // A lower state from the sub device data wins and marks the device online.
                        // Example: stored 3 and sub device 1 give 1 and ONLINE. If the lower state
                        // is 0, slot 0 and every sub device entry are reset to offline values.
                        if (subDevice.getState() < device.getState()) {
                            device.setState(subDevice.getState());
                            device.setStatus(BriteTecAddress.ONLINE);
                            if (device.getState() == 0) {
                                device.setTemp(1000);
                                device.setHumidity(null);
                                device.setStatus(BriteTecAddress.OFFLINE);
                                if (subDevices.size() > 1) {
                                    for (int m = 1; m < subDevices.size(); m++) {
                                        BriteTecAddress subAdd = (BriteTecAddress) subDevices.get(m);
                                        subAdd.setTemp(1000);
                                        subAdd.setHumidity(null);
                                        subAdd.setState(0);
                                        subAdd.setProduceName(device.getProduceName());
                                        subAdd.setStatus(BriteTecAddress.OFFLINE);
                                        subDevices.set(m, subAdd);
                                    }
                                }
                            }
                        } else if (device.getState() == 0){
                            device.setState(subDevice.getState());
                            device.setStatus(BriteTecAddress.ONLINE);
                            if ((device.getState() == 4) || (device.getState() == 0)) {
                                device.setState(0);
                                device.setTemp(1000);
                                device.setHumidity(null);
                                device.setStatus(BriteTecAddress.OFFLINE);
                                if (subDevices.size() > 1) {
                                    for (int m = 1; m < subDevices.size(); m++) {
                                        BriteTecAddress subAdd = (BriteTecAddress) subDevices.get(m);
                                        subAdd.setTemp(1000);
                                        subAdd.setHumidity(null);
                                        subAdd.setState(0);
                                        subAdd.setProduceName(device.getProduceName());
                                        subAdd.setStatus(BriteTecAddress.OFFLINE);
                                        subDevices.set(m, subAdd);
                                    }
                                }
                            }
                        }

                        // Slot 0 of the grouped list is replaced by the groups entry, and that
                        // list then becomes the groups entry, so from here both lists hold the
                        // same list object.
                        subDevices.set(0,device);
                        groups.set(i,subDevices);
                        // Only the first matching grouped list, counting from the end, is merged
                        // into each group.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every loaded device starts offline with no reading until a poll answers, and each gets its
     * own one-entry group. A null or empty list adds nothing.
     */
    private void addDevices(List devices){
        // add devices into an devicesList
        if (devices != null){
            if (devices.size()>0) {
                for (BriteTecAddress device: (List<BriteTecAddress>)devices) {
                    device.setTemp(1000);
                    device.setState(0);
                    device.setHumidity(null);
                    device.setStatus(BriteTecAddress.OFFLINE);
                    this.devices.add(device);

                    ArrayList group = new ArrayList();
                    group.add(device);
                    this.groups.add(group);
                }
            }
        }
    }

    /**
     * Unlike renameDevice, this works on groupedDevices. Every group with the BSSID is visited; in
     * each, only the first entry with the same subID is renamed.
     */
    private void updateNameInGroups(BriteTecAddress device){
        if (groupedDevices.size()>0) {
            for (int i=0; i<groupedDevices.size(); i++) {
                ArrayList groupedDevice = (ArrayList) groupedDevices.get(i);
                if (((BriteTecAddress)groupedDevice.get(0)).getmBSSID().equals(device.getmBSSID())) {
                    for (int n=0; n<groupedDevice.size(); n++) {
                        if (((BriteTecAddress)groupedDevice.get(n)).getSubID() == device.getSubID()) {
                            ((BriteTecAddress)groupedDevice.get(n)).setName(device.getName());
                            groupedDevices.set(i,groupedDevice);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the group whose slot 0 has the device's BSSID the current group and rebinds
     * currentDevice to that group's own entry: slot 0 for a subID below 0, else the entry with the
     * same subID. The rebinding matters because updateDeviceStates puts a new object into slot 0.
     * If no entry has that subID, currentDevice keeps its old object.
     */
    private void selectGroup(List grouplist, BriteTecAddress device) {
        // select the group according to the sub device'info
        if (grouplist.size()>0) {
            if (device != null) {
                // Iterates over an array snapshot, so changes to the list made by the callbacks
                // below do not disturb the loop.
                Object[] objs = grouplist.toArray();
                int j = 0;
                for (int i = objs.length-1; i>=0; i--) {
                    ArrayList gdl = (ArrayList) objs[i];
                    BriteTecAddress add = (BriteTecAddress) gdl.get(0);

                    if (add.getmBSSID().equals(device.getmBSSID())) {
                        currentGroup = gdl;
                        if (device.getSubID() < 0) {
                            currentDevice = (BriteTecAddress) gdl.get(0);
                        } else {
                            if (gdl.size() > 0) {
                                for (j = gdl.size() - 1; j >= 0; j--) {
                                    add = (BriteTecAddress) gdl.get(j);
                                    if (add.getSubID() == device.getSubID()) {
                                        currentDevice = (BriteTecAddress) gdl.get(j);
                                        break;
                                    }
                                }
                            }
                        }
                        // Reports 0 for state 0 and 1 for any other state. Both callers pass
                        // currentDevice after checking that it is non-null.
                        if (commandListener != null) {
                            if (currentDevice.getState() == 0) {
                                commandListener.onStateChanged(0);
                            } else {
                                commandListener.onStateChanged(1);
                            }
                        }
                        // The matched group goes to the device list listener of CallbackHub, and
                        // the search stops at this first match.
                        if (CallbackHub.getInstance().getDeviceListListener() != null) CallbackHub.getInstance().getDeviceListListener().onDevicesChanged(currentGroup);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Renames the matching entry in groups, then in groupedDevices. Every group whose slot 0 has
     * the BSSID is visited; within one group, only the first entry with the same subID is renamed.
     */
    private void renameDevice(BriteTecAddress device){
        for (int i=0;i<groups.size();i++) {
            ArrayList group = (ArrayList) groups.get(i);
            if (((BriteTecAddress)group.get(0)).getmBSSID().equals(device.getmBSSID())) {
                for (int j=0;j<group.size();j++) {
                    if (((BriteTecAddress)group.get(j)).getSubID() == device.getSubID()) {
                        ((BriteTecAddress)group.get(j)).setName(device.getName());
                        groups.set(i,group);
                        break;
                    }
                }
            }
        }
        // update the groups in groupedDevices
        updateNameInGroups(device);
    }

    /**
     * Packets shorter than 2 bytes, and types other than 15, 18, 16, 22 and 21, are ignored.
     */
    private void dispatchPacket(BriteTecAddress address, byte[] packet) {
        if (packet.length < 2) return;
        // the second byte holds the packet type
        switch (packet[1]) {
            case 15:
                handleDeviceInfo(address, packet);
                break;
            case 18:
                handleSubDevicePacket(address, packet);
                break;
            case 16:
                handleFullStatus(packet);
                break;
            case 22:
                handleShortStatus(packet);
                break;
            case 21:
                if (eventListener != null) eventListener.onChallengeReply(address, packet);
                break;
        }
    }

    /**
     * No length check is made here: a packet shorter than 10 bytes throws
     * ArrayIndexOutOfBoundsException before any state changes, and the catch at the end prints it.
     */
    private void handleDeviceInfo(BriteTecAddress address, byte[] packet){
        try {
            String bssid = address.getmBSSID();
            // Byte 6 is BCD, so 0x12 gives 12.
            int version = DevicePacketParser.bcdToDecimal(packet[6]);

            // Bytes 7 to 9 are read unsigned with & 0xFF, so values above 127 do not turn
            // negative.
            String versionText = SleepFormatter.formatVersion(version, packet[7] & 0xFF, packet[8] & 0xFF, packet[9] & 0xFF);

            BriteTecAddress src = null;
            // getInstance() is the shared instance, so this tests its current device. With none, a
            // full entry is built, taking its readings from unnamedDevice when an earlier sub
            // device packet came without a name, else from the packet source.
            if (getInstance().getCurrentDevice() == null) {
                if (unnamedDevice != null) {
                    src = new BriteTecAddress(
                            address.getProduceName(),
                            address.getName(),
                            bssid,
                            address.getmInetAddress(),
                            unnamedDevice.getTemp(),
                            unnamedDevice.getTempUnit(),
                            1,
                            unnamedDevice.getArea(),
                            version,
                            versionText,
                            unnamedDevice.getHumidity(),
                            -1, -1, 0, 0,
                            unnamedDevice.getMaxCh());
                } else
                    src = new BriteTecAddress(
                            address.getProduceName(),
                            address.getName(),
                            bssid,
                            address.getmInetAddress(),
                            address.getTemp(),
                            address.getTempUnit(),
                            1,
                            address.getArea(),
                            version,
                            versionText,
                            null, -1, -1, 0, 0,
                            10);
            } else {
                // With a current device already set, the entry is filled field by field with state
                // 1, and its readings again prefer unnamedDevice.
                src = new BriteTecAddress();
                src.setState(1);
                src.setName(address.getName());
                src.setProduceName(address.getProduceName());
                src.setArea(address.getArea());
                src.setmBSSID(bssid);
                src.setmInetAddress(address.getmInetAddress());
                src.setVersion(version);
                src.setStr_version(versionText);
                if (unnamedDevice != null) {
                    src.setTemp(unnamedDevice.getTemp());
                    src.setTempUnit(unnamedDevice.getTempUnit());
                    src.setHumidity(unnamedDevice.getHumidity());
                } else {
                    src.setTemp(address.getTemp());
                    src.setTempUnit(address.getTempUnit());
                    src.setHumidity(address.getHumidity());
                }
            }

            src.setStatus(BriteTecAddress.ONLINE);
            currentDevice = src;
            // currentDevice is set first, so after addDevice it is the very object in slot 0. If a
            // group with this BSSID exists, addDevice overwrites the temperature, humidity and
            // area just set with the stored ones, so the unnamedDevice readings only last for a
            // device not listed yet.
            addDevice(src);
            // The pending nameless data is used once; quick polling also ends here, with its timer,
            // so that startPolling can start normal polling.
            unnamedDevice = null;
            if (quickPoll) stopPollingTimer();
            quickPoll = false;
            if (eventListener != null) eventListener.onDeviceUpdated(currentDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the answers of one poll round through onTempReceived. It locks on the class
     * object, so two rounds do not run at once; no other method here takes that lock.
     */
    private void updateDeviceStates(List answered) {
        synchronized (DeviceListManager.class) {
            // update the states of the groups
            List devices = new ArrayList();
            for (BriteTecAddress device: (List<BriteTecAddress>)answered) {
                devices.add(device);
            }

            int count = groups.size();
            if (count > 0) {
                if (devices.size()>0) {
                    for (int i = count - 1; i >= 0; i--) {
                        ArrayList subDevices = (ArrayList) groups.get(i);
                        BriteTecAddress device = (BriteTecAddress) subDevices.get(0);
                        boolean isLost = true;
                        for (int n = 0; n < devices.size(); n++) {
                            BriteTecAddress dev = (BriteTecAddress) devices.get(n);
                            // An answer puts the answered object into slot 0, carrying over name,
                            // area, channel count and sub device add state, and sets state 1. If
                            // its host address changed, replaceDevice updates devices and
                            // deviceStore too.
                            if (device.getmBSSID().equals(dev.getmBSSID())) {
                                dev = (BriteTecAddress) devices.get(n);
                                dev.setName(device.getName());
                                dev.setState(1);
                                dev.setArea(device.getArea());
                                dev.setStatus(BriteTecAddress.ONLINE);
                                dev.setMaxCh(device.getMaxCh());
                                if (versionLoaded ) {
                                    // keep the stored version once it has been updated
                                    dev.setVersion(device.getVersion());
                                }
                                dev.setAddSubDeviceState(device.getAddSubDeviceState());
                                subDevices.set(0,dev);
                                groups.set(i,subDevices);
                                isLost = false;
                                if (!device.getmInetAddress().getHostAddress().equals(dev.getmInetAddress().getHostAddress())) {
                                    replaceDevice(dev);
                                }
                                break;
                            }
                        }
                        // An online device with no answer counts up one state per round. Example:
                        // answered gives 1, misses give 2, 3 and 4, and the fourth miss in a row
                        // resets the whole group to offline. Devices already offline are skipped.
                        if (isLost){
                            if (device.getStatus().equals(BriteTecAddress.ONLINE)) {  // only processed online devices
                                if (device.getState() < 4) {
                                    device.setState(device.getState()+1);
                                    subDevices.set(0,device);
                                    groups.set(i,subDevices);
                                } else {
                                    device.setState(0);
                                    device.setTemp(1000);
                                    device.setHumidity(null);
                                    device.setStatus(BriteTecAddress.OFFLINE);
                                    subDevices.set(0,device);
                                    if (subDevices.size()>1) {
                                        for (int m = 1;m < subDevices.size();m++) {
                                            BriteTecAddress add = (BriteTecAddress) subDevices.get(m);
                                            add.setState(0);
                                            add.setTemp(1000);
                                            add.setHumidity(null);
                                            add.setStatus(BriteTecAddress.OFFLINE);
                                            subDevices.set(m,add);
                                        }
                                    }
                                    groups.set(i,subDevices);
                                }
                            }
                        }
                    }
                } else {
                    // With no answers at all, only groups whose slot 0 has a subID below 0 count
                    // up, and at the limit every entry, slot 0 included, is reset.
                    for (int i = count - 1; i >= 0; i--) {
                        BriteTecAddress device = (BriteTecAddress) ((ArrayList)groups.get(i)).get(0);
                        if (device.getSubID() < 0) {
                            if (device.getStatus().equals(BriteTecAddress.ONLINE)) {  // only processed online devices
                                if (device.getState() < 4) {
                                    device.setState(device.getState()+1);
                                    ((ArrayList)groups.get(i)).set(0,device);
                                } else {
                                    ArrayList subDevices = (ArrayList) groups.get(i);
                                    for (int j = subDevices.size()-1; j >=0; j--) {
                                        BriteTecAddress dev = (BriteTecAddress)subDevices.get(j);
                                        dev.setTemp(1000);
                                        dev.setHumidity(null);
                                        dev.setState(0);
                                        dev.setStatus(BriteTecAddress.OFFLINE);
                                        subDevices.set(j,dev);
                                    }
                                    groups.set(i,subDevices);
                                }
                            }
                        }
                    }
                }

                // merge grouped devices to the device pool
                if ((groupedDevices != null) && (groupedDevices.size()>0)) {
                    // Only the outer list is copied; the inner lists stay shared with
                    // groupedDevices.
                    List merge_device = new ArrayList();
                    for (ArrayList dev: (List<ArrayList>)groupedDevices) {
                        merge_device.add(dev);
                    }
                    mergeGroups(merge_device);
                }

                // select the active device
                if (currentDevice != null) selectGroup(groups, currentDevice);

                // Listeners hear nothing when groups is empty, since all of the above sits inside
                // that check.
                if (listener != null) listener.onListChanged();
            }
        }
    }

    /**
     * Types below 15 return at once; 15 and 21 go to eventListener, 18 advances the offline
     * counter of the grouped list, and any other type is ignored.
     */
    private void handleMissedReply(BriteTecAddress address, byte type) {
        if (type < 15) return;

        switch (type) {
            case 15:
                if (eventListener != null) eventListener.onNameReplyMissed(address);
                break;
            case 21:
                if (eventListener != null) eventListener.onChallengeReplyMissed(address);
                break;
            case 18:
                advanceOfflineState(address);
                break;
        }
    }

    /**
     * Works on groupedDevices, not groups. A state from 1 to 3 goes up by one; 0, or 4 and above,
     * resets slot 0 to offline and also clears its add sub device state. Example: 3 becomes 4, and
     * the next miss resets it. Only the first group with the BSSID is touched.
     */
    private void advanceOfflineState(BriteTecAddress address) {
        if ((groupedDevices == null) || (groupedDevices.size() <=0)) return;
        for (int i = 0; i<groupedDevices.size(); i++) {
            ArrayList group = (ArrayList) groupedDevices.get(i);
            BriteTecAddress dev = (BriteTecAddress) group.get(0);
            if (dev.getmBSSID().equals(address.getmBSSID())) {
                if ((dev.getState()<4) && (dev.getState()>0)) {
                    dev.setState(dev.getState() + 1);
                } else {
                    dev.setState(0);
                    dev.setTemp(1000);
                    dev.setHumidity(null);
                    dev.setAddSubDeviceState(0);
                    dev.setStatus(BriteTecAddress.OFFLINE);
                }
                group.set(0, dev);
                break;
            }
        }
    }

    /**
     * Reads bytes 2 and 3 as a big-endian length, byte 8 as a BCD version with bytes 9 to 11, byte
     * 12 as the humidity text and sub device data from byte 13. Packets under 12 bytes are
     * dropped.
     */
    private void handleSubDevicePacket(BriteTecAddress address, byte[] packet){
        if (packet.length < 12) return;
        int version = DevicePacketParser.bcdToDecimal(packet[8]);

        String versionText = SleepFormatter.formatVersion(version, packet[9] & 0xFF, packet[10] & 0xFF, packet[11] & 0xFF);

        ArrayList<BriteTecAddress> list = null;
        // Example: bytes 0x00 and 0x0A give 10.
        int total = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);

        if (total > 6) {
            // The copy below ends at byte 13 + total - 7, so total + 6 bytes are needed. Example:
            // total 10 copies 3 bytes, 13 to 15, and needs a packet of at least 16 bytes.
            if ((packet.length < 13) || ((total > 7) && (packet.length < total + 6))) return;
            int humidity = packet[12] & 0xFF;

            // The humidity is clamped to 1..99, so 0 becomes 1 and 150 becomes 99.
            if (humidity > 99) humidity = 99;
            else if (humidity < 1) humidity = 1;

            String humidityText = String.valueOf(humidity);

            if (total > 7) {
                // sub device data follows the header
                byte[] mData = new byte[total-7];
                System.arraycopy(packet,13,mData,0,total-7);

                // Bytes 6 and 7 go to the parser unsigned; list.get(0) of its result is the entry
                // matched by BSSID below.
                list = DevicePacketParser.parseDeviceList(address,packet[6] & 0xFF,packet[7] & 0xFF,version,versionText,humidityText,mData);

                // A nameless first entry is kept as unnamedDevice for handleDeviceInfo, and the
                // whole list is dropped.
                if (TextUtils.isEmpty(list.get(0).getName())) {
                    unnamedDevice = list.get(0);
                    return;
                }
            } else {
                list = new ArrayList<BriteTecAddress>();
                // Bytes 6 and 7 fill the constructor positions where handleDeviceInfo passes a
                // temperature and its unit.
                BriteTecAddress add = new BriteTecAddress(address.getProduceName(), address.getName(), address.getmBSSID(), address.getmInetAddress(), packet[6] & 0xFF, packet[7] & 0xFF, 1, address.getArea(), version, versionText, humidityText, -1, -1, 0, 0, address.getMaxCh());
                list.add(add);

                if (TextUtils.isEmpty(add.getName())) {
                    unnamedDevice = list.get(0);
                    return;
                }
                // Only this single-entry branch saves the device, and only once it has a name.
                storedDevices.saveDevice(add, false);
            }
        }

        // With total of 6 or less there is no device list.
        if (list == null) return;
        // The new list replaces the whole grouped list for the BSSID, or is added when none
        // exists; if the current device has that BSSID, the list also becomes currentGroup.
        if (groupedDevices.size() > 0) {
            // check if the group has been existed
            boolean isFound = false;
            for (int i = groupedDevices.size()-1; i >= 0; i--) {
                ArrayList gp = (ArrayList) groupedDevices.get(i);
                if (((BriteTecAddress)gp.get(0)).getmBSSID().equals(address.getmBSSID())) {
                    if ((currentDevice != null) && (currentDevice.getmBSSID().equals(list.get(0).getmBSSID()))) {
                        // set up current device list
                        currentGroup = list;
                    }

                    groupedDevices.set(i, list);
                    isFound =true;
                    break;
                }
            }
            if (!isFound) groupedDevices.add(list);
        } else {
            if (list != null){
                if (list.size()>0) {
                    if ((currentDevice != null) && (currentDevice.getmBSSID().equals(list.get(0).getmBSSID()))) {
                        // set up current device list
                        currentGroup = list;
                    }

                    groupedDevices.add(list);
                }
            }
        }
    }

    /**
     * Needs a current device and at least 38 bytes; DeviceSync parses the packet into
     * currentDevice and code 36 is reported.
     */
    private void handleFullStatus(byte[] packet) {
        if (currentDevice == null) return;
        if (packet.length >= 38) {
            DeviceSync.getInstance().parseFullStatus(currentDevice,packet);
            if (commandListener != null) commandListener.onCommandSent(36);
        }
    }

    /**
     * Same pattern as handleFullStatus, with a 12-byte minimum and code 41.
     */
    private void handleShortStatus(byte[] packet) {
        if (currentDevice == null) return;
        if (packet.length >= 12) {
            DeviceSync.getInstance().parseShortStatus(currentDevice,packet);
            if (commandListener != null) commandListener.onCommandSent(41);
        }
    }

    /**
     * With removeMain set, the group is dropped only when the address has a subID below 0.
     * Otherwise the sub device with a matching subID in the group of the address's BSSID is
     * removed; slot 0 is never removed.
     */
    private void removeSubDevice(BriteTecAddress address, boolean removeMain){
        boolean isFound = false;
        if (groupedDevices.size() > 0) {
            if (removeMain) {
                for (int i=0; i<groupedDevices.size();i++) {
                    ArrayList sdl = (ArrayList) groupedDevices.get(i);
                    BriteTecAddress source = (BriteTecAddress) sdl.get(0);

                    if (source.getmBSSID().equals(address.getmBSSID())) {
                        if (address.getSubID() < 0) groupedDevices.remove(i);
                        break;
                    }
                }
            } else {
                //find the sub device
                for (int i=groupedDevices.size()-1; i>=0; i--) {
                    ArrayList sdl = (ArrayList) groupedDevices.get(i);
                    if (!((BriteTecAddress) sdl.get(0)).getmBSSID().equals(address.getmBSSID())) continue;
                    for (int n=sdl.size()-1;n>0;n--) {
                        BriteTecAddress source = (BriteTecAddress) sdl.get(n);
                        if (source.getSubID() == address.getSubID()){
                            sdl.remove(n);
                            groupedDevices.set(i,sdl);
                            isFound =true;
                            break;
                        }
                    }
                    if (isFound) break;
                }
            }
        }
    }

    /**
     * A subID of 0 or more removes that one entry from groupedDevices and from groups; a negative
     * subID drops the whole group from both. The loop stops at the first group, counting from the
     * end, where a removal happened.
     */
    private void removeFromGroups(BriteTecAddress address) {

        int subID = address.getSubID();
        boolean isFound = false;
        for (int i = groups.size()-1; i>=0; i--) {
            ArrayList dl = (ArrayList) groups.get(i);
            BriteTecAddress source = (BriteTecAddress) dl.get(0);

            if (source.getmBSSID().equals(address.getmBSSID())) {
                if (subID >= 0) {
                    // When this groups entry is the same list object as the grouped one, as
                    // mergeGroups leaves it, this call already removes the entry, so the loop
                    // below searches a list that may no longer hold it.
                    removeSubDevice(address, false);
                    //find the sub device
                    for (int n=0;n<dl.size();n++) {
                        source = (BriteTecAddress) dl.get(n);
                        if (source.getSubID() == subID){
                            dl.remove(n);
                            groups.set(i,dl);
                            isFound = true;
                            break;
                        }
                    }
                } else {
                    groups.remove(i);
                    removeSubDevice(address, true);
                    isFound = true;
                }
            }

            if (isFound) break;
        }
    }

    // number of sub devices in the group of the given device
    public int getSubDeviceCount(BriteTecAddress address) {
        int result = 0;
        if (groupedDevices.size()>0) {
            // Reads a copy of the outer list. The count is the group size less slot 0, so a group
            // of 3 gives 2, and an unknown BSSID gives 0.
            List copy = new ArrayList();
            copy.addAll(groupedDevices);
            if (copy.size()>0) {
                for (int i=copy.size()-1;i >= 0; i--) {
                    List group = (List) copy.get(i);
                    BriteTecAddress add = (BriteTecAddress) group.get(0);
                    if (add.getmBSSID().equals(address.getmBSSID())) {
                        result = group.size()-1;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Must run before the polling, store and saving methods, which use the objects made here. The
     * load callback is set before refreshDevices, so the saved devices reach onDevicesLoaded.
     */
    public void init(Context context) {
        this.context = context;
        FirmwareManager.getInstance().init(context);
        DatabaseManager.getInstance().init(context);
        this.timer = new PeriodicDataPoller();
        this.deviceStore = new DeviceList();
        this.storedDevices = new DeviceController();
        storedDevices.setCallback(dl -> onDevicesLoaded((List) dl));
        storedDevices.refreshDevices();
    }

    /**
     * Starts two separate checks, the server version on BackgroundExecutor and the Play Core
     * update info through a success listener; either may notify the listener.
     */
    public void checkForUpdates() {
        BackgroundExecutor.execute(() -> checkAppVersion());
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> onAppUpdateInfo(appUpdateInfo));
    }

    /**
     * Bit i of permissionMask belongs to the i-th value of PermissionType; the first value whose
     * bit is clear is returned, or null when none is. Only bits 0 and 1 are ever set, so any value
     * at position 2 or later counts as not granted.
     */
    public PermissionType getFirstUngrantedPermission() {
        PermissionType[] permissions = PermissionType.values();
        for (int i = 0; i < permissions.length; i++) {
            PermissionType type = permissions[i];
            if (((permissionMask >> i) & 1) == 0)
                return type;
        }
        return null;
    }

    /**
     * A subID of 0 or more removes only that sub device from the groups. A main device is removed
     * from devices, deviceStore, both group lists and storage, and when it was the last one the
     * firmware manager and polling stop. The listener is told in every case, even when nothing
     * matched.
     */
    public void removeDevice(BriteTecAddress device) {
        if (device.getSubID() > -1) {
            removeFromGroups(device);
        } else {
            if (devices.size()>0) {
                for (int i = 0; i<devices.size();i++) {
                    BriteTecAddress address = (BriteTecAddress) this.devices.get(i);
                    if (address.getmBSSID().equals(device.getmBSSID())) {
                        devices.remove(i);
                        deviceStore.removeDevice(device.getmBSSID());
                        removeFromGroups(device);
                        storedDevices.forgetDevice(device);
                        if (devices.size() == 0) {
                            FirmwareManager.getInstance().stop();
                            stopPolling();
                        }

                        break;
                    }
                }
            }
        }

        if (listener != null) listener.onListChanged();
    }

    /**
     * A subID of -1 or lower renames the main device in devices, groups and groupedDevices and
     * saves it, then reports code 35 even when no device matched; a sub device is renamed in
     * memory only, and code 26 is reported.
     */
    public void onDeviceRenamed(BriteTecAddress address){
        if (address.getSubID() <= -1) {
            for (int i = 0;i<devices.size(); i++) {
                BriteTecAddress dev = (BriteTecAddress) devices.get(i);
                if (dev.getmBSSID().equals(address.getmBSSID())) {
                    dev.setName(address.getName());
                    renameDevice(address);
                    storedDevices.saveDevice(address,true);
                    break;
                }
            }

            // send callback to command listener
            if (commandListener != null) commandListener.onCommandSent(35);
        } else {
            renameDevice(address);
            // send callback to command listener
            if (commandListener != null) commandListener.onCommandSent(26);
        }

    }

    /**
     * Starts only when not already polling or quick polling, with a non-empty list and after init.
     * The poller is configured with 3000, where quick polling uses 1000, and asked for temperature
     * data; then deviceStore resumes polling the devices.
     */
    public void startPolling() {
        if ((timer != null) && (devices.size()>0) && (!polling) && (!quickPoll)) {
            polling = true;
            timer.configure(this,3000);
            timer.setDataType(RequestDataType.TYPE_TEMP);
            pollDevices(devices);
        }
    }

    /**
     * Sets polling along with quickPoll, so neither start method runs again until handleDeviceInfo
     * ends quick polling. timer is used without a null check, so init must have run.
     */
    public void startQuickPolling() {
        if (!polling) {
            quickPoll = true;
            polling = true;
            timer.configure(this,1000);
            timer.setDataType(RequestDataType.TYPE_NEW_DEVICE);
        }
    }

    /**
     * Granting sets the bit; refusing keeps only the other bit, so from 3 a refused location gives
     * 3 & 2 = 2 and a refused GPS gives 3 & 1 = 1. Bits 0 and 1 must match the positions of these
     * two values in values() for the search below to report them.
     */
    public PermissionType setPermissionGranted(PermissionType permission, boolean granted) {
        switch (permission) {
            case TYPE_PERMISSION_LOCATION: {
                //is the location service available?
                permissionMask = granted ? (permissionMask | 1) : (permissionMask & 2);
                break;
            }
            case TYPE_STATUS_GPS: {
                //is the GPS enabled?
                permissionMask = granted ? (permissionMask |2) : (permissionMask & 1);
                break;
            }
            default:
                break;
        }
        PermissionType[] permissions = PermissionType.values();
        for (int i = 0; i<permissions.length; i++) {
            PermissionType type = permissions[i];
            if (((permissionMask >> i) & 1) == 0)
                return type;
        }
        return null;
    }

    /**
     * Package-private; startPolling calls it with the current device list.
     */
    void pollDevices(List devices){
        deviceStore.setDevices(devices);
        deviceStore.resumePolling();
    }

    @Override
    public void onNewDeviceReceived(List newDevices) {
        if (eventListener != null) eventListener.onNewDevicesFound(newDevices);
    }

    /**
     * Pauses deviceStore as well as stopping the poller; does nothing unless polling is set.
     */
    public void stopPolling() {
        if (polling) {
            polling = false;
            if (timer != null) timer.stop();
            if (deviceStore != null) deviceStore.pausePolling();
        }
    }

    /**
     * Stops only the poller and leaves deviceStore polling as it is; handleDeviceInfo uses it to
     * end quick polling.
     */
    public void stopPollingTimer() {
        if (polling) {
            polling = false;
            if (timer != null) timer.stop();
        }
    }

    /**
     * The in-memory area changes only when bssid is that of currentDevice, and deviceStore only
     * when that device is a main one (subID below 0); storedDevices saves the area in every case.
     * bssid must not be null.
     */
    public void updateArea(String bssid, String area) {
        if (currentDevice != null) {
            if (bssid.equals(currentDevice.getmBSSID())) {
                currentDevice.setArea(area);

                if (groups != null) {
                    if (groups.size() > 0)
                        for (int i = 0;i < groups.size(); i++) {
                            ArrayList groupList = (ArrayList) groups.get(i);
                            if (bssid.equals(((BriteTecAddress)groupList.get(0)).getmBSSID())) {
                                ((BriteTecAddress)groupList.get(0)).setArea(area);
                                groups.set(i,groupList);
                                break;
                            }
                        }
                }

                if (currentDevice.getSubID() < 0) deviceStore.setDeviceArea(bssid, area);
            }
        }
        storedDevices.saveArea(bssid,area);
    }

    /**
     * A known BSSID keeps its stored temperature, humidity and area, replaces slot 0 of its group
     * and updates devices through replaceDevice; the group's sub device entries stay. A new device
     * goes to the front of devices and groups. In both cases the device is saved as online and the
     * listener is told.
     */
    public void addDevice(BriteTecAddress add) {
        boolean isAdd = true;
        if (groups.size() > 0) {
            // if device exists then update its information
            for (int i =0;i < groups.size();i++) {
                ArrayList group = (ArrayList) groups.get(i);
                BriteTecAddress stored = (BriteTecAddress) group.get(0);
                if (stored.getmBSSID().equals(add.getmBSSID())) {
                    add.setTemp(stored.getTemp());
                    add.setHumidity(stored.getHumidity());
                    add.setArea(stored.getArea());

                    ((ArrayList)groups.get(i)).set(0, add);
                    replaceDevice(add);
                    isAdd =false;
                    break;
                }
            }
            if (isAdd) {
                // if device does not exist then add to the beginning
                devices.add(0,add);
                deviceStore.addOrUpdate(add);

                ArrayList group = new ArrayList();
                group.add(add);
                groups.add(0,group);
            }
        } else {
            devices.add(add);
            deviceStore.addOrUpdate(add);

            ArrayList group = new ArrayList();
            group.add(add);
            groups.add(group);
        }
        storedDevices.saveDevice(add, true);

        if (listener != null) listener.onListChanged();
    }

    /**
     * The device is saved first in every case; memory and deviceStore change only for a main
     * device (subID below 0) that is also the current one.
     */
    public void updateDeviceArea(BriteTecAddress device) {
        storedDevices.saveDevice(device,true);
        if (currentDevice != null) {
            if ((device.getSubID() < 0) && (device.getmBSSID().equals(currentDevice.getmBSSID()))) {
                currentDevice.setArea(device.getArea());

                if (groups != null) {
                    if (groups.size() > 0)
                        for (int i = 0;i < groups.size(); i++) {
                            ArrayList groupList = (ArrayList) groups.get(i);
                            if (device.getmBSSID().equals(((BriteTecAddress)groupList.get(0)).getmBSSID())) {
                                ((BriteTecAddress)groupList.get(0)).setArea(device.getArea());
                                groups.set(i,groupList);
                                break;
                            }
                        }
                }

                deviceStore.setDeviceArea(device.getmBSSID(), device.getArea());
            }
        }
    }

    /**
     * The version number comes from FirmwareManager for the stored entry, while the text comes
     * from the caller. Only the last group with this BSSID is updated. A null mac or empty groups
     * returns before the timer is touched.
     */
    public void updateVersion(String mac, String str_version) {
        if ((mac == null) || (groups == null)) return;
        if (groups.size() <=0) return;
        // The timer is stopped while the version is stored; setting its data type back to
        // temperature starts it again.
        timer.stop();
        for (int i = groups.size()-1; i>=0; i--) {
            ArrayList subDevices = (ArrayList) groups.get(i);
            BriteTecAddress dev = (BriteTecAddress) subDevices.get(0);
            if (mac.equals(dev.getmBSSID())){
                int version = FirmwareManager.getInstance().getVersion(dev);
                dev.setVersion(version);
                dev.setStr_version(str_version);
                subDevices.set(0, dev);
                groups.set(i, subDevices);
                if (currentDevice != null && mac.equals(currentDevice.getmBSSID())) {
                    currentDevice.setVersion(version);
                    currentDevice.setStr_version(str_version);
                }
                versionLoaded = true;
                // update the device info in the deviceStore
                deviceStore.updateDeviceInfo(dev);
                break;
            }
        }

        // Runs even when no group matched, so the timer is restarted either way.
        timer.setDataType(RequestDataType.TYPE_TEMP);
    }

    /**
     * Stops firmware work and polling, then resets every entry of every group to offline.
     * selectGroup and onListChanged sit inside the outer loop, so they run once per group.
     */
    public void markAllOffline() {
        FirmwareManager.getInstance().stop();
        stopPolling();
        if (groups.size() > 0)
            for (int j = groups.size() - 1; j>=0; j--) {
                ArrayList groupList = (ArrayList) groups.get(j);
                for (int i = 0; i < groupList.size(); i++) {
                    BriteTecAddress address = (BriteTecAddress) groupList.get(i);
                    address.setTemp(1000);
                    address.setHumidity(null);
                    address.setStatus(BriteTecAddress.OFFLINE);
                    address.setState(0);
                    groupList.set(i, address);
                }
                groups.set(j, groupList);

                if (currentDevice != null) selectGroup(groups, currentDevice);
                if (this.listener != null) this.listener.onListChanged();
            }
    }

    /**
     * Holder idiom: the instance is made when getSingleton is first called, and JVM class
     * initialisation makes that happen once even with several threads; being abstract, the holder
     * itself cannot be instantiated.
     */
    private static abstract class InstanceHolder{
        private static final DeviceListManager instance = new DeviceListManager();

        static DeviceListManager getSingleton() {
            return instance;
        }
    }

    public static DeviceListManager getInstance() {
        return InstanceHolder.getSingleton();
    }

    /**
     * Raised from packet handling: onDeviceUpdated after a type 15 info packet, onNewDevicesFound
     * from the poller, onNameReplyMissed and onChallengeReplyMissed for missed types 15 and 21,
     * and onChallengeReply with the raw type 21 packet.
     */
    public interface DeviceEventListener {
        void onDeviceUpdated(BriteTecAddress device);
        void onNewDevicesFound(List devices);
        void onChallengeReplyMissed(BriteTecAddress device);
        void onNameReplyMissed(BriteTecAddress device);
        void onChallengeReply(BriteTecAddress device, byte[] data);
    }

    /**
     * From this class, onStateChanged gets 0 or 1 from selectGroup, and onCommandSent gets 26, 35,
     * 36 or 41.
     */
    public interface CommandCallback {
        void onStateChanged(int state);
        void onCommandSent(int code);
    }

    /**
     * onListChanged follows list updates from polling, adding, removing and marking offline;
     * onNewVersionAvailable may come from either update check.
     */
    public interface ListListener {
        void onListChanged();
        void onNewVersionAvailable();
    }

    public int getPollCount() {
        return pollCount;
    }

    public Context getContext() {
        return context;
    }

    public CommandCallback getCommandListener() {
        return commandListener;
    }

    public boolean isVersionLoaded() {
        return versionLoaded;
    }

    public void sendCommand(CmdRequest request) {
        FirmwareManager.getInstance().sendCommand(request,this);
    }

    public void setPendingDevice(BriteTecAddress device) {
        this.pendingDevice = device;
    }

    /**
     * Unlike the direct assignment in handleDeviceInfo, this also starts DeviceSync for the
     * device.
     */
    public void setCurrentDevice(BriteTecAddress currentDevice) {
        this.currentDevice = currentDevice;
        DeviceSync.getInstance().startSync(currentDevice);
    }

    public void setCurrentGroup(List currentGroup) {
        this.currentGroup = currentGroup;
    }

    public void setVersionLoaded(boolean versionLoaded) {
        this.versionLoaded = versionLoaded;
    }

    public void setPollCount(int pollCount) {
        this.pollCount = pollCount;
    }

    public void setQuickPoll(boolean quickPoll) {
        this.quickPoll = quickPoll;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(ListListener listener) {
        this.listener = listener;
    }

    /**
     * Null data is dropped; all packet handling then runs on the calling thread.
     */
    @Override
    public void onDataReceived(BriteTecAddress source, byte[] data) {
        if (data == null) return;
        dispatchPacket(source, data);
    }

    public void setCommandListener(CommandCallback commandListener) {
        this.commandListener = commandListener;
    }

    @Override
    public void onReplyMissed(BriteTecAddress device, byte type) {
        handleMissedReply(device, type);
    }

    public void setEventListener(DeviceEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void onTempReceived(List answered) {
        updateDeviceStates(answered);
    }

    /**
     * Only saves the device; devices and groups are not touched.
     */
    public void updateDevice(BriteTecAddress device, boolean isOnline) {
        storedDevices.saveDevice(device, isOnline);
    }

    public BriteTecAddress getPendingDevice() {
        return pendingDevice;
    }

    public BriteTecAddress getCurrentDevice() {
        return currentDevice;
    }

    public List<BriteTecAddress> getCurrentGroup() {
        return currentGroup;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change this manager's
     * groups.
     */
    public List getGroups() {
        return groups;
    }
}
