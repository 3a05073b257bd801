/*
 * Lets the user pick a sleep start and end time on scrolling wheels, then stores it and sends it
 * to the current device. initData loads the settings (from the "time" intent extra, else from the
 * synced user) and the 24-hour flag. initViews then inflates either 24-hour hour and minute wheels
 * or a 12-hour set with AM/PM wheels. Listeners keep startHour, startMinute, endHour and endMinute
 * in 24-hour form. Saving writes these four fields into a new SleepEntity and a four-byte device
 * command, while back returns the settings as they were loaded.
 */
package com.syveria.ledwifiweather.view;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syveria.ledwifiweather.customview.wheelview.WheelView;
import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.Entity;
import com.syveria.ledwifiweather.entity.SleepEntity;

import java.util.ArrayList;
import java.util.List;

import app.core.ActivityStack;
import app.core.DeviceListManager;
import app.core.DeviceSync;
import app.res.IdRes;
import app.res.LayoutRes;
import res.StringRes;
import app.res.TransitionRes;
import app.util.Logger;
import app.util.SystemUtil;
import app.wheel.ListWheelAdapter;
import app.wheel.NumericWheelAdapter;
import app.wheel.OnWheelChangedListener;
import app.wheel.OnWheelScrollListener;

public class SleepTimeActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	private SleepEntity sleep;
	/**
	 * The chosen times are kept in 24-hour form (hours 0-23, minutes 0-59) in both wheel modes,
	 * and these four fields are what saveSleepSettings writes.
	 */
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
	/**
	 * Copied from the user's 24-hour flag: 1 selects the 24-hour wheels and any other value the
	 * 12-hour wheels. It is also saved as the new entity's time type.
	 */
	private int timeType;
	/**
	 * 0 means AM and 1 means PM, matching the order of the items on the AM/PM wheels.
	 */
	private int startAmPm;
	private int endAmPm;
	/**
	 * Index on a 12-hour hour wheel: indexes 0-10 stand for hours 1-11 and index 11 stands for 12
	 * o'clock.
	 */
	private int startHourIndex;
	private int endHourIndex;
	/**
	 * Scratch position shared by both minute wheels in 12-hour mode. The values that are kept are
	 * startMinute and endMinute.
	 */
	private int minuteIndex;
	private View headerView;
	/**
	 * Assigned only in 12-hour mode, so in 24-hour mode the AM/PM wheels stay null.
	 */
	private WheelView startAmPmWheel;
	private WheelView endAmPmWheel;
	private WheelView startHourWheel;
	private WheelView startMinuteWheel;
	private WheelView endHourWheel;
	private WheelView endMinuteWheel;

	/**
	 * The settings as loaded, handed back unchanged when the user leaves with back.
	 */
	private SleepEntity initialSleep;

	@Override
	public void onCommandSent(int cmdId) {
		// Only command id 36 is handled. The user's sleep settings are re-read from DeviceSync and
		// the wheels are moved to them.
		if (cmdId == 36) {
			sleep = DeviceSync.getInstance().getUser().getSleep();
			// Reset here as well, so back now returns the refreshed settings rather than the ones
			// the screen opened with.
			initialSleep = sleep;

			this.startHour = sleep.getStartH();
			this.startMinute = sleep.getStartM();
			this.endHour = sleep.getEndH();
			this.endMinute = sleep.getEndM();

			// Branches on the 24-hour flag the wheels were picked by (1 is 24-hour) and moves them
			// on the UI thread, as this arrives from the network.
			runOnUiThread(() -> {
				if (timeType != 1) {

					// Hours 12-23 are PM. Example: startHour 15 gives startAmPm 1 and hourToIndex
					// gives index 2.
					if (startHour > 11) {
						startAmPm = 1;
					} else {
						startAmPm = 0;
					}
					startHourIndex = hourToIndex(startHour);
					Logger.debug("sleepTime", startHour + " " + startHourIndex);
					startAmPmWheel.moveToItem(startAmPm, true);
					startHourWheel.moveToItem(startHourIndex, true);
					// The minute wheels run from 0 to 59, so the minute itself is its index.
					startMinuteWheel.moveToItem(startMinute, true);

					if (endHour > 11) {
						endAmPm = 1;
					} else {
						endAmPm = 0;
					}
					endHourIndex = hourToIndex(endHour);
					endAmPmWheel.moveToItem(endAmPm, true);
					endHourWheel.moveToItem(endHourIndex, true);
					endMinuteWheel.moveToItem(endMinute, true);
				} else {

					// The 24-hour hour wheels run from 0 to 23, so each hour is used directly as
					// its index.
					startHourWheel.moveToItem(startHour, true);
					startMinuteWheel.moveToItem(startMinute, true);
					endHourWheel.moveToItem(endHour, true);
					endMinuteWheel.moveToItem(endMinute, true);

				}
			});
		}

	}

	@Override
	void initData(Bundle state) {
		this.context = this;
		// Registered here and removed in onDestroy, so the stack holds this activity only while it
		// is alive.
		ActivityStack.getInstance().addActivity(this);
		@SuppressWarnings("unchecked")
		Entity<SleepEntity> timeEntity = (Entity<SleepEntity>) getIntent()
				.getSerializableExtra("time");
		// The caller's "time" extra takes priority. The synced user's settings are the fallback
		// when the extra or its value is missing.
		if (timeEntity != null) {
			sleep = timeEntity.getVar();
		}

		if (sleep == null) {
			sleep = DeviceSync.getInstance().getUser().getSleep();
		}

		this.initialSleep = sleep;
		startHour = sleep.getStartH();
		startMinute = sleep.getStartM();
		endHour = sleep.getEndH();
		endMinute = sleep.getEndM();
		// initViews reads sleep and timeType, so this data must be loaded before the views are
		// built.
		this.timeType = DeviceSync.getInstance().getUser().getHour_24();
	}

	@Override
	void initViews() {
		// set title bar text
		this.headerView = this.findViewById(IdRes.rlContainer);
		TextView txtTitle = headerView
				.findViewById(IdRes.txtTitleBarTitle);
		txtTitle.setText(this.getResources().getString(StringRes.sleepTimeTitle));
		// Each mode has its own pair of ViewStubs and its own wheel ids. A stub must be inflated
		// before findViewById can return the wheels inside it.
		if (timeType == 1) {

			ViewStub startStub = this
					.findViewById(IdRes.wheelStartStub24);
			ViewStub endStub = this.findViewById(IdRes.wheelEndStub24);

			startStub.inflate();
			endStub.inflate();

			LinearLayout startContainer = this
					.findViewById(IdRes.wheelStart);

			startHourWheel = startContainer
					.findViewById(IdRes.wheelHour);
			// Five rows show at once and the list wraps, so the wheel scrolls on from 23 to 0 and
			// from 59 to 0.
			startHourWheel.setVisibleItems(5);
			startHourWheel.setCyclic(true);
			startHourWheel.setLeftLine(true);
			
			startMinuteWheel = startContainer
					.findViewById(IdRes.wheelMinute);
			startMinuteWheel.setVisibleItems(5);
			startMinuteWheel.setCyclic(true);
			startMinuteWheel.setRightLine(true);

			LinearLayout endContainer = this
					.findViewById(IdRes.wheelEnd);
			endHourWheel = endContainer.findViewById(IdRes.wheelHour);
			endHourWheel.setVisibleItems(5);
			endHourWheel.setCyclic(true);
			endHourWheel.setLeftLine(true);
			
			endMinuteWheel = endContainer
					.findViewById(IdRes.wheelMinute);
			endMinuteWheel.setVisibleItems(5);
			endMinuteWheel.setCyclic(true);
			endMinuteWheel.setRightLine(true);
			
			setupTwentyFourHourWheels(sleep);

		} else {

			ViewStub startStub = this
					.findViewById(IdRes.wheelStartStub);
			ViewStub endStub = this.findViewById(IdRes.wheelEndStub);
			startStub.inflate();
			endStub.inflate();

			LinearLayout startContainer = this
					.findViewById(IdRes.wheelStart12);
			startAmPmWheel = startContainer
					.findViewById(IdRes.wheelAmPm);
			// The AM/PM wheel has only two items, so it shows three rows and does not wrap.
			startAmPmWheel.setVisibleItems(3);
			startAmPmWheel.setCyclic(false);
			startAmPmWheel.setLeftLine(true);
			
			startHourWheel = startContainer
					.findViewById(IdRes.wheelHour12);
			startHourWheel.setVisibleItems(5);
			startHourWheel.setCyclic(true);
			
			startMinuteWheel = startContainer
					.findViewById(IdRes.wheelMinute12);
			startMinuteWheel.setVisibleItems(5);
			startMinuteWheel.setCyclic(true);
			startMinuteWheel.setRightLine(true);
			
			LinearLayout endContainer = this
					.findViewById(IdRes.wheelEnd12);
			endAmPmWheel = endContainer.findViewById(IdRes.wheelAmPm);
			endAmPmWheel.setVisibleItems(3);
			endAmPmWheel.setCyclic(false);
			endAmPmWheel.setLeftLine(true);
			
			endHourWheel = endContainer.findViewById(IdRes.wheelHour12);
			endHourWheel.setVisibleItems(5);
			endHourWheel.setCyclic(true);
			
			endMinuteWheel = endContainer
					.findViewById(IdRes.wheelMinute12);
			endMinuteWheel.setVisibleItems(5);
			endMinuteWheel.setCyclic(true);
			endMinuteWheel.setRightLine(true);

			// The labels are added in AM, PM order, which makes item 0 mean AM and item 1 mean PM.
			String amStr = context.getResources().getString(StringRes.am);
			String pmStr = context.getResources().getString(StringRes.pm);

			List<String> items = new ArrayList<String>();
			items.add(amStr);
			items.add(pmStr);
			
			setupTwelveHourWheels(sleep, items);
		}
	}

	/**
	 * Fills the 12-hour wheels from the current fields and attaches listeners that turn the AM/PM
	 * choice plus the hour index back into a 24-hour hour. It needs initViews to have found all
	 * six wheels first.
	 */
	private void setupTwelveHourWheels(SleepEntity sleepEntity, List<String> items) {

		if (sleepEntity.getStartH() >= 12)
			startAmPm = 1;
		else
			startAmPm = 0;

		ListWheelAdapter amPmAdapter = new ListWheelAdapter(items);
		startAmPmWheel.setAdapter(amPmAdapter);
		startAmPmWheel.setCurrentItem(startAmPm);
		// When the AM/PM wheel stops, the hour is rebuilt from it and the stored hour index.
		// Example: PM with index 11 gives 12, AM with index 11 gives 0, and PM with index 4 gives
		// 17.
		startAmPmWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(WheelView wheel) {
				startAmPm = wheel.getCurrentItem();
				if (startAmPm == 0) {
					if (startHourIndex == 11)
						startHour = 0;
					else
						startHour = 1 + startHourIndex;
				} else {
					if (startHourIndex == 11)
						startHour = 12;
					else
						startHour = 13 + startHourIndex;
				}

			}

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}
		});
		// While the wheel is moving only startAmPm is tracked. startHour is recomputed only when
		// scrolling finishes.
		startAmPmWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				startAmPm = newValue;
				startAmPmWheel.moveToItem(startAmPm, true);
			}

		});

		// Same mapping as hourToIndex, except that an hour below 0 leaves startHourIndex
		// unchanged. Example: 0 gives 11, 12 gives 11 and 13 gives 0.
		if (startHour > 12) {
			startHourIndex = startHour - 13;
		} else if (startHour > 0 && startHour < 13) {
			startHourIndex = startHour - 1;
		} else if (startHour == 0) {
			startHourIndex = 11;
		}
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(1, 12, null,1);
		startHourWheel.setAdapter(hourAdapter);
		startHourWheel.setCurrentItem(startHourIndex);
		// When scrolling finishes, startHour is recomputed from the new index and the current
		// AM/PM choice, using the same rule as the AM/PM wheel.
		startHourWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(WheelView wheel) {
				startHourIndex = wheel.getCurrentItem();
				if (startAmPm == 0) {
					if (startHourIndex == 11)
						startHour = 0;
					else
						startHour = 1 + startHourIndex;
				} else {
					if (startHourIndex == 11)
						startHour = 12;
					else
						startHour = 13 + startHourIndex;
				}

			}

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}
		});
		startHourWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				startHourIndex = newValue;
				startHourWheel.moveToItem(startHourIndex, true);
			}

		});

		// minuteIndex is used first for the start minute and later overwritten for the end minute.
		// The start wheel's value is kept in startMinute.
		minuteIndex = startMinute;
		NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(0, 59);

		startMinuteWheel.setAdapter(minuteAdapter);
		startMinuteWheel.setCurrentItem(minuteIndex);
		startMinuteWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(WheelView wheel) {
				minuteIndex = wheel.getCurrentItem();
				startMinute = minuteIndex;

			}

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}
		});
		startMinuteWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				minuteIndex = newValue;
				startMinuteWheel.moveToItem(minuteIndex, true);
			}
		});

		// The end wheels mirror the start wheels, using endAmPm, endHourIndex and endHour in the
		// same roles.
		if (sleepEntity.getEndH() >= 12)
			endAmPm = 1;
		else
			endAmPm = 0;

		ListWheelAdapter endAmPmAdapter = new ListWheelAdapter(items);
		endAmPmWheel.setAdapter(endAmPmAdapter);
		endAmPmWheel.setCurrentItem(endAmPm);

		endAmPmWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(WheelView wheel) {
				endAmPm = wheel.getCurrentItem();
				if (endAmPm == 0) {
					if (endHourIndex == 11)
						endHour = 0;
					else
						endHour = 1 + endHourIndex;
				} else {
					if (endHourIndex == 11)
						endHour = 12;
					else
						endHour = 13 + endHourIndex;
				}

			}

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}
		});
		endAmPmWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				endAmPm = newValue;
				endAmPmWheel.moveToItem(endAmPm, true);
			}

		});

		// Example: endHour 7 gives index 6 and AM, and endHour 22 gives index 9 and PM.
		if (endHour > 12) {
			endHourIndex = endHour - 13;
		} else if (endHour > 0 && endHour < 13) {
			endHourIndex = endHour - 1;
		} else if (endHour == 0) {
			endHourIndex = 11;
		}

		NumericWheelAdapter endHourAdapter = new NumericWheelAdapter(1, 12,
				null, 1);
		endHourWheel.setAdapter(endHourAdapter);
		endHourWheel.setCurrentItem(endHourIndex);
		endHourWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(WheelView wheel) {
				endHourIndex = wheel.getCurrentItem();
				if (endAmPm == 0) {
					if (endHourIndex == 11)
						endHour = 0;
					else
						endHour = 1 + endHourIndex;
				} else {
					if (endHourIndex == 11)
						endHour = 12;
					else
						endHour = 13 + endHourIndex;
				}

			}

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}
		});
		endHourWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				endHourIndex = newValue;
				endHourWheel.moveToItem(endHourIndex, true);
			}

		});

		// This overwrites the start minute left in minuteIndex. startMinute itself is not touched.
		minuteIndex = endMinute;
		NumericWheelAdapter minuteEndAdapter = new NumericWheelAdapter(0, 59);

		endMinuteWheel.setAdapter(minuteEndAdapter);
		endMinuteWheel.setCurrentItem(minuteIndex);
		endMinuteWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(WheelView wheel) {
				minuteIndex = wheel.getCurrentItem();
				endMinute = minuteIndex;

			}

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}
		});
		endMinuteWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				minuteIndex = newValue;
				endMinuteWheel.moveToItem(minuteIndex, true);
			}

		});
	}

	/**
	 * In 24-hour mode each wheel's index equals its value, so the listeners copy it straight into
	 * the matching field with no conversion.
	 */
	private void setupTwentyFourHourWheels(SleepEntity sleepEntity) {
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(0, 23);
		startHourWheel.setAdapter(hourAdapter);
		startHourWheel.setCurrentItem(startHour);
		startHourWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(WheelView wheel) {

				startHour = wheel.getCurrentItem();
			}

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}
		});
		startHourWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				startHour = newValue;
				startHourWheel.moveToItem(startHour, true);
			}

		});

		NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(0, 59);

		startMinuteWheel.setAdapter(minuteAdapter);
		startMinuteWheel.setCurrentItem(startMinute);
		startMinuteWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(WheelView wheel) {

				startMinute = wheel.getCurrentItem();
			}

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}
		});
		startMinuteWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				startMinute = newValue;
				startMinuteWheel.moveToItem(startMinute, true);
			}

		});

		
		NumericWheelAdapter endHourAdapter = new NumericWheelAdapter(0, 23);
		endHourWheel.setAdapter(endHourAdapter);
		endHourWheel.setCurrentItem(endHour);
		endHourWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(WheelView wheel) {

				endHour = wheel.getCurrentItem();
			}

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}
		});
		endHourWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				endHour = newValue;
				endHourWheel.moveToItem(endHour, true);
			}

		});

		NumericWheelAdapter endMinuteAdapter = new NumericWheelAdapter(0, 59);

		endMinuteWheel.setAdapter(endMinuteAdapter);
		endMinuteWheel.setCurrentItem(endMinute);
		endMinuteWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(WheelView wheel) {

				endMinute = wheel.getCurrentItem();
			}

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}
		});
		endMinuteWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				endMinute = newValue;
				endMinuteWheel.moveToItem(endMinute, true);
			}

		});
	}

	@Override
	void bindListeners() {
		// Both buttons are looked up in the title bar container found in initViews, so that lookup
		// must already have run.
		headerView.findViewById(IdRes.btnBack).setOnClickListener(this);
		headerView.findViewById(IdRes.btnRight).setOnClickListener(this);

	}

	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Back returns the loaded settings to SleepModeActivity under the "time" key with code
		// 4001, discarding the wheel choices.
		if (id == IdRes.btnBack) {
			Entity<SleepEntity> timeEntity = new Entity<SleepEntity>();
			timeEntity.setVar(this.initialSleep);
			SystemUtil.setResultWithEntity(this.context, SleepModeActivity.class,
					TransitionRes.backIn, TransitionRes.backOut, timeEntity, "time",
					4001, true);
		} else if (id == IdRes.btnRight) {
			// Saving happens only when the current device's state is above 0. Otherwise the tap
			// does nothing and the screen stays open.
			if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
				saveSleepSettings();		
			}

		}

	}

	/**
	 * Builds the new settings from the four chosen time fields and timeType. The switch state,
	 * light, mac, name and produce name are copied from the loaded entity.
	 */
	private void saveSleepSettings() {

		SleepEntity newSleep = new SleepEntity();

		newSleep.setIsTurnon(sleep.getIsTurnon());
		newSleep.setTimeType(timeType);
		newSleep.setStartM(startMinute);
		newSleep.setStartH(startHour);
		newSleep.setEndH(endHour);
		newSleep.setEndM(endMinute);
		newSleep.setLight(sleep.getLight());
		newSleep.setMac(sleep.getMac());
		newSleep.setName(sleep.getName());
		newSleep.setProduceName(sleep.getProduceName());

		// The new entity is stored on the user and persisted before the device command is sent,
		// and that same entity is returned to the caller.
		DeviceSync.getInstance().getUser().setSleep(newSleep);
		DeviceSync.getInstance().saveSleep();

		// Four bytes in the order start hour, start minute, end hour, end minute, all in 24-hour
		// form. Values up to 59 fit a byte unchanged. Example: 22:30 to 07:00 gives 22, 30, 7, 0.
		byte[] contents = new byte[4];
		contents[0] = (byte) startHour;
		contents[1] = (byte) startMinute;
		contents[2] = (byte) endHour;
		contents[3] = (byte) endMinute;

		// Sent as command id 33 to the current device.
		DeviceListManager.getInstance().sendCommand(
				new CmdRequest(DeviceListManager.getInstance()
						.getCurrentDevice(), 33, contents));

		Entity<SleepEntity> timeEntity = new Entity<SleepEntity>();
		timeEntity.setVar(newSleep);
		SystemUtil.setResultWithEntity(this.context, SleepModeActivity.class,
				TransitionRes.backIn, TransitionRes.backOut, timeEntity, "time",
				4001, true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the unedited settings, just like the back button. Other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Sends the same result as the title bar back button and consumes the key, so the
			// default back handling does not run.
			Entity<SleepEntity> timeEntity = new Entity<SleepEntity>();
			timeEntity.setVar(this.initialSleep);
			SystemUtil.setResultWithEntity(this.context, SleepModeActivity.class,
					TransitionRes.backIn, TransitionRes.backOut, timeEntity, "time",
					4001, true);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStateChanged(int state) {

	}

	@Override
	int getTitleBarId() {
		return IdRes.titlebar_sleep_time;
	}

	@Override
	int getLayoutId() {
		return LayoutRes.activity_sleep_time;
	}
	
	/**
	 * Maps a 24-hour hour to a 12-hour wheel index: 13-23 go to 0-10, 1-12 go to 0-11, and
	 * anything else (0 or below) goes to 11. Example: 18 gives 5 and 0 gives 11.
	 */
	private int hourToIndex(int nHour) {
		int nIndex = 0;

		if (nHour > 12) {
			nIndex = nHour - 13;
		} else if (nHour > 0 && nHour < 13) {
			nIndex = nHour - 1;
		} else {
			nIndex = 11;
		}
		return nIndex;
	}
}
