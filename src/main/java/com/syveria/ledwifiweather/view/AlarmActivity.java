/*
 * Lets the user edit the time and repeat days of one of five alarm slots held in a shared
 * AlarmEntity. initData copies the chosen slot into the hour, minute and cycleDays fields.
 * initViews builds 24-hour or 12-hour wheels and day buttons from those fields, and bindListeners
 * needs the buttons initViews found, so the three must run in that order. Listeners keep the
 * fields current. Save writes them back, sends a per-slot command to the current device and
 * returns the entity to AlarmSettingsActivity. Device state changes enable or disable the day
 * buttons, and a 0x24 command reloads the slot.
 */
package com.syveria.ledwifiweather.view;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syveria.ledwifiweather.R;
import com.syveria.ledwifiweather.customview.wheelview.WheelView;
import com.syveria.ledwifiweather.entity.AlarmEntity;
import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.Entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.ActivityStack;
import app.core.DeviceListManager;
import app.core.DeviceSync;

import app.wheel.ListWheelAdapter;
import app.wheel.NumericWheelAdapter;
import app.wheel.OnWheelChangedListener;
import app.wheel.OnWheelScrollListener;

import app.util.Logger;
import app.util.SleepFormatter;
import app.util.SystemUtil;
import app.util.ToastUtil;

public class AlarmActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		View.OnTouchListener {

	/**
	 * The activity itself, set in initData and used for resources, toasts and the result call.
	 */
	private Context context;
	/**
	 * Container found in initViews that holds the back and save views and the title text;
	 * bindListeners reads it, so it must be set first.
	 */
	private View headerView;
	/**
	 * alarm carries all five slots. originalAlarm is assigned the same reference, not a copy, so
	 * later changes saveAlarm makes to alarm are also seen through originalAlarm.
	 */
	private AlarmEntity alarm, originalAlarm;
	/**
	 * Day numbers 1 to 7 as Integer objects for the edited slot. Day clicks add and remove
	 * entries, and saveAlarm encodes the list.
	 */
	private List cycleDays;
	/**
	 * Labels from the week_array resource; entries 0 to 6 label buttons 1 to 7, so the array needs
	 * at least seven entries.
	 */
	private String[] weekNames;
	/**
	 * The picked time as 0-23 and 0-59. Wheel listeners update it and saveAlarm sends it.
	 */
	private int hour, minute;
	/**
	 * 1 selects the 24-hour wheels; any other value selects the AM/PM layout.
	 */
	private int is24Hour;
	/**
	 * Set only when is24Hour is 1; otherwise they stay null.
	 */
	private WheelView hour24Wheel, minute24Wheel;

	/**
	 * Set only when is24Hour is not 1, mirroring the branch in initViews and refreshPickers.
	 */
	private WheelView periodWheel, hour12Wheel, minuteWheel;

	/**
	 * Wheel positions: periodIndex 0 is the first list entry (AM) and 1 the second (PM);
	 * hour12Index 0..11 shows 1..12; minuteIndex equals the minute.
	 */
	private int periodIndex = 0, hour12Index = 0, minuteIndex = 0;

	/**
	 * Each flag is set by onCheckedChanged and read by onClick to tell whether the button was
	 * checked by the same click; see onClick.
	 */
	private boolean cycleChecked1;
	private boolean cycleChecked2;
	private boolean cycleChecked3;
	private boolean cycleChecked4;
	private boolean cycleChecked5;
	private boolean cycleChecked6;
	private boolean cycleChecked7;

	private RadioButton cycleButton1, cycleButton2, cycleButton3, cycleButton4, cycleButton5, cycleButton6, cycleButton7;

	/**
	 * Slot number 1 to 5, replaced in initData by the intent's value.
	 */
	private int alarmIndex = 1;

