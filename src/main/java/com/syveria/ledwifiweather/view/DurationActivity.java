/*
 * Lets the user choose a display duration of 15, 30, 60 or 0 with a radio group, saves it on the
 * synced user and sends it to the current device. initData takes the starting value from the
 * intent (default 15) and replaces it with the synced user's value when a user exists. initViews
 * then checks the matching button and sets clickability from the device state. A new choice is
 * applied only while the device state is above zero; otherwise a toast is shown. The back button
 * and the back key both return the held duration under "duration" with code 1003.
 */
package com.syveria.ledwifiweather.view;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syveria.ledwifiweather.entity.CmdRequest;

import app.core.ActivityStack;
import app.core.DeviceListManager;
import app.core.DeviceSync;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;
import app.util.SystemUtil;
import app.util.ToastUtil;

/**
 * @ClassName: DurationActivity
 * @Description: 运行时间页面
 */
public class DurationActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener{

	private RadioGroup durationGroup;
	private RadioButton duration15Button;
	private RadioButton duration30Button;
	private RadioButton duration60Button;
	private RadioButton duration0Button;
	/**
	 * The value currently shown and sent; updateChecked only knows 15, 30, 60 and 0, so any other
	 * value leaves all buttons as they are.
	 */
	private int duration;

	private Context context;
	/**
	 * Title bar view: the back button and the title text are looked up inside it, so initViews
	 * must set it before bindListeners runs.
	 */
	private View container;

	@Override
	public void onCommandSent(int cmdId) {
		// After command 36 is reported as sent, the held value is reloaded from the synced user
		// and the buttons are rechecked to match it.
		if (cmdId == 36) {
			duration = DeviceSync.getInstance().getUser().getBrightness_duration();
			updateChecked(duration);
		}
	}

	/**
	 * Stores the value on the synced user, calls saveDisplaySettings, then sends command 7 with a one-byte
	 * payload. The byte cast keeps only the low 8 bits, so 0, 15, 30 and 60 pass through
	 * unchanged, while 300 would go out as 44.
	 */
	private void sendDuration(int duration) {
		DeviceSync.getInstance().getUser().setBrightness_duration(duration);
		DeviceSync.getInstance().saveDisplaySettings();
		DeviceListManager.getInstance().sendCommand(
				new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 7,
						new byte[] { (byte) duration }));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case IdRes.back:
				// Hands the held duration back as an int extra under "duration" with request code
				// 1003.
				SystemUtil.setResultWithIntExtra(context, DurationActivity.class, TransitionRes.backEnter, TransitionRes.backExit,
						duration, "duration", 1003, true);
				break;
	
