/*
 * Shows and edits the alarm slots of the current device, and the alarm entity's product name
 * decides how many slots exist: one for names containing "8H32", five for the exact names 8H01,
 * 8H06, 8H06A, 8H06R, 2M26 and adsmart, and two otherwise. initData loads the alarm, the 24-hour
 * flag and the on/off flags from DeviceSync. initViews uses that entity to inflate and fill the
 * slots, and bindListeners then wires the views initViews found. A switch toggle sends a per-slot
 * command and saves the alarms. Tapping a slot opens AlarmActivity, whose result copies the new
 * time and days back.
 */
package com.syveria.ledwifiweather.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.syveria.ledwifiweather.customview.SlipSwitch;
import com.syveria.ledwifiweather.entity.AlarmEntity;
import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.Entity;

import java.util.List;

import app.core.ActivityStack;
import app.core.DeviceListManager;
import app.core.DeviceSync;
import app.res.ArrayResIds;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;
import app.util.Logger;
import app.util.SleepFormatter;
import app.util.SystemUtil;

/**
 * 闹钟设置查看界面
 */

public class AlarmSettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Title-bar container; the back button and the title text are looked up inside it rather than
     * in the whole layout.
     */
    private View headerView;

    /**
     * Alarm settings shown on screen, read from DeviceSync's user in initData and read again
     * whenever command 36 is reported sent; its product name picks how many slots are built,
     * bound, refreshed and locked.
     */
    private AlarmEntity alarm;

    /**
     * Slot 1 views always exist; those of slots 2 to 5 stay null unless initViews inflated their
     * stubs, which is why every access to them sits behind the same product-name test.
     */
    private TextView alarm1TimeText;
    private TextView alarm1WeekText;

    private TextView alarm2TimeText;
    private TextView alarm2WeekText;

    private TextView alarm3TimeText;
    private TextView alarm3WeekText;

    private TextView alarm4TimeText;
    private TextView alarm4WeekText;

    private TextView alarm5TimeText;
    private TextView alarm5WeekText;

    /**
     * Slot switches, set from the turnOn flags and locked by updateSwitchLock while the device
     * state is 0.
     */
    private SlipSwitch alarm1Switch;
    private SlipSwitch alarm2Switch;
    private SlipSwitch alarm3Switch;
    private SlipSwitch alarm4Switch;
    private SlipSwitch alarm5Switch;

    /**
     * Value 1 selects the 24-hour text in formatTime; any other value gives the AM/PM form. It is
     * also passed on to AlarmActivity.
     */
    private int is24Hour;

    /**
     * Day names indexed by day number minus one, so day 1 maps to the first entry; see
     * getWeekName.
     */
    private String[] weekNames;

    /**
     * Per-slot on/off flags, 1 for on and 0 for off, copied from the alarm entity and rewritten by
     * each switch listener before the value is sent.
     */
    private int turnOn1 = 0, turnOn2 = 0, turnOn3 = 0, turnOn4 = 0,
            turnOn5 = 0;

    /**
     * This activity, kept for the SystemUtil navigation calls.
     */
    private Context context;

    /**
     * Pushes the cached flags and the alarm's times and days into the views; it touches views, so
     * callers go through refreshViewsOnUiThread.
     */
    private void refreshViews() {
        setSwitchState(alarm1Switch, turnOn1);
        // The lock is applied from the current device's live state on each refresh, so every
        // reload resets the lock as well as the values.
        updateSwitchLock(DeviceListManager.getInstance().getCurrentDevice().getState());
        updateAlarmText(1, alarm.getHour1(), alarm.getMin1(),
                alarm.getCycleWeek1());
        // Slot 2 exists for every product whose name lacks 8H32, and slots 3 to 5 only for the six
        // exact names below. The same test repeats in initViews, bindListeners, updateAlarmText,
        // setAlarmTurnOn and updateSwitchLock, and all of them must change together.
        if (!alarm.getProduceName().contains("8H32")) {
            setSwitchState(alarm2Switch, turnOn2);
            updateAlarmText(2, alarm.getHour2(), alarm.getMin2(),
                    alarm.getCycleWeek2());
            if (alarm.getProduceName().equals("8H01")
                    || alarm.getProduceName().equals("8H06")
                    || alarm.getProduceName().equals("8H06A")
                    || alarm.getProduceName().equals("8H06R")
					|| alarm.getProduceName().equals("2M26")
					|| alarm.getProduceName().equals("adsmart")) {
                setSwitchState(alarm3Switch, turnOn3);
                setSwitchState(alarm4Switch, turnOn4);
                setSwitchState(alarm5Switch, turnOn5);
                updateAlarmText(3, alarm.getHour3(), alarm.getMin3(),
                        alarm.getCycleWeek3());
                updateAlarmText(4, alarm.getHour4(), alarm.getMin4(),
                        alarm.getCycleWeek4());
                updateAlarmText(5, alarm.getHour5(), alarm.getMin5(),
                        alarm.getCycleWeek5());
            }
        }
    }

    /**
     * Records a slot's on/off flag and sends it to the device. Index 1 to 5 maps to command 9 to
     * 13, and every command gets the same two-byte payload. For example, slot 3 turned on sends
     * command 11 with bytes {3, 1}.
     */
    private void setAlarmTurnOn(final int type, final int index, final int on) {
        // payload: alarm index, on/off flag
        byte[] b = new byte[2];
        b[0] = (byte) index;
        b[1] = (byte) on;
        // For 8H32 products only index 1 is acted on; any other index changes nothing and sends
        // nothing.
        if (alarm.getProduceName().contains("8H32")) {
            if (index == 1) {
                alarm.setIsTurnOn1(on);
                DeviceSync.getInstance().getUser().getAlarm().setIsTurnOn1(on);
                DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                        9, b));
            }
        } else if (alarm.getProduceName().equals("8H01")
                || alarm.getProduceName().equals("8H06")
                || alarm.getProduceName().equals("8H06A")
                || alarm.getProduceName().equals("8H06R")
				|| alarm.getProduceName().equals("2M26")
				|| alarm.getProduceName().equals("adsmart")
                ) {
            // Five-slot products: each index from 1 to 5 updates its own flag on both alarm
            // objects and sends its own command, 9 through 13.
            switch (index) {
                case 1:
                    alarm.setIsTurnOn1(on);
                    DeviceSync.getInstance().getUser().getAlarm().setIsTurnOn1(on);
                    DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                            9, b));
                    break;
                case 2:
                    alarm.setIsTurnOn2(on);
                    DeviceSync.getInstance().getUser().getAlarm().setIsTurnOn2(on);
                    DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                            10, b));
                    break;
                case 3:
                    alarm.setIsTurnOn3(on);
                    DeviceSync.getInstance().getUser().getAlarm().setIsTurnOn3(on);
                    DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                            11, b));
                    break;
                case 4:
                    alarm.setIsTurnOn4(on);
                    DeviceSync.getInstance().getUser().getAlarm().setIsTurnOn4(on);
                    DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                            12, b));
                    break;
                case 5:
                    alarm.setIsTurnOn5(on);
                    DeviceSync.getInstance().getUser().getAlarm().setIsTurnOn5(on);
                    DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                            13, b));
                    break;
            }
        } else {
            // Products outside both lists have two slots, so only indexes 1 and 2 send commands.
            if (index == 1) {
                alarm.setIsTurnOn1(on);
                DeviceSync.getInstance().getUser().getAlarm().setIsTurnOn1(on);
                DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                        9, b));
            } else if (index == 2) {
                alarm.setIsTurnOn2(on);
                DeviceSync.getInstance().getUser().getAlarm().setIsTurnOn2(on);
                DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                        10, b));
            }
        }

        // Saving runs on every call, even when the index matched no slot for this product.
        DeviceSync.getInstance().saveAlarms();
    }

    /**
     * Formats the time and days on the calling thread, then sets the slot's texts on the UI
     * thread. The week line is the slot's name resource followed by the formatWeeks output, which
     * starts with a full-width comma. Slot numbers the current product lacks are skipped, so text
     * views that were never inflated are not touched.
     */
    private void updateAlarmText(final int alarmId, final int hour, final int min,
                                 final int cycleWeek) {
        final String time = formatTime(hour, min);
        final String weeks = formatWeeks(cycleWeek);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (alarm.getProduceName().contains("8H32")) {
                    if (alarmId == 1) {
                        alarm1TimeText.setText(time);
                        alarm1WeekText.setText(getString(ResIds.alarm_1)
                                + weeks);
                    }
                } else if (alarm.getProduceName().equals("8H01")
                        || alarm.getProduceName().equals("8H06")
                        || alarm.getProduceName().equals("8H06A")
                        || alarm.getProduceName().equals("8H06R")
						|| alarm.getProduceName().equals("2M26")
						|| alarm.getProduceName().equals("adsmart")
                        ) {
                    switch (alarmId) {
                        case 1:
                            alarm1TimeText.setText(time);
                            alarm1WeekText.setText(getString(ResIds.alarm_1)
                                    + weeks);
                            break;
                        case 2:
                            alarm2TimeText.setText(time);
                            alarm2WeekText.setText(getString(ResIds.alarm_2)
                                    + weeks);
                            break;
                        case 3:
                            alarm3TimeText.setText(time);
                            alarm3WeekText.setText(getString(ResIds.alarm_3)
                                    + weeks);
                            break;
                        case 4:
                            alarm4TimeText.setText(time);
                            alarm4WeekText.setText(getString(ResIds.alarm_4)
                                    + weeks);
                            break;
                        case 5:
                            alarm5TimeText.setText(time);
                            alarm5WeekText.setText(getString(ResIds.alarm_5)
                                    + weeks);
                            break;
                    }
                } else {
                    if (alarmId == 1) {
                        alarm1TimeText.setText(time);
                        alarm1WeekText.setText(getString(ResIds.alarm_1)
                                + weeks);
                    } else if (alarmId == 2) {
                        alarm2TimeText.setText(time);
                        alarm2WeekText.setText(getString(ResIds.alarm_2)
                                + weeks);
                    }
                }
            }
        });
    }

    /**
     * Builds the repeat text that follows a slot label. An empty or null day list gives the
     * no-repeat text, and all seven days give the every-day text. Otherwise runs of three or more
     * consecutive days collapse to first day, range word, last day, while shorter runs and lone
     * days are listed with spaces. The gap test compares neighbours, so the list is taken to be in
     * ascending order.
     */
    private String formatWeeks(int cycleWeek) {
        StringBuilder sb = new StringBuilder();
        // Full-width comma separating the label from the days; it is present in every outcome.
        sb.append("，");
        // Day numbers start at 1, as getWeekName subtracts one to index weekNames.
        List<Integer> weekList = SleepFormatter.getWeekDays(cycleWeek);
        if (weekList == null || weekList.size() == 0) {
            sb.append(getResources().getString(ResIds.no_repeat));
        } else {
            Logger.debug("AlarmSettingsActivity", "weeks:"
                    + weekList.toString());
            // Seven entries means every day, so the run logic below only ever sees one to six
            // days.
            if (weekList.size() == 7) {
                sb.append(getResources().getString(ResIds.every_day));
            } else {
                StringBuilder weekSb = new StringBuilder();

                // runSteps counts consecutive +1 steps in the current run, so 2 means three days
                // in a row; isContinuity marks that a run is open and that its first day is
                // already written.
                int runSteps = 0;
                boolean isContinuity = false;

                for (int i = 0; i < weekList.size(); i++) {
                    Logger.debug("2", i + ":" + weekSb.toString());
                    // The first day always opens the text; a run beginning here needs nothing more
                    // until it ends.
                    if (i == 0) {
                        weekSb.append(getWeekName(weekList.get(i)));
                        Logger.debug("3", i + ":" + weekSb.toString());
                    } else if (i == weekList.size() - 1) {
                        if (isContinuity) {
                            // If the last day extends the run, runSteps grows and the run ends
                            // here; for example, days 1,2,3 give runSteps 2 and produce day 1, the
                            // range word, then day 3.
                            if (weekList.get(i) - weekList.get(i - 1) == 1) {
                                runSteps++;
                            } else {
                                if (runSteps >= 2) {
                                    weekSb.append(getResources().getString(ResIds.range_to));
                                    weekSb.append(getWeekName(weekList
                                            .get(i - 1)));
                                } else {
                                    weekSb.append(" ");
                                    weekSb.append(getWeekName(weekList
                                            .get(i - 1)));
                                }
                                runSteps = 0;
                                isContinuity = false;
                            }
                            if (runSteps >= 2) {
                                weekSb.append(getResources().getString(ResIds.range_to));
                                weekSb.append(getWeekName(weekList.get(i)));
                            } else {
                                weekSb.append(" ");
                                weekSb.append(getWeekName(weekList.get(i)));
                            }
                        } else {
                            weekSb.append(" ");
                            weekSb.append(getWeekName(weekList.get(i)));
                        }
                        Logger.debug("", i + ":" + weekSb.toString());
                    } else {
                        // A middle day that extends the run adds nothing yet; only the run's two
                        // ends are written, when it closes.
                        if (weekList.get(i) - weekList.get(i - 1) == 1) {
                            runSteps++;
                            if (!isContinuity) {
                                Logger.debug("4", i + ":" + weekSb.toString());
                                isContinuity = true;
                            }
                        } else {
                            // A gap closes the open run at the previous day, using the range word
                            // only when the run held three or more days (days 4,5 stay as two
                            // names). It then writes the current day as the possible start of a
                            // new run.
                            if (isContinuity) {
                                if (runSteps >= 2) {
                                    weekSb.append(getResources().getString(ResIds.range_to));
                                    weekSb.append(getWeekName(weekList
                                            .get(i - 1)));
                                } else {
                                    weekSb.append(" ");
                                    weekSb.append(getWeekName(weekList
                                            .get(i - 1)));
                                }
                                weekSb.append(" ");
                                weekSb.append(getWeekName(weekList.get(i)));
                                isContinuity = false;
                            } else {
                                weekSb.append(" ");
                                weekSb.append(getWeekName(weekList.get(i)));
                            }
                            Logger.debug("5", i + ":" + weekSb.toString());
                            // Resetting on every gap lets a new run that starts at this day count
                            // its steps from zero.
                            runSteps = 0;
                        }
                    }
                }
                // weekSb carries no leading separator; the comma is already in sb.
                sb.append(weekSb.toString());
            }
        }
        return sb.toString();
    }

    /**
     * For hours 0 to 23. In 24-hour mode both hour and minute are padded to two digits, so 7 and 5
     * give 07:05. Otherwise the AM or PM word comes first: hour 0 shows as 12 AM, 12 as 12 PM, and
     * 13 to 23 lose twelve, so 13:30 gives the PM word and then 1:30. In this mode the hour is not
     * padded.
     */
    private String formatTime(int hour, int min) {
        StringBuilder sb = new StringBuilder();
        // Minutes get a leading zero in every branch below, so 9:05 never shows as 9:5.
        if (is24Hour == 1) {
            if (hour < 10) {
                sb.append("0");
                sb.append(hour);
                if (min < 10) {
                    sb.append(":0");
                    sb.append(min);
                } else {
                    sb.append(":");
                    sb.append(min);
                }
            } else {
                sb.append(hour);
                if (min < 10) {
                    sb.append(":0");
                    sb.append(min);
                } else {
                    sb.append(":");
                    sb.append(min);
                }
            }
        } else {
            // Midnight shows as 12 with the AM word, not as 0.
            if (hour == 0) {
                sb.append(getResources().getString(ResIds.am));
                sb.append(" 12");
                if (min < 10) {
                    sb.append(":0");
                    sb.append(min);
                } else {
                    sb.append(":");
                    sb.append(min);
                }
            } else if (hour < 12 && hour > 0) {
                sb.append(getResources().getString(ResIds.am));
                sb.append(" ");
                sb.append(hour);
                if (min < 10) {
                    sb.append(":0");
                    sb.append(min);
                } else {
                    sb.append(":");
                    sb.append(min);
                }
            } else if (hour == 12) {
                sb.append(getResources().getString(ResIds.pm));
                sb.append(" 12");
                if (min < 10) {
                    sb.append(":0");
                    sb.append(min);
                } else {
                    sb.append(":");
                    sb.append(min);
                }
            } else {
                sb.append(getResources().getString(ResIds.pm));
                sb.append(" ");
                sb.append(hour - 12);
                if (min < 10) {
                    sb.append(":0");
                    sb.append(min);
                } else {
                    sb.append(":");
                    sb.append(min);
                }
            }
        }
        return sb.toString();
    }

    @Override
    int getLayoutId() {
        return LayoutRes.alarm_settings;
    }

    @Override
    int getTitleBarId() {
        return IdRes.alarm_settings_title_bar;
    }

    /**
     * Must run before initViews, which reads the alarm's product name. The ActivityStack
     * registration made here is undone in onDestroy.
     */
    @Override
    void initData(Bundle savedInstanceState) {
        context = this;
        ActivityStack.getInstance().addActivity(this);
        // The weeks array needs an entry for every day number getWeekDays can return.
        weekNames = getResources().getStringArray(ArrayResIds.weeks);
        alarm = DeviceSync.getInstance().getUser().getAlarm();
        // The cached flags mirror the alarm at load time; refreshViews sets the switches from
        // these fields, not from the entity.
        is24Hour = DeviceSync.getInstance().getUser().getHour_24();
        turnOn1 = alarm.getIsTurnOn1();
        turnOn2 = alarm.getIsTurnOn2();
        turnOn3 = alarm.getIsTurnOn3();
        turnOn4 = alarm.getIsTurnOn4();
        turnOn5 = alarm.getIsTurnOn5();
    }

    @Override
    void bindListeners() {
        // The back button is looked up inside the title-bar view, so initViews must set headerView
        // before this runs.
        headerView.findViewById(IdRes.alarm1_setting_title_bar_back).setOnClickListener(
                this);
        // Slot rows get a listener only for slots the product has, matching the stubs initViews
        // inflated; rows of uninflated stubs are not in the layout.
        findViewById(IdRes.alarm_settings_alarm_1).setOnClickListener(this);
        if (!alarm.getProduceName().contains("8H32")) {
            findViewById(IdRes.alarm_settings_alarm_2).setOnClickListener(
                    this);
            if (alarm.getProduceName().equals("8H01")
                    || alarm.getProduceName().equals("8H06")
                    || alarm.getProduceName().equals("8H06A")
                    || alarm.getProduceName().equals("8H06R")
					|| alarm.getProduceName().equals("2M26")
					|| alarm.getProduceName().equals("adsmart")
                    ) {
                findViewById(IdRes.alarm_settings_alarm_3).setOnClickListener(
                        this);
                findViewById(IdRes.alarm_settings_alarm_4).setOnClickListener(
                        this);
                findViewById(IdRes.alarm_settings_alarm_5).setOnClickListener(
                        this);
            }
        }

        // Each listener stores the new state in its turnOn field and forwards it with its slot
        // number; the first argument of setAlarmTurnOn is 0 in every listener.
        alarm1Switch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {

            @Override
            public void onSwitchChanged(boolean isSwitchOpen) {
                if (isSwitchOpen) {
                    turnOn1 = 1;
                } else {
                    turnOn1 = 0;
                }
                setAlarmTurnOn(0, 1, turnOn1);
            }

        });
        // Listeners are attached only to switches initViews found, following the same slot count.
        if (!alarm.getProduceName().contains("8H32")) {
            alarm2Switch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {

                @Override
                public void onSwitchChanged(boolean isSwitchOpen) {
                    if (isSwitchOpen) {
                        turnOn2 = 1;
                    } else {
                        turnOn2 = 0;
                    }
                    setAlarmTurnOn(0, 2, turnOn2);
                }

            });
            if (alarm.getProduceName().equals("8H01")
                    || alarm.getProduceName().equals("8H06")
                    || alarm.getProduceName().equals("8H06A")
                    || alarm.getProduceName().equals("8H06R")
					|| alarm.getProduceName().equals("2M26")
					|| alarm.getProduceName().equals("adsmart")
                    ) {
                alarm3Switch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {

                    @Override
                    public void onSwitchChanged(boolean isSwitchOpen) {
                        if (isSwitchOpen) {
                            turnOn3 = 1;
                        } else {
                            turnOn3 = 0;
                        }
                        setAlarmTurnOn(0, 3, turnOn3);
                    }

                });
                alarm4Switch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {

                    @Override
                    public void onSwitchChanged(boolean isSwitchOpen) {
                        if (isSwitchOpen) {
                            turnOn4 = 1;
                        } else {
                            turnOn4 = 0;
                        }
                        setAlarmTurnOn(0, 4, turnOn4);
                    }

                });
                alarm5Switch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {

                    @Override
                    public void onSwitchChanged(boolean isSwitchOpen) {
                        if (isSwitchOpen) {
                            turnOn5 = 1;
                        } else {
                            turnOn5 = 0;
                        }
                        setAlarmTurnOn(0, 5, turnOn5);
                    }

                });
            }
        }
    }

    /**
     * Needs alarm from initData. Slot 2's views come from one stub and slots 3 to 5 from a second
     * stub, so a five-slot product inflates both. The method ends by filling the views through
     * refreshViewsOnUiThread.
     */
    @Override
    void initViews() {
        headerView = findViewById(IdRes.alarm1_setting_title_bar);
        TextView titleText = headerView
                .findViewById(IdRes.alarm1_setting_title_bar_title);
        titleText.setText(getResources().getString(ResIds.alarm_settings));
        alarm1TimeText = findViewById(IdRes.alarm_settings_alarm_1_time);
        alarm1WeekText = findViewById(IdRes.alarm_settings_alarm_1_weeks);
        alarm1Switch = findViewById(IdRes.alarm_settings_alarm_1_switch);
        if (!alarm.getProduceName().contains("8H32")) {
            ViewStub alarmButton2 = findViewById(IdRes.alarm_button_2);
            // Inflating puts the stub's rows into the layout; their child views can only be found
            // after this.
            alarmButton2.inflate();
            alarm2TimeText = findViewById(IdRes.alarm_settings_alarm_2_time);
            alarm2WeekText = findViewById(IdRes.alarm_settings_alarm_2_weeks);
            alarm2Switch = findViewById(IdRes.alarm_settings_alarm_2_switch);
            if (alarm.getProduceName().equals("8H01")
                    || alarm.getProduceName().equals("8H06")
                    || alarm.getProduceName().equals("8H06A")
                    || alarm.getProduceName().equals("8H06R")
					|| alarm.getProduceName().equals("2M26")
					|| alarm.getProduceName().equals("adsmart")
                    ) {
                ViewStub alarmButton3 = findViewById(IdRes.alarm_button_3);
                alarmButton3.inflate();
                alarm3TimeText = findViewById(IdRes.alarm_settings_alarm_3_time);
                alarm3WeekText = findViewById(IdRes.alarm_settings_alarm_3_weeks);
                alarm4TimeText = findViewById(IdRes.alarm_settings_alarm_4_time);
                alarm4WeekText = findViewById(IdRes.alarm_settings_alarm_4_weeks);
                alarm5TimeText = findViewById(IdRes.alarm_settings_alarm_5_time);
                alarm5WeekText = findViewById(IdRes.alarm_settings_alarm_5_weeks);
                alarm3Switch = findViewById(IdRes.alarm_settings_alarm_3_switch);
                alarm4Switch = findViewById(IdRes.alarm_settings_alarm_4_switch);
                alarm5Switch = findViewById(IdRes.alarm_settings_alarm_5_switch);
            }
        }
        refreshViewsOnUiThread();
    }

    /**
     * day is 1-based: day 1 reads weekNames[0], and a day outside 1 to weekNames.length throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getWeekName(int day) {
        return weekNames[day - 1];
    }

    /**
     * Undoes the ActivityStack registration made in initData.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    /**
     * All slot clicks follow one path. When the current device state is above 0, command 36 with a
     * single zero byte is sent first. AlarmActivity then opens with request code 2000, receiving
     * the alarm entity, the 24-hour flag and the slot number under the key alarm.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.alarm1_setting_title_bar_back) {
            // Both back paths return to DeviceSettingsActivity with result 3006.
            SystemUtil.setResultWithStringExtra(context, DeviceSettingsActivity.class, TransitionRes.push_left_in, TransitionRes.push_right_out, null, null, 3006, true);
        } else if (id == IdRes.alarm_settings_alarm_1) {
            // With state 0 the command is skipped, but the editor still opens.
            if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
                DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                        36, new byte[]{(byte) 0}));
            }
            Entity<AlarmEntity> entity = new Entity<AlarmEntity>();
            entity.setVar(alarm);
            entity.setAlarm24Time(is24Hour);
            // setAlarm records which slot, 1 to 5, the editor is for; onActivityResult reads the
            // slot number back from the returned entity to pick the fields to copy.
            entity.setAlarm(1);
            // Request code 2000 is the one onActivityResult matches, and only result 2001 from the
            // editor updates this screen.
            SystemUtil.startActivityForResultWithEntity(context, AlarmActivity.class, TransitionRes.push_right_in, TransitionRes.push_left_out, entity, "alarm", 2000);
        } else if (id == IdRes.alarm_settings_alarm_2) {
            if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
                DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                        36, new byte[]{(byte) 0}));
            }
            Entity<AlarmEntity> entity = new Entity<AlarmEntity>();
            entity.setVar(alarm);
            entity.setAlarm24Time(is24Hour);
            entity.setAlarm(2);
            SystemUtil.startActivityForResultWithEntity(context, AlarmActivity.class, TransitionRes.push_right_in, TransitionRes.push_left_out, entity, "alarm", 2000);
        } else if (id == IdRes.alarm_settings_alarm_3) {
            if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
                DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                        36, new byte[]{(byte) 0}));
            }
            Entity<AlarmEntity> entity = new Entity<AlarmEntity>();
            entity.setVar(alarm);
            entity.setAlarm24Time(is24Hour);
            entity.setAlarm(3);
            SystemUtil.startActivityForResultWithEntity(context, AlarmActivity.class, TransitionRes.push_right_in, TransitionRes.push_left_out, entity, "alarm", 2000);
        } else if (id == IdRes.alarm_settings_alarm_4) {
            if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
                DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                        36, new byte[]{(byte) 0}));
            }
            Entity<AlarmEntity> entity = new Entity<AlarmEntity>();
            entity.setVar(alarm);
            entity.setAlarm24Time(is24Hour);
            entity.setAlarm(4);
            SystemUtil.startActivityForResultWithEntity(context, AlarmActivity.class, TransitionRes.push_right_in, TransitionRes.push_left_out, entity, "alarm", 2000);
        } else if (id == IdRes.alarm_settings_alarm_5) {
            if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
                DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(),
                        36, new byte[]{(byte) 0}));
            }
            Entity<AlarmEntity> entity = new Entity<AlarmEntity>();
            entity.setVar(alarm);
            entity.setAlarm24Time(is24Hour);
            entity.setAlarm(5);
            SystemUtil.startActivityForResultWithEntity(context, AlarmActivity.class, TransitionRes.push_right_in, TransitionRes.push_left_out, entity, "alarm", 2000);
        }
    }

    /**
     * Handles only request 2000 with result 2001. The returned slot number picks which hour,
     * minute and week mask are copied into the cached alarm and redrawn; the on/off flags and
     * other slots stay as they were. A null alarm in the entity, or a slot outside 1 to 5, changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 2000 && resultCode == 2001) {
            Entity<AlarmEntity> entity = (Entity<AlarmEntity>) intent
                    .getSerializableExtra("alarm");
            // getVar gives the edited alarm; only the chosen slot's fields are read from it.
            AlarmEntity ae = entity.getVar();
            if (ae != null) {
                Logger.info("Alarmsettings",
                        entity.toString());
                int index = entity.getAlarm();
                if (index == 1) {
                    alarm.setHour1(ae.getHour1());
                    alarm.setMin1(ae.getMin1());
                    alarm.setCycleWeek1(ae.getCycleWeek1());
                    updateAlarmText(index, ae.getHour1(), ae.getMin1(),
                            ae.getCycleWeek1());
                } else if (index == 2) {
                    alarm.setHour2(ae.getHour2());
                    alarm.setMin2(ae.getMin2());
                    alarm.setCycleWeek2(ae.getCycleWeek2());
                    updateAlarmText(index, ae.getHour2(), ae.getMin2(),
                            ae.getCycleWeek2());
                } else if (index == 3) {
                    alarm.setHour3(ae.getHour3());
                    alarm.setMin3(ae.getMin3());
                    alarm.setCycleWeek3(ae.getCycleWeek3());
                    updateAlarmText(index, ae.getHour3(), ae.getMin3(),
                            ae.getCycleWeek3());
                } else if (index == 4) {
                    alarm.setHour4(ae.getHour4());
                    alarm.setMin4(ae.getMin4());
                    alarm.setCycleWeek4(ae.getCycleWeek4());
                    updateAlarmText(index, ae.getHour4(), ae.getMin4(),
                            ae.getCycleWeek4());
                } else if (index == 5) {
                    alarm.setHour5(ae.getHour5());
                    alarm.setMin5(ae.getMin5());
                    alarm.setCycleWeek5(ae.getCycleWeek5());
                    updateAlarmText(index, ae.getHour5(), ae.getMin5(),
                            ae.getCycleWeek5());
                }
            }
        }

        // The superclass is called for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Command 36 is the one sent before the editor opens. Once it is reported sent, the alarm, the
     * flags and the 24-hour setting are reloaded from DeviceSync and redrawn through
     * refreshViewsOnUiThread, so the redraw reaches the UI thread whatever thread calls this.
     */
    @Override
    public void onCommandSent(int command) {
        if (command == 36) {
            // Replaces the cached reference, so later toggles and edits act on the reloaded
            // entity.
            alarm = DeviceSync.getInstance().getUser().getAlarm();
            turnOn1 = alarm.getIsTurnOn1();
            turnOn2 = alarm.getIsTurnOn2();
            turnOn3 = alarm.getIsTurnOn3();
            turnOn4 = alarm.getIsTurnOn4();
            turnOn5 = alarm.getIsTurnOn5();
            is24Hour = DeviceSync.getInstance().getUser().getHour_24();
            refreshViewsOnUiThread();
        }
    }

    /**
     * Every device state change relocks or unlocks the switches.
     */
    @Override
    public void onStateChanged(final int state) {
        updateSwitchLock(state);
    }

    /**
     * State 0 stops the user from moving the switches, and any other value allows it. Only the
     * switches of slots the product has are touched, so the null fields of uninflated switches are
     * never used.
     */
    private void updateSwitchLock(final int state) {
        if (state == 0) {
            alarm1Switch.setPreventSwitch(true);
            if (alarm.getProduceName().contains("8H32")) {
            } else {
                alarm2Switch.setPreventSwitch(true);
                if (alarm.getProduceName().equals("8H01")
                        || alarm.getProduceName().equals("8H06")
                        || alarm.getProduceName().equals("8H06A")
                        || alarm.getProduceName().equals("8H06R")
						|| alarm.getProduceName().equals("2M26")
						|| alarm.getProduceName().equals("adsmart")
                        ) {
                    alarm3Switch.setPreventSwitch(true);
                    alarm4Switch.setPreventSwitch(true);
                    alarm5Switch.setPreventSwitch(true);
                }
            }
        } else {
            alarm1Switch.setPreventSwitch(false);
            if (alarm.getProduceName().contains("8H32")) {
            } else {
                alarm2Switch.setPreventSwitch(false);
                if (alarm.getProduceName().equals("8H01")
                        || alarm.getProduceName().equals("8H06")
                        || alarm.getProduceName().equals("8H06A")
                        || alarm.getProduceName().equals("8H06R")
						|| alarm.getProduceName().equals("2M26")
						|| alarm.getProduceName().equals("adsmart")
                        ) {
                    alarm3Switch.setPreventSwitch(false);
                    alarm4Switch.setPreventSwitch(false);
                    alarm5Switch.setPreventSwitch(false);
                }
            }
        }
    }

    /**
     * runOnUiThread runs refreshViews at once when already on the UI thread and posts it
     * otherwise.
     */
    private void refreshViewsOnUiThread() {
        runOnUiThread(() -> refreshViews());
    }

    /**
     * Only the value 1 turns a switch on; 0 and any other value show it off.
     */
    private void setSwitchState(SlipSwitch alarmSwitch, int turnOn) {
        if (turnOn == 1) {
            alarmSwitch.setOn(true);
        } else {
            alarmSwitch.setOn(false);
        }
    }

    /**
     * Back returns to the settings screen with result 3006; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SystemUtil.setResultWithStringExtra(context, DeviceSettingsActivity.class, TransitionRes.push_left_in, TransitionRes.push_right_out, null, null, 3006, true);
            // Returning true consumes the key, so the default back behaviour does not also run
            // after the result is set.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