	@Override
	void initData(Bundle savedInstanceState) {
		context = AlarmActivity.this;
		ActivityStack.getInstance().addActivity(this);
		// The alarm held by DeviceSync takes priority; the intent's copy is used only when
		// DeviceSync has none.
		alarm = DeviceSync.getInstance().getUser().getAlarm();
		Entity entity = (Entity) getIntent().getSerializableExtra("alarm");
		if (alarm == null && entity != null) {
			alarm = (AlarmEntity) entity.getVar();
		}
		Logger.d("AlarmActivity", "单一闹钟设置："+alarm.toString());
		originalAlarm = alarm;
		weekNames = getResources().getStringArray(R.array.week_array);
		// The slot comes from the intent Entity, so this line needs the "alarm" extra even when
		// DeviceSync supplied the alarm.
		alarmIndex = entity.getAlarm();
		// Only slots 1 to 5 are read; any other value leaves hour and minute at 0 and cycleDays
		// null, and checkCycleButtons then changes nothing.
		if (alarmIndex == 1) {
			hour = alarm.getHour1();
			minute = alarm.getMin1();
			cycleDays = SleepFormatter.toDayList(alarm.getCycleWeek1());
		} else if (alarmIndex == 2) {
			hour = alarm.getHour2();
			minute = alarm.getMin2();
			cycleDays = SleepFormatter.toDayList(alarm.getCycleWeek2());
		} else if (alarmIndex == 3) {
			hour = alarm.getHour3();
			minute = alarm.getMin3();
			cycleDays = SleepFormatter.toDayList(alarm.getCycleWeek3());
		} else if (alarmIndex == 4) {
			hour = alarm.getHour4();
			minute = alarm.getMin4();
			cycleDays = SleepFormatter.toDayList(alarm.getCycleWeek4());
		} else if (alarmIndex == 5) {
			hour = alarm.getHour5();
			minute = alarm.getMin5();
			cycleDays = SleepFormatter.toDayList(alarm.getCycleWeek5());
		}
		// Read here because initViews uses it to choose the layout.
		is24Hour = entity.getAlarm24Time();
	}

	@Override
	void bindListeners() {
		// The back and save views live inside headerView, not directly in the activity layout.
		headerView.findViewById(R.id.back).setOnClickListener(this);
		headerView.findViewById(R.id.save).setOnClickListener(this);

		// Each button gets both listeners: the checked-change callback records the state the click
		// produced, and onClick then decides the final state.
		cycleButton1.setOnClickListener(this);
		cycleButton1.setOnCheckedChangeListener(this);
		cycleButton2.setOnClickListener(this);
		cycleButton2.setOnCheckedChangeListener(this);
		cycleButton3.setOnClickListener(this);
		cycleButton3.setOnCheckedChangeListener(this);
		cycleButton4.setOnClickListener(this);
		cycleButton4.setOnCheckedChangeListener(this);
		cycleButton5.setOnClickListener(this);
		cycleButton5.setOnCheckedChangeListener(this);
		cycleButton6.setOnClickListener(this);
		cycleButton6.setOnCheckedChangeListener(this);
		cycleButton7.setOnClickListener(this);
		cycleButton7.setOnCheckedChangeListener(this);
		// The buttons start usable or not from the device's state at bind time; onStateChanged
		// updates them later.
		updateCycleButtons(DeviceListManager.getInstance().getCurrentDevice().getState());
	}