			default:
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in initData so the stack does not keep a finished page.
		ActivityStack.getInstance().removeActivity(this);
	}
	
	/**
	 * @Description: 设备离线时点击选项给出提示
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// This listener is only installed while the device state is 0 (see setTouchEnabled), so
		// each tap on an option shows the offline toast.
		switch (v.getId()) {
		case IdRes.duration15:
		case IdRes.duration30:
		case IdRes.duration60:
		case IdRes.duration0:
			ToastUtil.show(context, getResources().getString(ResIds.deviceOffline));
			break;

		default:
			break;
		}
		// Returning false leaves the touch unconsumed.
		return false;
	}

	/**
	 * @Description: 初始化数据和常量
	 */
	@Override
	void initData(Bundle savedInstanceState) {
		context = this;
		ActivityStack.getInstance().addActivity(this);

		// 15 is used when the intent carries no "duration" extra.
		duration = getIntent().getIntExtra("duration", 15);

		// A synced user's stored duration wins over the intent value.
		if (DeviceSync.getInstance().getUser() != null) {
			duration = DeviceSync.getInstance().getUser().getBrightness_duration();
		}
	}
	
	/**
	 * @Description: 绑定监听器
	 */
	@Override
	void bindListeners() {
		container.findViewById(IdRes.back).setOnClickListener(this);
		durationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The group also reports a button it unchecks, and updateChecked checks the value
				// already held; only a newly checked other value is the user's choice.
				if (checkedId == duration15Button.getId() && duration15Button.isChecked() && duration != 15) {
					// Example: held 15, user taps 30 with state 1: the guards pass, duration
					// becomes 30, the other buttons are unchecked and 30 is sent. With state 0
					// only the toast appears and the held value stays 15.
					if (DeviceListManager.getInstance().getCurrentDevice().getState()>0) {
						duration = 15;
						updateChecked(duration);
						sendDuration(duration);
					}else {
						ToastUtil.show(context, getResources().getString(ResIds.deviceOffline));
					}
				}else if(checkedId == duration30Button.getId() && duration30Button.isChecked() && duration != 30){
					if (DeviceListManager.getInstance().getCurrentDevice().getState()>0) {
						duration = 30;
						updateChecked(duration);
						sendDuration(duration);
					}else {
						ToastUtil.show(context, getResources().getString(ResIds.deviceOffline));
					}
				}else if(checkedId == duration60Button.getId() && duration60Button.isChecked() && duration != 60){
					if (DeviceListManager.getInstance().getCurrentDevice().getState()>0) {
						duration = 60;
						updateChecked(duration);
						sendDuration(duration);
					}else {
						ToastUtil.show(context, getResources().getString(ResIds.deviceOffline));
					}
				}else if(checkedId == duration0Button.getId() && duration0Button.isChecked() && duration != 0){
					if (DeviceListManager.getInstance().getCurrentDevice().getState()>0) {
						duration = 0;
						updateChecked(duration);
						sendDuration(duration);
					}else {
						ToastUtil.show(context, getResources().getString(ResIds.deviceOffline));
					}
				}
			}
		});
	}
	
	/**
	 * @Description: 初始化视图
	 */
	@Override
	void initViews() {
		container = findViewById(IdRes.durationTitleBar);
		((TextView) container.findViewById(IdRes.title)).setText(getResources().getString(ResIds.durationTitle));
		duration15Button = findViewById(IdRes.duration15);
		duration30Button = findViewById(IdRes.duration30);
		duration60Button = findViewById(IdRes.duration60);
		duration0Button = findViewById(IdRes.duration0);
		durationGroup = findViewById(IdRes.durationGroup);
		// Relies on initData having set duration; an unset field would be 0 and check the 0
		// button.
		updateChecked(duration);
		// Applies the current device state right away; later changes arrive through
		// onStateChanged.
		setTouchEnabled(DeviceListManager.getInstance().getCurrentDevice().getState());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SystemUtil.setResultWithIntExtra(context, DurationActivity.class, TransitionRes.backEnter, TransitionRes.backExit,
					duration, "duration", 1003, true);
			// Returning true consumes the back key, so the default back handling does not also
			// run.
			return true;
		}
		// Other keys, such as volume, get the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Switches the option buttons between an offline mode and a usable mode; runOnUiThread lets it
	 * be called from any thread.
	 */
	private void setTouchEnabled(final int state){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only state 0 counts as offline here; a negative state takes the else branch and
				// keeps buttons clickable, while the check listener still needs a state above
				// zero.
				if (state==0) {
					duration15Button.setClickable(false);
					duration30Button.setClickable(false);
					duration60Button.setClickable(false);
					duration0Button.setClickable(false);
					
					duration15Button.setOnTouchListener(DurationActivity.this);
					duration30Button.setOnTouchListener(DurationActivity.this);
					duration60Button.setOnTouchListener(DurationActivity.this);
					duration0Button.setOnTouchListener(DurationActivity.this);
				}else {
					duration15Button.setOnTouchListener(null);
					duration30Button.setOnTouchListener(null);
					duration60Button.setOnTouchListener(null);
					duration0Button.setOnTouchListener(null);
					
					duration15Button.setClickable(true);
					duration30Button.setClickable(true);
					duration60Button.setClickable(true);
					duration0Button.setClickable(true);
				}
			}
		});
	}

	/**
	 * Checks exactly one button for a known value. Each setChecked may trigger the group listener,
	 * whose guards stop the held value from being sent again.
	 */
	private void updateChecked(final int duration){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (duration) {
					case 15:
						duration15Button.setChecked(true);
						duration30Button.setChecked(false);
						duration60Button.setChecked(false);
						duration0Button.setChecked(false);
						break;
					case 30:
						duration15Button.setChecked(false);
						duration30Button.setChecked(true);
						duration60Button.setChecked(false);
						duration0Button.setChecked(false);
						break;
					case 60:
						duration15Button.setChecked(false);
						duration30Button.setChecked(false);
						duration60Button.setChecked(true);
						duration0Button.setChecked(false);
						break;
					case 0:
						duration15Button.setChecked(false);
						duration30Button.setChecked(false);
						duration60Button.setChecked(false);
						duration0Button.setChecked(true);
						break;
		
					default:
						break;
				}
			}
		});
	}
	
	@Override
	public void onStateChanged(int state) {
		// Device state changes only change clickability and the touch toast; the checked button is
		// left as is.
		setTouchEnabled(state);
	}

	@Override
	int getTitleBarId() {
		return IdRes.durationRoot;
	}

	@Override
	int getLayoutId() {
		return LayoutRes.activityDuration;
	}
	
}
