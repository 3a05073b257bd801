/*
 * Turns status replies from a device into a UserEntity that holds nested alarm and sleep records,
 * and keeps it as the one current user. Fetches and saves go through a single shared UserSyncer.
 * parseFullStatus builds a fresh user from fixed byte offsets, stores it through setUser, then
 * decodes an area name and passes an updated device to DeviceListManager. parseShortStatus changes
 * only a few fields of the held user, plus the area. startSync and every save method replace the
 * syncer's one callback before they call it, and the save methods send whatever currentUser holds,
 * which may be null until a status or fetch sets it.
 */
package app.core;

import android.text.TextUtils;

import com.syveria.ledwifiweather.entity.AlarmEntity;
import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.entity.SleepEntity;
import com.syveria.ledwifiweather.entity.UserEntity;

import java.net.URLDecoder;

/**
 * Device status sync manager.
 * Parses full/short status commands and manages user profile sync.
 */
public class DeviceSync {

    /**
     * Created when the class loads, so getInstance normally returns this object.
     */
    private static DeviceSync instance = new DeviceSync();

    private UserSyncer syncer;
    private UserEntity currentUser;

    public static DeviceSync getInstance() {
        if (instance == null) {
            synchronized (DeviceSync.class) {
                if (instance == null) {
                    instance = new DeviceSync();
                }
            }
        }
        return instance;
    }