	@Override
	void initViews() {
		headerView = findViewById(R.id.view_alarmsetting);
		((TextView) headerView.findViewById(R.id.alarmTitle)).setText(getAlarmTitle(alarmIndex));
		// Only one ViewStub is inflated, so only one set of wheels exists for this activity.
		if (is24Hour == 1) {
			((ViewStub) findViewById(R.id.viewstub_24hours)).inflate();
			hour24Wheel = findViewById(R.id.hours24);
			hour24Wheel.setCyclic(true);
			hour24Wheel.setVisibleItems(5);
			hour24Wheel.setLeftLine(true);
			minute24Wheel = findViewById(R.id.minutes24);
			minute24Wheel.setCyclic(true);
			minute24Wheel.setVisibleItems(5);
			minute24Wheel.setRightLine(true);
			initHour24Wheels();
		} else {
			((ViewStub) findViewById(R.id.viewstub_12hours)).inflate();
			periodWheel = findViewById(R.id.period);
			hour12Wheel = findViewById(R.id.hours12);
			minuteWheel = findViewById(R.id.minutes);
			// The AM/PM wheel is not cyclic because it has just two entries; hour and minute
			// wheels wrap around.
			periodWheel.setCyclic(false);
			periodWheel.setVisibleItems(3);
			periodWheel.setLeftLine(true);
			hour12Wheel.setCyclic(true);
			hour12Wheel.setVisibleItems(5);
			minuteWheel.setCyclic(true);
			minuteWheel.setVisibleItems(5);
			minuteWheel.setRightLine(true);
			// 设置AM/PM
			String am = context.getResources().getString(R.string.am);
			String pm = context.getResources().getString(R.string.pm);
			List amPm = new ArrayList();
			amPm.add(am);
			amPm.add(pm);
			// The list order fixes the index mapping: position 0 is AM and 1 is PM.
			initHour12Wheels(amPm);
		}

		// The buttons are looked up after the wheels but before bindListeners, which attaches
		// listeners to them.
		cycleButton1 = findViewById(R.id.cycleButton1);
		cycleButton1.setText(weekNames[0]);
		cycleButton2 = findViewById(R.id.cycleButton2);
		cycleButton2.setText(weekNames[1]);
		cycleButton3 = findViewById(R.id.cycleButton3);
		cycleButton3.setText(weekNames[2]);
		cycleButton4 = findViewById(R.id.cycleButton4);
		cycleButton4.setText(weekNames[3]);
		cycleButton5 = findViewById(R.id.cycleButton5);
		cycleButton5.setText(weekNames[4]);
		cycleButton6 = findViewById(R.id.cycleButton6);
		cycleButton6.setText(weekNames[5]);
		cycleButton7 = findViewById(R.id.cycleButton7);
		cycleButton7.setText(weekNames[6]);
		// This runs before bindListeners, so checking buttons here does not reach onCheckedChanged
		// and every cycleChecked flag stays false.
		checkCycleButtons(cycleDays);
	}

