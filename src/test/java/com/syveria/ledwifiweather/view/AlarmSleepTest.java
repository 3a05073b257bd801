package com.syveria.ledwifiweather.view;

import static com.syveria.ledwifiweather.view.ScreenDriver.await;
import static com.syveria.ledwifiweather.view.ScreenDriver.drag;
import static com.syveria.ledwifiweather.view.ScreenDriver.finished;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syveria.ledwifiweather.R;
import com.syveria.ledwifiweather.customview.wheelview.WheelView;
import com.syveria.ledwifiweather.entity.AlarmEntity;
import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.SleepEntity;
import com.syveria.ledwifiweather.entity.UserEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.core.DeviceListManager;
import app.core.DeviceSync;
import app.database.AlarmDao;
import app.database.SleepDao;
import app.res.IdRes;
import britetec.parser.DataProvider;

/**
 * Alarms and sleep mode set through their screens, against the stand-in clock: what the clock
 * holds, what alarm_table / sleep_table keep and what the summaries show.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSleepTest {

    private final ScreenDriver driver = new ScreenDriver();

    @After
    public void stopClock() {
        driver.stop();
    }

    @Test
    public void alarmThreeSetAndSwitchedOn() throws Exception {
        DeviceSettingsActivity settings = settings("8H06R");
        AlarmSettingsActivity alarms = openRefreshed(settings, IdRes.alarmRow, AlarmSettingsActivity.class);
        AlarmActivity alarm = openRefreshed(alarms, IdRes.alarm_settings_alarm_3, AlarmActivity.class);
        // Turning the period wheel by 1 row, hours by -6 and minutes by -15 from where the wheels
        // open gives PM 6:45.
        turn(alarm.findViewById(R.id.period), 1);
        turn(alarm.findViewById(R.id.hours12), -6);
        turn(alarm.findViewById(R.id.minutes), -15);
        // Days 1, 3 and 5 set bits 0, 2 and 4, giving week bits 21.
        for (int day : new int[]{R.id.cycleButton1, R.id.cycleButton3, R.id.cycleButton5}) {
            alarm.findViewById(day).performClick();
        }
        alarm.findViewById(R.id.save).performClick();
        finished(alarm, alarms);
        assertEquals("PM 6:45", text(alarms, IdRes.alarm_settings_alarm_3_time));
        assertEquals("Alarm 3，Mon Wed Fri", text(alarms, IdRes.alarm_settings_alarm_3_weeks));
        switchOn(alarms.findViewById(IdRes.alarm_settings_alarm_3_switch));

        // Status bytes 12 to 15 hold alarm 3: on, 18, 45, and 21 for Mon Wed Fri.
        await(() -> Arrays.equals(new byte[]{1, 18, 45, 21}, clockStatus(12, 16)));
        String mac = driver.clock.getAddress().getmBSSID();
        // alarm_table is polled until the switch state lands, then read once for the times.
        await(() -> new AlarmDao().findByMac(mac).getIsTurnOn3() == 1);
        AlarmEntity stored = new AlarmDao().findByMac(mac);
        assertArrayEquals(new int[]{18, 45, 21}, new int[]{stored.getHour3(), stored.getMin3(), stored.getCycleWeek3()});
        alarms.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        finished(alarms, settings);
        assertEquals("On", text(settings, IdRes.alarmText));
    }

    @Test
    public void sleepTimesLightAndSwitchedOn() throws Exception {
        DeviceSettingsActivity settings = settings("2M26");
        SleepModeActivity sleep = openRefreshed(settings, IdRes.sleepRow, SleepModeActivity.class);
        // It opens with the sleep settings the settings screen held before the reply its row asked for.
        askStatus();
        await(() -> text(sleep, IdRes.sleep_end_time).equals("AM 7:00"));
        SleepTimeActivity times = openRefreshed(sleep, IdRes.sleep_start_time, SleepTimeActivity.class);
        View start = times.findViewById(IdRes.wheelStart12), end = times.findViewById(IdRes.wheelEnd12);
        turn(start.findViewById(IdRes.wheelHour12), 1);
        turn(start.findViewById(IdRes.wheelMinute12), 30);
        turn(end.findViewById(IdRes.wheelHour12), -1);
        turn(end.findViewById(IdRes.wheelMinute12), -15);
        times.findViewById(IdRes.btnRight).performClick();
        finished(times, sleep);
        assertEquals("PM 11:30", text(sleep, IdRes.sleep_start_time));
        assertEquals("AM 6:45", text(sleep, IdRes.sleep_end_time));
        // light30 is the 30% level, shown as High and sent as 30.
        LightActivity light = openRefreshed(sleep, IdRes.sleep_light, LightActivity.class);
        light.findViewById(IdRes.light30).performClick();
        light.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        finished(light, sleep);
        assertEquals("High", text(sleep, IdRes.sleep_light));
        switchOn(sleep.findViewById(IdRes.sleep_switch));

        // Status bytes 24 to 29 hold: on, 23:30 start, 6:45 end, light 30.
        await(() -> Arrays.equals(new byte[]{1, 23, 30, 6, 45, 30}, clockStatus(24, 30)));
        String mac = driver.clock.getAddress().getmBSSID();
        await(() -> new SleepDao().getSleep(mac).getIsTurnon() == 1);
        SleepEntity stored = new SleepDao().getSleep(mac);
        assertArrayEquals(new int[]{23, 30, 6, 45, 30}, new int[]{stored.getStartH(), stored.getStartM(),
                stored.getEndH(), stored.getEndM(), stored.getLight()});
        sleep.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        finished(sleep, settings);
        assertEquals("PM 11:30-AM 6:45@30%", text(settings, IdRes.sleepText));
    }

    /** A status refresh keeps the 12-hour wheels the screen opened with when the clock turned to 24 hours. */
    @Test
    public void sleepTimeRefreshesByTheFlagItsWheelsFollow() throws Exception {
        SleepModeActivity sleep = openRefreshed(settings("8H06A"), IdRes.sleepRow, SleepModeActivity.class);
        SleepTimeActivity times = openRefreshed(sleep, IdRes.sleep_start_time, SleepTimeActivity.class);
        // Both packets are set on the clock itself before the refresh.
        driver.clock.answer(DataProvider.buildCommandPacket(2, 0, new byte[]{1}));
        driver.clock.answer(DataProvider.buildCommandPacket(33, 0, new byte[]{21, 0, 7, 0}));
        askStatus();
        View start = times.findViewById(IdRes.wheelStart12);
        // 21:00 reads on the 12-hour wheels as hour item 8 with PM, item 1.
        await(() -> ((WheelView) start.findViewById(IdRes.wheelHour12)).getCurrentItem() == 8);
        assertEquals(1, ((WheelView) start.findViewById(IdRes.wheelAmPm)).getCurrentItem());
    }

    /**
     * Bit N-1 of an alarm's cycle is day N; a status refresh while the alarm is open shows the
     * days the clock now has, and back hands them to the list under the alarm's own slot.
     */
    @Test
    public void alarmDaysFollowTheClocksWeekBits() throws Exception {
        DeviceSettingsActivity settings = settings("8H01");
        // 0b1000101 sets bits 0, 2 and 6, which are days 1, 3 and 7, checked as Mon, Wed and Sun.
        setClockAlarm2(7, 0b1000101);
        AlarmSettingsActivity alarms = openRefreshed(settings, IdRes.alarmRow, AlarmSettingsActivity.class);
        AlarmActivity alarm = openRefreshed(alarms, IdRes.alarm_settings_alarm_2, AlarmActivity.class);
        assertArrayEquals(new boolean[]{true, false, true, false, false, false, true}, days(alarm));

        // 0b1000001 drops day 3 and moves the alarm to hour 8.
        setClockAlarm2(8, 0b1000001);
        askStatus();
        // days()[2] is day 3; once it clears, the refresh has arrived.
        await(() -> !days(alarm)[2]);
        assertEquals(7, ((WheelView) alarm.findViewById(R.id.hours12)).getCurrentItem());
        assertArrayEquals(new boolean[]{true, false, false, false, false, false, true}, days(alarm));
        alarm.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        finished(alarm, alarms);
        assertEquals("Alarm 2，Mon Sun", text(alarms, IdRes.alarm_settings_alarm_2_weeks));
    }

    /** Asks the clock for its full status as the screens do; the reply reaches the screen in front. */
    private static void askStatus() {
        DeviceListManager manager = DeviceListManager.getInstance();
        manager.sendCommand(new CmdRequest(manager.getCurrentDevice(), 36, new byte[]{0}));
    }

    /** Opens the clock's settings from the main screen. */
    private DeviceSettingsActivity settings(String product) throws Exception {
        Main2Activity main = driver.launch(product, true);
        return ScreenDriver.open(main, ScreenDriver.rows(main).getChildAt(0), DeviceSettingsActivity.class);
    }

    /** Taps the view and opens the screen once the clock's full status, which the tap asks for, has come. */
    private <T extends Activity> T openRefreshed(Activity caller, int viewId, Class<T> screen) throws Exception {
        // The cached user is compared by identity. Only a new object for this clock's mac and
        // product counts as the reply to the tap.
        UserEntity cached = DeviceSync.getInstance().getUser();
        assertTrue(caller.findViewById(viewId).performClick());
        BriteTecAddress clock = driver.clock.getAddress();
        await(() -> DeviceSync.getInstance().getUser() != cached
                && clock.getmBSSID().equals(DeviceSync.getInstance().getUser().getMac())
                && clock.getProduceName().equals(DeviceSync.getInstance().getUser().getProduceName()));
        return ScreenDriver.started(caller, screen);
    }

    /** Turns the wheel by that many rows (40 dp each) as a finger does. */
    private static void turn(View wheel, int rows) {
        // Positive rows drag upward by 40 dp per row times density; for example, 6 rows at density
        // 2 is 480 px.
        drag(wheel, 0, -rows * 40 * wheel.getResources().getDisplayMetrics().density);
    }

    /** Slides the switch to its on side. */
    private static void switchOn(View slipSwitch) {
        // Drags sideways by the switch's full width.
        drag(slipSwitch, slipSwitch.getWidth(), 0);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean[] days(AlarmActivity alarm) {
        boolean[] checked = new boolean[7];
        int[] ids = {R.id.cycleButton1, R.id.cycleButton2, R.id.cycleButton3, R.id.cycleButton4, R.id.cycleButton5,
                R.id.cycleButton6, R.id.cycleButton7};
        for (int i = 0; i < 7; i++) checked[i] = ((CompoundButton) alarm.findViewById(ids[i])).isChecked();
        return checked;
    }

    /** Alarm 2 set on the clock itself (as another phone would): that hour on these days. */
    private void setClockAlarm2(int hour, int weekBits) {
        // The payload is slot 2, the hour, minute 0 and the week bits.
        driver.clock.answer(DataProvider.buildCommandPacket(0x10, 0, new byte[]{2, (byte) hour, 0, (byte) weekBits}));
    }

    /** Bytes from..to of the clock's full status (type 16) payload. */
    private byte[] clockStatus(int from, int to) {
        // Payload byte 0 is frame byte 6, and to is exclusive. For (12, 16) that is frame bytes 18
        // to 21.
        byte[] frame = driver.clock.answer(DataProvider.buildCommandPacket(36, 0, new byte[]{0}));
        return Arrays.copyOfRange(frame, 6 + from, 6 + to);
    }
}