    /**
     * Parse full device status.
     * Extracts user settings, alarm, and sleep data from the status bytes.
     */
    public void parseFullStatus(BriteTecAddress device, byte[] data) {
        // 36 bytes cover offsets 0 to 35, which are read below. The area name also needs bytes 36
        // and 37, but those are read inside the try. A 36- or 37-byte reply therefore still
        // updates the user and skips only the area.
        if (data == null || data.length < 36) {
            return;
        }
        String mac = device.getmBSSID();
        String name = device.getName();
        String produceName = device.getProduceName();

        // Parse user info
        UserEntity user = new UserEntity();
        user.setName(name);
        user.setMac(mac);
        user.setProduceName(produceName);

        // Only the low five bits of byte 6 are tested. Example: 0x0B (binary 01011) gives sound 1,
        // 24-hour 1, day/month 0, unit 1 and always-bright 0.
        int flags = data[6];
        int hourFormat = (flags & 2) >> 1;
        int soundEnabled = flags & 1;
        int dayMonth = (flags & 4) >> 2;
        int unit = (flags & 8) >> 3;
        int alwaysBright = (flags & 16) >> 4;
        // The & 255 turns the signed byte into 0..255, so 0xC8 reads as 200 rather than -56.
        int brightness = data[7] & 255;
        int brightDuration = data[8] & 255;
        int timeDate = data[9] & 255;

        user.setKey_sound(soundEnabled);
        user.setHour_24(hourFormat);
        user.setDay_month(dayMonth);
        user.setUnit(unit);
        user.setAlways_bright(alwaysBright);
        user.setBrightness(brightness);
        user.setBrightness_duration(brightDuration);
        user.setTime_date(timeDate);

        // Retain scroll/weather/server settings from previous state
        if (currentUser != null) {
            // These three fields come only from the short status, so they are copied from the held
            // user before it is replaced. With no held user, they are left as a new UserEntity has
            // them.
            user.setRollScreen(currentUser.getRollScreen());
            user.setTodayWeather(currentUser.getTodayWeather());
            user.setServer(currentUser.getServer());
        }

        // Parse alarm data
        AlarmEntity alarm = new AlarmEntity();
        alarm.setName(name);
        alarm.setMac(mac);
        alarm.setProduceName(produceName);
        // Five alarms of four bytes each, starting at offset 10: on flag, hour, minute and
        // cycle-week byte. Alarm n starts at 10 + 4*(n-1), so alarm 5 takes bytes 26 to 29.
        alarm.setIsTurnOn1(data[10] & 255);
        alarm.setHour1(data[11] & 255);
        alarm.setMin1(data[12] & 255);
        alarm.setCycleWeek1(data[13] & 255);
        alarm.setIsTurnOn2(data[14] & 255);
        alarm.setHour2(data[15] & 255);
        alarm.setMin2(data[16] & 255);
        alarm.setCycleWeek2(data[17] & 255);
        alarm.setIsTurnOn3(data[18] & 255);
        alarm.setHour3(data[19] & 255);
        alarm.setMin3(data[20] & 255);
        alarm.setCycleWeek3(data[21] & 255);
        alarm.setIsTurnOn4(data[22] & 255);
        alarm.setHour4(data[23] & 255);
        alarm.setMin4(data[24] & 255);
        alarm.setCycleWeek4(data[25] & 255);
        alarm.setIsTurnOn5(data[26] & 255);
        alarm.setHour5(data[27] & 255);
        alarm.setMin5(data[28] & 255);
        alarm.setCycleWeek5(data[29] & 255);

        // Parse sleep mode settings
        SleepEntity sleep = new SleepEntity();
        sleep.setName(name);
        sleep.setMac(mac);
        sleep.setProduceName(produceName);
        // Sleep settings are bytes 30 to 35. The time type has no byte of its own; it reuses the
        // 24-hour bit from byte 6.
        sleep.setIsTurnon(data[30] & 255);
        sleep.setStartH(data[31] & 255);
        sleep.setStartM(data[32] & 255);
        sleep.setEndH(data[33] & 255);
        sleep.setEndM(data[34] & 255);
        sleep.setLight(data[35] & 255);
        sleep.setTimeType(hourFormat);

        user.setSleep(sleep);
        user.setAlarm(alarm);

        // The user is stored and its save started before the area name is parsed. A bad name block
        // therefore never stops the user update.
        setUser(user);

        // Parse area name (URL-encoded)
        try {
            // Big-endian 16-bit length: byte 36 is high, byte 37 low. The 65280 mask drops the
            // sign bits that data[36] << 8 carries for a negative byte. Example: bytes 0x01 and
            // 0x2C give 256 + 44 = 300.
            int nameLen = (data[37] & 255) | (data[36] << 8 & 65280);
            // The name starts at offset 38. A length larger than the bytes left ends parsing
            // without touching the device list. A length of 0 yields an empty area name.
            if (nameLen > data.length - 38) {
                return;
            }
            byte[] nameBytes = new byte[nameLen];
            System.arraycopy(data, 38, nameBytes, 0, nameLen);
            // The bytes become text in the platform default charset and are then URL-decoded as
            // UTF-8. A malformed % escape throws, the catch below takes it, and the area is left
            // unchanged.
            String areaName = new String(nameBytes).trim();
            areaName = URLDecoder.decode(areaName, "UTF-8");
            // Everything from the first '(' on is dropped and the rest trimmed. Example: "Paris
            // (FR)" becomes "Paris".
            if (!TextUtils.isEmpty(areaName) && areaName.contains("(")) {
                areaName = areaName.substring(0, areaName.indexOf("(")).trim();
            }
            // A new device object copies the incoming device's fields, with the decoded area in
            // place. The constructor's seventh argument is always 1 here.
            BriteTecAddress updatedDevice = new BriteTecAddress(produceName, name, mac, device.getmInetAddress(),
                    device.getTemp(), device.getTempUnit(), 1, areaName,
                    device.getVersion(), device.getStr_version(),
                    device.getHumidity(), device.getSubDeviceID(),
                    device.getSubID(), device.getAddSubDeviceState(),
                    device.getLowpower(), device.getMaxCh());
            DeviceListManager.getInstance().updateDeviceArea(updatedDevice);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parse short device status.
     * Only updates rollScreen, weather, server, and area name.
     */
    public void parseShortStatus(BriteTecAddress device, byte[] data) {
        // Nothing to update before a user is known.
        if (currentUser == null || !device.getmBSSID().equals(currentUser.getMac())) {
            // A reply from a device other than the current user's is ignored too; the device's
            // BSSID is compared with the user's mac.
            return;
        }
        try {
            // Byte 6 bit 0 is roll screen, bit 1 is today's weather, and byte 7 is the server.
            // These are set on the held user in place and are not saved here. They are carried
            // into the next user that parseFullStatus builds.
            int rollScreen = data[6] & 1;
            int weather = (data[6] & 2) >> 1;
            int server = data[7] & 255;

            currentUser.setRollScreen(rollScreen);
            currentUser.setTodayWeather(weather);
            currentUser.setServer(server);

            // The area name has the same layout as in the full status, but its length is at bytes
            // 10 and 11 and its text starts at offset 12. A reply of 8 to 11 bytes keeps the field
            // updates above, then throws here, and the catch absorbs it.
            int nameLen = (data[11] & 255) | (data[10] << 8 & 65280);
            if (nameLen > data.length - 12) {
                return;
            }
            byte[] nameBytes = new byte[nameLen];
            System.arraycopy(data, 12, nameBytes, 0, nameLen);
            String areaName = new String(nameBytes).trim();
            areaName = URLDecoder.decode(areaName, "UTF-8");
            if (!TextUtils.isEmpty(areaName) && areaName.contains("(")) {
                areaName = areaName.substring(0, areaName.indexOf("(")).trim();
            }
            // Name, mac and product name are taken from the held user, not from the incoming
            // device. The check above has already matched the two by BSSID.
            BriteTecAddress updatedDevice = new BriteTecAddress(currentUser.getProduceName(), currentUser.getName(),
                    currentUser.getMac(), device.getmInetAddress(),
                    device.getTemp(), device.getTempUnit(), 1,
                    areaName, device.getVersion(), device.getStr_version(),
                    device.getHumidity(), device.getSubDeviceID(),
                    device.getSubID(), device.getAddSubDeviceState(),
                    device.getLowpower(), device.getMaxCh());
            DeviceListManager.getInstance().updateDeviceArea(updatedDevice);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetch user data for the device and take it as current user if none is set yet.
     */
    public void startSync(BriteTecAddress device) {
        if (syncer == null) {
            // The syncer is made by whichever method needs it first and is then reused by all of
            // them.
            syncer = new UserSyncer();
        }
        // Each method installs its own callback on the shared syncer; only this one acts on the
        // result it receives.
        syncer.setCallback(new ResultCallback() {
            public void handleUser(UserEntity user) {
                // The fetched user is adopted when none is held or the held one is another
                // device's; a later fetch for the same device is ignored. Command 36 is signalled
                // only at that point.
                if (currentUser == null || !currentUser.getMac().equals(user.getMac())) {
                    currentUser = user;
                    if (DeviceListManager.getInstance().getCommandListener() != null) {
                        DeviceListManager.getInstance().getCommandListener().onCommandSent(36);
                    }
                }
            }

            @Override
            public void onResult(Object data) {
                // The result is cast to UserEntity, so the syncer must deliver that type here.
                handleUser((UserEntity) data);
            }
        });
        // The lookup uses the device's BSSID, the same string parseShortStatus compares with the
        // user's mac.
        syncer.fetchUser(device.getmBSSID());
    }

    /**
     * Push current user data.
     */
    public void saveAlarms() {
        if (syncer == null) {
            syncer = new UserSyncer();
        }
        // The handler ignores the result, so a save never replaces the held user.
        syncer.setCallback(new ResultCallback() {
            @Override
            public void onResult(Object data) {
                handleUser((UserEntity) data);
            }

            public void handleUser(UserEntity user) {
            }
        });
        // currentUser is passed as it stands and may be null if no status, setUser call or fetch
        // has set one yet.
        syncer.saveAlarms(currentUser);
    }

    /**
     * Save the current user's display settings (its user_table row); called after they are edited.
     */
    public void saveDisplaySettings() {
        if (syncer == null) {
            syncer = new UserSyncer();
        }
        syncer.setCallback(new ResultCallback() {
            @Override
            public void onResult(Object data) {
                handleUser((UserEntity) data);
            }

            public void handleUser(UserEntity user) {
            }
        });
        syncer.saveDisplaySettings(currentUser);
    }

    /**
     * Set current user and save it.
     */
    public void setUser(UserEntity user) {
        if (syncer == null) {
            syncer = new UserSyncer();
        }
        syncer.setCallback(new ResultCallback() {
            @Override
            public void onResult(Object data) {
                handleUser((UserEntity) data);
            }

            public void handleUser(UserEntity user) {
            }
        });
        // The reference is kept, so later in-place changes, such as those from parseShortStatus,
        // are made to this same object.
        currentUser = user;
        syncer.saveUser(user);
    }

    /**
     * Update current user.
     */
    public void saveSleep() {
        if (syncer == null) {
            syncer = new UserSyncer();
        }
        syncer.setCallback(new ResultCallback() {
            @Override
            public void onResult(Object data) {
                handleUser((UserEntity) data);
            }

            public void handleUser(UserEntity user) {
            }
        });
        // Sends the whole held user. The sleep record inside it is the one last set by
        // parseFullStatus, or by a caller that edited it through getUser.
        syncer.saveSleep(currentUser);
    }

    public UserEntity getUser() {
        // Returns the live object, so a caller that edits it changes what the save methods send.
        return currentUser;
    }
}