	private void updateCycleButtons(final int state) {
		// runOnUiThread runs the block at once on the UI thread or posts it from another thread.
		// Only state 0 disables the buttons, while the click handlers separately require a state
		// above 0.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// while the device is offline the buttons only show a hint on touch
				if (state == 0) {
					cycleButton1.setClickable(false);
					cycleButton2.setClickable(false);
					cycleButton3.setClickable(false);
					cycleButton4.setClickable(false);
					cycleButton5.setClickable(false);
					cycleButton6.setClickable(false);
					cycleButton7.setClickable(false);
					cycleButton1.setOnTouchListener(AlarmActivity.this);
					cycleButton2.setOnTouchListener(AlarmActivity.this);
					cycleButton3.setOnTouchListener(AlarmActivity.this);
					cycleButton4.setOnTouchListener(AlarmActivity.this);
					cycleButton5.setOnTouchListener(AlarmActivity.this);
					cycleButton6.setOnTouchListener(AlarmActivity.this);
					cycleButton7.setOnTouchListener(AlarmActivity.this);
				} else {
					cycleButton1.setClickable(true);
					cycleButton2.setClickable(true);
					cycleButton3.setClickable(true);
					cycleButton4.setClickable(true);
					cycleButton5.setClickable(true);
					cycleButton6.setClickable(true);
					cycleButton7.setClickable(true);
					cycleButton1.setOnTouchListener(null);
					cycleButton2.setOnTouchListener(null);
					cycleButton3.setOnTouchListener(null);
					cycleButton4.setOnTouchListener(null);
					cycleButton5.setOnTouchListener(null);
					cycleButton6.setOnTouchListener(null);
					cycleButton7.setOnTouchListener(null);
				}
			}
		});
	}

	/**
	 * Checks the days in the list and unchecks the others. A null list leaves every button as it
	 * is.
	 */
	private void checkCycleButtons(final List days) {
		// Works on the UI thread because it changes view state; calls made from the UI thread run
		// immediately.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (alarm == null || days == null)
					return;
				RadioButton[] buttons = { cycleButton1, cycleButton2, cycleButton3, cycleButton4, cycleButton5, cycleButton6, cycleButton7 };
				// Unchecks the missing days first, then checks the listed ones. With days [1, 5],
				// buttons 2, 3, 4, 6 and 7 end unchecked, and 1 and 5 end checked. Values outside
				// 1 to 7 are ignored.
				for (int day = 1; day <= 7; day++)
					if (!days.contains(day))
						buttons[day - 1].setChecked(false);
				for (Iterator i = days.iterator(); i.hasNext();) {
					switch ((Integer) (i.next())) {
					case 1:
						cycleButton1.setChecked(true);
						break;

					case 2:
						cycleButton2.setChecked(true);
						break;

					case 3:
						cycleButton3.setChecked(true);
						break;

					case 4:
						cycleButton4.setChecked(true);
						break;

					case 5:
						cycleButton5.setChecked(true);
						break;

					case 6:
						cycleButton6.setChecked(true);
						break;

					case 7:
						cycleButton7.setChecked(true);
						break;

					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * Device state callback; the value is passed through unchanged to updateCycleButtons.
	 */
	@Override
	public void onStateChanged(int state) {
		updateCycleButtons(state);
	}

	private void initHour12Wheels(List amPm) {
		// Hours 12 to 23 are PM, so hour 12 is 12 PM and hour 0 stays AM.
		if (hour >= 12) {
			periodIndex = 1;
		}
		ListWheelAdapter periodAdapter = new ListWheelAdapter(amPm);
		periodWheel.setAdapter(periodAdapter);
		periodWheel.setCurrentItem(periodIndex);
		periodWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Recomputes the 24-hour value from both wheels when the period wheel stops. AM
				// with index 11 (showing 12) gives 0, and AM index 6 gives 7. PM index 11 gives
				// 12, and PM index 2 (showing 3) gives 15.
				periodIndex = wheel.getCurrentItem();
				if (periodIndex == 0) {
					if (hour12Index == 11) {
						hour = 0;
					} else {
						hour = hour12Index + 1;
					}
				} else {
					if (hour12Index == 11) {
						hour = 12;
					} else {
						hour = hour12Index + 13;
					}
				}
			}
		});
		// Changing listeners only track the position. The hour field is recomputed only when
		// scrolling finishes.
		periodWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView widget, int oldValue, int newValue) {
				periodIndex = newValue;
				periodWheel.setCurrentItem(periodIndex, true);
			}
		});
		// Inverse of the mapping above. Hour 15 gives index 2, which shows 3. Hour 12 gives index
		// 11, which shows 12 with PM. Hour 0 gives index 11 with AM.
		if (hour > 12) {
			hour12Index = hour - 13;
		} else if (hour > 0 && hour <= 12) {
			hour12Index = hour - 1;
		} else if (hour == 0) {
			hour12Index = 11;
		}
		// 设置初始化的小时并设置小时的监听事件
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(1, 12, null, 1);
		// The adapter shows 1 to 12, so the item index is one less than the number shown.
		hour12Wheel.setAdapter(hourAdapter);
		hour12Wheel.setCurrentItem(hour12Index);
		hour12Wheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Uses the periodIndex last stored, so the combination is right whichever wheel
				// stopped last.
				hour12Index = wheel.getCurrentItem();
				if (periodIndex == 0) {
					if (hour12Index == 11) {
						hour = 0;
					} else {
						hour = hour12Index + 1;
					}
				} else {
					if (hour12Index == 11) {
						hour = 12;
					} else {
						hour = hour12Index + 13;
					}
				}
			}
		});
		hour12Wheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				hour12Index = newValue;
				hour12Wheel.setCurrentItem(hour12Index, true);
			}
		});
		// 设置分钟监听事件
		minuteIndex = minute;
		// Values run from 0 to 59, so the index equals the minute and minute = minuteIndex needs
		// no conversion.
		NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(0, 59);
		minuteWheel.setAdapter(minuteAdapter);
		minuteWheel.setCurrentItem(minuteIndex);
		minuteWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				minuteIndex = wheel.getCurrentItem();
				minute = minuteIndex;
			}
		});
		minuteWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView widget, int oldValue, int newValue) {
				minuteIndex = newValue;
				minuteWheel.setCurrentItem(minuteIndex, true);
			}
		});
	}

	private void initHour24Wheels() {
		// Values 0 to 23 start at zero, so the wheel index is the hour itself.
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(0, 23);
		hour24Wheel.setAdapter(hourAdapter);
		hour24Wheel.setCurrentItem(hour);
		hour24Wheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				hour = wheel.getCurrentItem();
			}
		});
		hour24Wheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView widget, int oldValue, int newValue) {
				// Unlike the 12-hour wheels, changes write hour and minute directly, so the fields
				// are current even before scrolling stops.
				hour = newValue;
				hour24Wheel.setCurrentItem(hour, true);
			}
		});
		// set minute adapter and listeners
		NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(0, 59);
		// Same adapter range as the 12-hour minute wheel; the index is the minute.
		minute24Wheel.setAdapter(minuteAdapter);
		minute24Wheel.setCurrentItem(minute);
		minute24Wheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				minute = wheel.getCurrentItem();
			}
		});
		minute24Wheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView widget, int oldValue, int newValue) {
				minute = newValue;
				minute24Wheel.setCurrentItem(minute, true);
			}
		});
	}

	/**
	 * Pushes the hour, minute and cycleDays fields back onto the views after a reload; it touches
	 * views, so callers run it on the UI thread.
	 */
	private void refreshPickers() {
		checkCycleButtons(cycleDays);
		minuteIndex = minute;
		if (is24Hour != 1) {
			// The same index mapping as initHour12Wheels. Hour 13 gives PM and index 0, which
			// shows 1.
			periodIndex = hour >= 12 ? 1 : 0;
			if (hour > 12) {
				periodIndex = 1;
				hour12Index = hour - 13;
			} else if (hour > 0 && hour < 13) {
				hour12Index = hour - 1;
			} else if (hour == 0) {
				hour12Index = 11;
			}
			periodWheel.setCurrentItem(periodIndex, true);
			hour12Wheel.setCurrentItem(hour12Index);
			minuteWheel.setCurrentItem(minuteIndex, true);
		} else {
			// In 24-hour mode hour12Index just holds the 0-23 hour, which is also the wheel index.
			hour12Index = hour;
			hour24Wheel.setCurrentItem(hour12Index);
			minute24Wheel.setCurrentItem(minuteIndex, true);
		}
	}

	@Override
	public void onCommandSent(int cmd) {
		// Only 0x24 is handled here.
		switch (cmd) {
		// Reloads the slot from DeviceSync and redraws it on the UI thread (this comes from the
		// network), and resets the back result to the reloaded alarm. Other commands are ignored.
		case 0x24:
			alarm = DeviceSync.getInstance().getUser().getAlarm();
			originalAlarm = alarm;
			if (alarmIndex == 1) {
				hour = alarm.getHour1();
				minute = alarm.getMin1();
				cycleDays = SleepFormatter.toDayList(alarm.getCycleWeek1());
			} else if (alarmIndex == 2) {
				hour = alarm.getHour2();
				minute = alarm.getMin2();
				cycleDays = SleepFormatter.toDayList(alarm.getCycleWeek2());
			} else if (alarmIndex == 3) {
				hour = alarm.getHour3();
				minute = alarm.getMin3();
				cycleDays = SleepFormatter.toDayList(alarm.getCycleWeek3());
			} else if (alarmIndex == 4) {
				hour = alarm.getHour4();
				minute = alarm.getMin4();
				cycleDays = SleepFormatter.toDayList(alarm.getCycleWeek4());
			} else if (alarmIndex == 5) {
				hour = alarm.getHour5();
				minute = alarm.getMin5();
				cycleDays = SleepFormatter.toDayList(alarm.getCycleWeek5());
			}
			runOnUiThread(() -> refreshPickers());
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Records only the latest checked state of each day button; the day list itself is updated
		// in onClick.
		int viewId = buttonView.getId();
		if (viewId == R.id.cycleButton1) {
			cycleChecked1 = isChecked;
		} else if (viewId == R.id.cycleButton2) {
			cycleChecked2 = isChecked;
		} else if (viewId == R.id.cycleButton3) {
			cycleChecked3 = isChecked;
		} else if (viewId == R.id.cycleButton4) {
			cycleChecked4 = isChecked;
		} else if (viewId == R.id.cycleButton5) {
			cycleChecked5 = isChecked;
		} else if (viewId == R.id.cycleButton6) {
			cycleChecked6 = isChecked;
		} else if (viewId == R.id.cycleButton7) {
			cycleChecked7 = isChecked;
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.back) {
			// Returns the alarm unchanged in intent, with its slot, without sending anything to the
			// device.
			Entity entity = new Entity();
			entity.setVar(originalAlarm);
			entity.setAlarm(alarmIndex);
			SystemUtil.setResultWithEntity(context, AlarmSettingsActivity.class, R.anim.anim_enter, R.anim.anim_exit, entity, "alarm",
					2001, true);
		} else if (viewId == R.id.save) {
			// Only a state above 0 allows saving; otherwise nothing is written or sent.
			if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
				Entity entity = saveAlarm();
				SystemUtil.setResultWithEntity(context, AlarmSettingsActivity.class, R.anim.anim_enter, R.anim.anim_exit, entity, "alarm",
						2001, true);
			} else {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		} else if (viewId == R.id.cycleButton1) {
			if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
				// A RadioButton click only checks, never unchecks, and onCheckedChanged runs
				// before this handler. Unchecked button: the click checks it and sets the flag
				// true, so this branch clears the flag and adds the day. Checked button: the click
				// changes nothing and the flag is false, so the else branch unchecks it. That
				// uncheck resets the flag to false, and the day is removed.
				if (cycleChecked1) {
					cycleChecked1 = false;
					cycleButton1.setChecked(true);
					if (!cycleDays.contains(1))
						cycleDays.add(Integer.valueOf(1));
				} else {
					cycleChecked1 = true;
					cycleButton1.setChecked(false);
					if (cycleDays.contains(1))
						cycleDays.remove(Integer.valueOf(1));
				}
			} else {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		} else if (viewId == R.id.cycleButton2) {
			if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
				if (cycleChecked2) {
					cycleChecked2 = false;
					cycleButton2.setChecked(true);
					if (!cycleDays.contains(2))
						cycleDays.add(Integer.valueOf(2));
				} else {
					cycleChecked2 = true;
					cycleButton2.setChecked(false);
					if (cycleDays.contains(2))
						cycleDays.remove(Integer.valueOf(2));
				}
			} else {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		} else if (viewId == R.id.cycleButton3) {
			if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
				if (cycleChecked3) {
					cycleChecked3 = false;
					cycleButton3.setChecked(true);
					if (!cycleDays.contains(3))
						cycleDays.add(Integer.valueOf(3));
				} else {
					cycleChecked3 = true;
					cycleButton3.setChecked(false);
					if (cycleDays.contains(3))
						cycleDays.remove(Integer.valueOf(3));
				}
			} else {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		} else if (viewId == R.id.cycleButton4) {
			if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
				if (cycleChecked4) {
					cycleChecked4 = false;
					cycleButton4.setChecked(true);
					if (!cycleDays.contains(4))
						cycleDays.add(Integer.valueOf(4));
				} else {
					cycleChecked4 = true;
					cycleButton4.setChecked(false);
					if (cycleDays.contains(4))
						cycleDays.remove(Integer.valueOf(4));
				}
			} else {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		} else if (viewId == R.id.cycleButton5) {
			if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
				if (cycleChecked5) {
					cycleChecked5 = false;
					cycleButton5.setChecked(true);
					if (!cycleDays.contains(5))
						cycleDays.add(Integer.valueOf(5));
				} else {
					cycleChecked5 = true;
					cycleButton5.setChecked(false);
					if (cycleDays.contains(5))
						cycleDays.remove(Integer.valueOf(5));
				}
			} else {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		} else if (viewId == R.id.cycleButton6) {
			if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
				if (cycleChecked6) {
					cycleChecked6 = false;
					cycleButton6.setChecked(true);
					if (!cycleDays.contains(6))
						cycleDays.add(Integer.valueOf(6));
				} else {
					cycleChecked6 = true;
					cycleButton6.setChecked(false);
					if (cycleDays.contains(6))
						cycleDays.remove(Integer.valueOf(6));
				}
			} else {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		} else if (viewId == R.id.cycleButton7) {
			if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
				if (cycleChecked7) {
					cycleChecked7 = false;
					cycleButton7.setChecked(true);
					if (!cycleDays.contains(7))
						cycleDays.add(Integer.valueOf(7));
				} else {
					cycleChecked7 = true;
					cycleButton7.setChecked(false);
					if (cycleDays.contains(7))
						cycleDays.remove(Integer.valueOf(7));
				}
			} else {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		}
	}

	@Override
	int getTitleBarId() {
		return R.id.view_title_bar;
	}

	@Override
	int getLayoutId() {
		return R.layout.activity_alarm;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key gives the same result as the back view and consumes the event so
		// the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Entity entity = new Entity();
			entity.setVar(originalAlarm);
			entity.setAlarm(alarmIndex);
			SystemUtil.setResultWithEntity(context, AlarmSettingsActivity.class, R.anim.anim_enter, R.anim.anim_exit, entity, "alarm",
					2001, true);
			return true;
		}
		// Other keys keep their default behaviour.
		return super.onKeyDown(keyCode, event);
	}

	private String getAlarmTitle(int slot) {
		// Slots outside 1 to 5 get an empty title.
		String label = "";
		switch (slot) {
		case 1:
			label = getResources().getString(R.string.alarm1);
			break;
		case 2:
			label = getResources().getString(R.string.alarm2);
			break;
		case 3:
			label = getResources().getString(R.string.alarm3);
			break;
		case 4:
			label = getResources().getString(R.string.alarm4);
			break;
		case 5:
			label = getResources().getString(R.string.alarm5);
			break;
		}
		return label;
	}

	private Entity saveAlarm() {
		// Encodes the current day list before any slot field is written.
		int cycle = SleepFormatter.toCycleWeek(cycleDays);
		Entity entity = new Entity();
		// each alarm slot is written with its own command code
		if (alarmIndex == 1) {
			// Sets the fields on the local alarm and on DeviceSync's alarm. When DeviceSync
			// supplied the alarm in initData, both refer to the same object.
			alarm.setHour1(hour);
			alarm.setMin1(minute);
			alarm.setCycleWeek1(cycle);
			DeviceSync.getInstance().getUser().getAlarm().setHour1(hour);
			DeviceSync.getInstance().getUser().getAlarm().setMin1(minute);
			DeviceSync.getInstance().getUser().getAlarm().setCycleWeek1(cycle);
			// Payload is four bytes: slot, hour, minute, cycle. The byte casts keep only the low 8
			// bits of each value; hour and minute always fit.
			DeviceListManager
					.getInstance()
					.sendCommand(
							new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 0x0F, new byte[] { (byte) alarmIndex, (byte) hour,
									(byte) minute, (byte) cycle }));
		} else if (alarmIndex == 2) {
			alarm.setHour2(hour);
			alarm.setMin2(minute);
			alarm.setCycleWeek2(cycle);
			DeviceSync.getInstance().getUser().getAlarm().setHour2(hour);
			DeviceSync.getInstance().getUser().getAlarm().setMin2(minute);
			DeviceSync.getInstance().getUser().getAlarm().setCycleWeek2(cycle);
			DeviceListManager
					.getInstance()
					.sendCommand(
							new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 0x10, new byte[] { (byte) alarmIndex, (byte) hour,
									(byte) minute, (byte) cycle }));
		} else if (alarmIndex == 3) {
			alarm.setHour3(hour);
			alarm.setMin3(minute);
			alarm.setCycleWeek3(cycle);
			DeviceSync.getInstance().getUser().getAlarm().setHour3(hour);
			DeviceSync.getInstance().getUser().getAlarm().setMin3(minute);
			DeviceSync.getInstance().getUser().getAlarm().setCycleWeek3(cycle);
			DeviceListManager
					.getInstance()
					.sendCommand(
							new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 0x11, new byte[] { (byte) alarmIndex, (byte) hour,
									(byte) minute, (byte) cycle }));
		} else if (alarmIndex == 4) {
			alarm.setHour4(hour);
			alarm.setMin4(minute);
			alarm.setCycleWeek4(cycle);
			DeviceSync.getInstance().getUser().getAlarm().setHour4(hour);
			DeviceSync.getInstance().getUser().getAlarm().setMin4(minute);
			DeviceSync.getInstance().getUser().getAlarm().setCycleWeek4(cycle);
			DeviceListManager
					.getInstance()
					.sendCommand(
							new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 0x12, new byte[] { (byte) alarmIndex, (byte) hour,
									(byte) minute, (byte) cycle }));
		} else if (alarmIndex == 5) {
			alarm.setHour5(hour);
			alarm.setMin5(minute);
			alarm.setCycleWeek5(cycle);
			DeviceSync.getInstance().getUser().getAlarm().setHour5(hour);
			DeviceSync.getInstance().getUser().getAlarm().setMin5(minute);
			DeviceSync.getInstance().getUser().getAlarm().setCycleWeek5(cycle);
			DeviceListManager
					.getInstance()
					.sendCommand(
							new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 0x13, new byte[] { (byte) alarmIndex, (byte) hour,
									(byte) minute, (byte) cycle }));
		}
		// Built after the slot fields are written, so the result carries the new time. A slot
		// outside 1 to 5 writes and sends nothing but still returns the entity.
		entity.setAlarm(alarmIndex);
		entity.setVar(alarm);
		// Runs after the command is sent and both alarm copies are updated.
		DeviceSync.getInstance().saveAlarms();
		Logger.d("AlarmActivity", "alarm:" + alarm.toString());
		return entity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int viewId = v.getId();
		if (viewId == R.id.cycleButton1) {
			// Reached only while updateCycleButtons has made the buttons non-clickable. It runs
			// for each motion event of a touch, not just once per tap.
			if (!cycleButton1.isClickable()) {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		} else if (viewId == R.id.cycleButton2) {
			if (!cycleButton2.isClickable()) {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		} else if (viewId == R.id.cycleButton3) {
			if (!cycleButton3.isClickable()) {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		} else if (viewId == R.id.cycleButton4) {
			if (!cycleButton4.isClickable()) {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		} else if (viewId == R.id.cycleButton5) {
			if (!cycleButton5.isClickable()) {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		} else if (viewId == R.id.cycleButton6) {
			if (!cycleButton6.isClickable()) {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		} else if (viewId == R.id.cycleButton7) {
			if (!cycleButton7.isClickable()) {
				ToastUtil.show(context, context.getResources().getString(R.string.device_offline));
			}
		}
		// Returning false leaves the event to the button, which is non-clickable at this point and
		// so does not toggle.
		return false;
	}
}
