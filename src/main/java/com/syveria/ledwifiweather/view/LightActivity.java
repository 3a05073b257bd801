/*
 * Lets the user choose a light sensitivity of 10, 20 or 30 for the sleep settings, stores it on
 * the synced user's sleep entity and sends it to the current device as command 34. initData takes
 * the sleep entity from the synced user, or else from the intent's "light" extra, and reads its
 * light value; initViews checks the matching button. A new choice is applied only while the device
 * state is above zero; an offline choice is dropped with no toast. The back button and the back
 * key both return the held value under "light" with code 4003.
 */
package com.syveria.ledwifiweather.view;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.Entity;
import com.syveria.ledwifiweather.entity.SleepEntity;

import app.core.ActivityStack;
import app.core.DeviceListManager;
import app.core.DeviceSync;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;
import app.util.SystemUtil;

/**
 * @ClassName: LightActivity
 * @Description: 光感度页面
 */
public class LightActivity extends BaseActivity implements View.OnClickListener{
	
	private RadioGroup lightGroup;
	private RadioButton light10Button;
	private RadioButton light20Button;
	private RadioButton light30Button;
	/**
	 * Local sleep settings, taken from the synced user or from the intent; sendLight gives it to a
	 * user that has none.
	 */
	private SleepEntity sleepEntity;
	
	private Context context;
	private View container;
	/**
	 * 30 only until initData overwrites it with the sleep entity's value.
	 */
	private int light = 30;
	
	@Override
	public void onCommandSent(int cmdId) {
		// After command 36 is reported as sent, both the entity and the held value are reloaded
		// from the synced user.
		if (cmdId == 36) {
			sleepEntity = DeviceSync.getInstance().getUser().getSleep();
			light = sleepEntity.getLight();
			updateChecked(light);
		}
	}
	
	/**
	 * Updates the local entity and the synced user's sleep entity separately, because the local
	 * one may have come from the intent; a user without sleep settings takes the local one. It
	 * then saves the user and sends command 34 with the light value as a single byte.
	 */
	private void sendLight(int light){
		updateChecked(light);
		sleepEntity.setLight(light);
		if (DeviceSync.getInstance().getUser().getSleep() == null) {
			DeviceSync.getInstance().getUser().setSleep(sleepEntity);
		}
		DeviceSync.getInstance().getUser().getSleep().setLight(light);
		DeviceSync.getInstance().saveSleep();
		DeviceListManager.getInstance().sendCommand(
				new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 34,
						new byte[] { (byte) light }));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case IdRes.back:
				// Returns the held light value under "light" with request code 4003, naming
				// SleepModeActivity as the target.
				SystemUtil.setResultWithIntExtra(context, SleepModeActivity.class, TransitionRes.backEnter, TransitionRes.backExit,
						light, "light", 4003, true);
				break;
	
			default:
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in initData.
		ActivityStack.getInstance().removeActivity(this);
		
	}
	
	/**
	 * @Description: 初始化数据和常量
	 */
	@Override
	void initData(Bundle savedInstanceState) {
		context = this;
		ActivityStack.getInstance().addActivity(this);
		// The user's sleep entity is preferred; the fallback needs the "light" extra to be an
		// Entity whose getVar holds a SleepEntity.
		sleepEntity = DeviceSync.getInstance().getUser().getSleep();
		if (sleepEntity == null) {
			sleepEntity = (SleepEntity) ((Entity) getIntent().getSerializableExtra("light")).getVar();
		} 
		light = sleepEntity.getLight();
	}
	
	/**
	 * @Description: 绑定监听器
	 */
	@Override
	void bindListeners() {
		container.findViewById(IdRes.back).setOnClickListener(this);
		lightGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The group also reports a button it unchecks, and updateChecked checks the value
				// already held; only a newly checked other value is the user's choice.
				if (checkedId == light10Button.getId() && light10Button.isChecked() && light != 10) {
					// While the state is 0 or below, nothing is saved or sent and light keeps its
					// old value.
					if (DeviceListManager.getInstance().getCurrentDevice().getState()>0) {
						light = 10;
						// sendLight already calls updateChecked, so the other buttons get
						// unchecked there.
						sendLight(light);
					}
				} else if (checkedId == light20Button.getId() && light20Button.isChecked() && light != 20) {
					if (DeviceListManager.getInstance().getCurrentDevice().getState()>0) {
						light = 20;
						sendLight(light);
					}
				} else if (checkedId == light30Button.getId() && light30Button.isChecked() && light != 30) {
					if (DeviceListManager.getInstance().getCurrentDevice().getState()>0) {
						light = 30;
						sendLight(light);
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
		container = findViewById(IdRes.lightTitleBar);
		((TextView) container.findViewById(IdRes.title)).setText(getResources().getString(ResIds.lightTitle));
		light10Button = findViewById(IdRes.light10);
		light20Button = findViewById(IdRes.light20);
		light30Button = findViewById(IdRes.light30);
		lightGroup = findViewById(IdRes.lightGroup);
		// Relies on initData having set light from the sleep entity.
		updateChecked(light);
		// Starts with the current device state; later changes arrive through onStateChanged.
		setTouchEnabled(DeviceListManager.getInstance().getCurrentDevice().getState());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SystemUtil.setResultWithIntExtra(context, SleepModeActivity.class, TransitionRes.backEnter, TransitionRes.backExit,
					light, "light", 4003, true);
			// Consuming the back key stops the default back handling from also running.
			return true;
		}
		// Only back produces a result; other keys get the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Only toggles clickability; no touch listener is installed, so offline taps give no message.
	 */
	private void setTouchEnabled(final int state){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state==0) {
					light10Button.setClickable(false);
					light20Button.setClickable(false);
					light30Button.setClickable(false);
				}else {
					light10Button.setClickable(true);
					light20Button.setClickable(true);
					light30Button.setClickable(true);
				}
			}
		});
	}
	
	/**
	 * Values other than 10, 20 and 30 leave every button unchanged.
	 */
	private void updateChecked(final int light){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (light) {
					case 10:
						light10Button.setChecked(true);
						light20Button.setChecked(false);
						light30Button.setChecked(false);
						break;
					case 20:
						light10Button.setChecked(false);
						light20Button.setChecked(true);
						light30Button.setChecked(false);
						break;
					case 30:
						light10Button.setChecked(false);
						light20Button.setChecked(false);
						light30Button.setChecked(true);
						break;
		
					default:
						break;
				}
			}
		});
	}
	
	@Override
	public void onStateChanged(int state) {
		// Device state changes only change clickability; the checked button is left as is.
		setTouchEnabled(state);
	}

	@Override
	int getTitleBarId() {
		return IdRes.lightRoot;
	}

	@Override
	int getLayoutId() {
		return LayoutRes.activityLight;
	}
	
}
