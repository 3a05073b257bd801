package app.core;

import com.syveria.ledwifiweather.entity.UserEntity;

import app.database.AlarmDao;
import app.database.SleepDao;
import app.database.UserDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads and saves a device's settings (user_table, alarm_table, sleep_table) on one background
 * thread, in the order asked, so the last status saved is the one kept; when a job is done the
 * user goes to the callback.
 */
public class UserSyncer extends CallbackHolder {

    private final UserDao userDao = new UserDao();
    private final AlarmDao alarmDao = new AlarmDao();
    private final SleepDao sleepDao = new SleepDao();
    /**
     * One thread runs the jobs in submit order, so a later save always lands after an earlier one.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * The stored settings of the device, with its alarms and sleep settings.
     */
    public void fetchUser(final String mac) {
        worker.execute(() -> {
            // Alarms and sleep settings are loaded separately and attached to the user before it
            // is delivered.
            UserEntity user = userDao.getUser(mac);
            user.setAlarm(alarmDao.findByMac(mac));
            user.setSleep(sleepDao.getSleep(mac));
            deliver(user);
        });
    }

    /**
     * Saves all three: display settings, alarms and sleep settings.
     */
    public void saveUser(final UserEntity user) {
        worker.execute(() -> {
            userDao.saveUser(user);
            alarmDao.saveAlarm(user.getAlarm());
            sleepDao.saveSleep(user.getSleep());
            deliver(user);
        });
    }

    /**
     * Saves the alarms.
     */
    public void saveAlarms(final UserEntity user) {
        worker.execute(() -> {
            alarmDao.saveAlarm(user.getAlarm());
            deliver(user);
        });
    }

    /**
     * Saves the display settings (the user_table row); the DAOs delete nothing.
     */
    public void saveDisplaySettings(final UserEntity user) {
        worker.execute(() -> {
            userDao.saveUser(user);
            deliver(user);
        });
    }

    /**
     * Saves the sleep settings.
     */
    public void saveSleep(final UserEntity user) {
        worker.execute(() -> {
            sleepDao.saveSleep(user.getSleep());
            deliver(user);
        });
    }

    private void deliver(UserEntity user) {
        // The callback runs on the worker thread; with no callback set, the result is dropped.
        if (getCallback() != null) getCallback().onResult(user);
    }
}
