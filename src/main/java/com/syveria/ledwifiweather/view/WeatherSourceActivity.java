/*
 * Lets the user pick one weather source from four checkboxes, which behave as a single choice
 * mapped to server values 1, 2, 3 and 5. initData reads the stored server, and initViews ticks the
 * matching box and locks the boxes while the device is offline. Checking a box while online stores
 * the value in DeviceSync's user, persists it and sends a command 40 packet. The code-41 handler
 * in onCommandSent reloads the value, and back returns it with result 5002 to
 * WeatherSettingsActivity.
 */
package com.syveria.ledwifiweather.view;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syveria.ledwifiweather.entity.CmdRequest;

import app.core.DeviceListManager;
import app.core.DeviceSync;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;
import app.util.ByteUtil;
import app.util.SystemUtil;
import app.util.ToastUtil;

public class WeatherSourceActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

	private View headerView;
	
	/**
	 * Holds the activity itself, set in initData. initViews reads it, so initData must run before
	 * initViews.
	 */
	private Context context;

	/**
	 * Holds 1, 2, 3 or 5 to match a box. A 0 is replaced by 1 in applySource.
	 */
	private int server;
	
	private CheckBox firstSourceBox;
	private CheckBox secondSourceBox;
	private CheckBox thirdSourceBox;
	private CheckBox fourthSourceBox;
	
	/**
	 * Skips the update once the screen is finishing, so no views are touched during teardown.
	 */
	private void postControlsState(final int state) {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setControlsLocked(state);
                }
            });
		}
	}
	
	/**
	 * A 0 source is stored as 1 and saved. saveSource then calls back in with 1, which ticks the
	 * first box. Any other value only ticks its box on the UI thread, and a value such as 4
	 * matches no box and ticks nothing.
	 */
	private void applySource(int server) {
		if (server == 0) {
			this.server = 1;
			saveSource(1);
		}
		else {
			if (!isFinishing()) {
				runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    checkSourceBox(server);
	                }
	            });
			}
		}
	}
	
	//是否锁定所有控件
	private void setControlsLocked(int state) {
		// State 0 makes every box unclickable and routes touches to onTouch for the offline toast.
		// Any other state removes that listener and restores clicks.
		if (state == 0) {
			firstSourceBox.setClickable(false);
			secondSourceBox.setClickable(false);
			thirdSourceBox.setClickable(false);
			fourthSourceBox.setClickable(false);
			firstSourceBox.setOnTouchListener(this);
			secondSourceBox.setOnTouchListener(this);
			thirdSourceBox.setOnTouchListener(this);
			fourthSourceBox.setOnTouchListener(this);
		}
		else {
			firstSourceBox.setOnTouchListener(null);
			secondSourceBox.setOnTouchListener(null);
			thirdSourceBox.setOnTouchListener(null);
			fourthSourceBox.setOnTouchListener(null);
			firstSourceBox.setClickable(true);
			secondSourceBox.setClickable(true);
			thirdSourceBox.setClickable(true);
			fourthSourceBox.setClickable(true);
		}
	}
	
	/**
	 * Ticks only the matching box. After bindListeners, each box whose state actually changes
	 * fires onCheckedChanged again. For example, with server 2 and box three tapped, box two is
	 * unchecked here and its callback simply re-ticks box three, which is already checked.
	 */
	private void checkSourceBox(int server) {
		switch (server) {
		case 1:
			firstSourceBox.setChecked(true);
			
			secondSourceBox.setChecked(false);
			thirdSourceBox.setChecked(false);
			fourthSourceBox.setChecked(false);
			break;
		case 2:
			firstSourceBox.setChecked(false);
			secondSourceBox.setChecked(true);
			thirdSourceBox.setChecked(false);
			fourthSourceBox.setChecked(false);
			break;
		case 3:
			firstSourceBox.setChecked(false);
			secondSourceBox.setChecked(false);
			thirdSourceBox.setChecked(true);
			fourthSourceBox.setChecked(false);
			break;
		case 5:
			firstSourceBox.setChecked(false);
			secondSourceBox.setChecked(false);
			thirdSourceBox.setChecked(false);
			fourthSourceBox.setChecked(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Calls applySource first, then stores the server field (not the source parameter) in
	 * DeviceSync's user. The packet keeps the user's stored roll and today-weather values and
	 * changes only the server.
	 */
	private void saveSource(int source) {
		applySource(source);
		DeviceSync.getInstance().getUser().setServer(server);
    	
    	DeviceSync.getInstance().saveDisplaySettings();
    	
    	//发送指令
    	byte[] content = ByteUtil.buildRollPacket(DeviceSync.getInstance().getUser().getRollScreen(), DeviceSync.getInstance().getUser().getTodayWeather(), server);
    	CmdRequest request = new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 40, content);
    	DeviceListManager.getInstance().sendCommand(request);
	}
	
	@Override
	public void onCommandSent(int cmdCode) {
		// On code 41, the stored server is reloaded and its box is ticked again.
		if (cmdCode == 41) {
			server = DeviceSync.getInstance().getUser().getServer();
			applySource(server);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only a box becoming checked acts. A tap on the checked box unchecks it, so the boxes are
		// set back to the current server; the others unchecked inside checkSourceBox change nothing.
		if (!isChecked) checkSourceBox(server);
		// Each branch acts only while its box is still checked and the device state is above 0.
		// When offline it shows a toast and leaves server unchanged.
		int id = buttonView.getId();
		if (id == IdRes.first_source_box) {
			if (firstSourceBox.isChecked()) {
				if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
					server = 1;
					saveSource(1);
				}
				else {
					ToastUtil.show(context, getResources().getString(ResIds.device_offline));
				}
			}
		}
		else if (id == IdRes.second_source_box) {
			if (secondSourceBox.isChecked()) {
				if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
					server = 2;
					saveSource(2);
				}
				else {
					ToastUtil.show(context, getResources().getString(ResIds.device_offline));
				}
			}
		}
		else if (id == IdRes.third_source_box) {
			if (thirdSourceBox.isChecked()) {
				if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
					server = 3;
					saveSource(3);
				}
				else {
					ToastUtil.show(context, getResources().getString(ResIds.device_offline));
				}
			}
		}
		else if (id == IdRes.fourth_source_box) {
			if (fourthSourceBox.isChecked()) {
				if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
					server = 5;
					saveSource(5);
				}
				else {
					ToastUtil.show(context, getResources().getString(ResIds.device_offline));
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == IdRes.back) {
			// Returns server under key "server" with result 5002, which WeatherSettingsActivity
			// reads in onActivityResult.
			SystemUtil.setResultWithIntExtra(context, WeatherSettingsActivity.class, TransitionRes.back_enter, TransitionRes.back_exit, server, "server", 5002, true);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching any of the four boxes while offline shows the toast.
		int id = v.getId();
		if (id == IdRes.first_source_box || id == IdRes.second_source_box || id == IdRes.third_source_box || id == IdRes.fourth_source_box) {
			ToastUtil.show(context, getResources().getString(ResIds.device_offline));
		}
		// Returns false, so the touch is not consumed. The box still does not toggle because
		// setControlsLocked made it unclickable.
		return false;
	}
	
	@Override
	void initData(Bundle savedInstanceState) {
		context = WeatherSourceActivity.this;
		// Read before initViews, which ticks the box for this value.
		server = DeviceSync.getInstance().getUser().getServer();
	}
	
	@Override
	void bindListeners() {
		headerView.findViewById(IdRes.back).setOnClickListener(this);
		firstSourceBox.setOnCheckedChangeListener(this);
		secondSourceBox.setOnCheckedChangeListener(this);
		thirdSourceBox.setOnCheckedChangeListener(this);
		fourthSourceBox.setOnCheckedChangeListener(this);
	}

	@Override
	void initViews() {
		headerView = findViewById(IdRes.source_header);
		((TextView)findViewById(IdRes.title_text)).setText(context.getResources().getString(ResIds.weather_source_title));
		firstSourceBox = findViewById(IdRes.first_source_box);
		secondSourceBox = findViewById(IdRes.second_source_box);
		thirdSourceBox = findViewById(IdRes.third_source_box);
		fourthSourceBox = findViewById(IdRes.fourth_source_box);
		// With a stored 0, this already saves and sends source 1 while the screen opens.
		applySource(server);
		// Locks the boxes right away when the device state is 0.
		postControlsState(DeviceListManager.getInstance().getCurrentDevice().getState());
	}

	@Override
	int getLayoutId() {
		return LayoutRes.activity_weather_source;
	}

	@Override
	int getTitleBarId() {
		return IdRes.weather_source_title_bar;
	}
	
	@Override
	public void onStateChanged(int newState) {
		// Re-applies the lock whenever the device state changes.
		postControlsState(newState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SystemUtil.setResultWithIntExtra(context, WeatherSettingsActivity.class, TransitionRes.back_enter, TransitionRes.back_exit, server, "server", 5002, true);
			return true;
		}
        // Other keys, such as volume, get the default handling.
        return super.onKeyDown(keyCode, event);
	}

}
