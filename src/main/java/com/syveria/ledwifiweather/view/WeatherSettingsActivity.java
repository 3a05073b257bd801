/*
 * Shows and edits the weather display settings of the currently selected device: the city, the
 * weather source, the today-weather flag and a roll-screen switch. initData copies these values
 * from DeviceSync's user and the current device, and initViews builds the rows. Only some product
 * names get the optional rows. Each row tap opens a sub-screen with request code 5000, and
 * onActivityResult applies the value that comes back. Flipping the roll switch saves and sends
 * command 40 at once. Back hands the chosen area to DeviceSettingsActivity.
 */
package com.syveria.ledwifiweather.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.syveria.ledwifiweather.customview.SlipSwitch;
import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.UserEntity;

import app.core.ActivityStack;
import app.core.DeviceListManager;
import app.core.DeviceSync;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;
import app.util.ByteUtil;
import app.util.SystemUtil;
import app.util.ToastUtil;

public class WeatherSettingsActivity extends BaseActivity implements View.OnClickListener {

	private View headerView;
	
	private UserEntity user;//当前处于选中状态的用户
	
	//	0: 不滚动  
	//	1: 滚动
	private int rollScreen;
	/**
	 * 1 shows the "on" text; any other value shows "off".
	 */
	private int todayWeather;
	private String area;//城市（可能为多个，用","分开）
	private int server;
	
	private TextView areaText;//城市
	private TextView serverText;//天气源
	private TextView todayText;//当日天气
	private SlipSwitch rollSwitch;
	
	/**
	 * Server values 0 to 3 share the default label and 5 gets the alternate one. Any other value,
	 * such as 4, leaves text null, so the label keeps whatever it showed before.
	 */
	private void updateServerText(int server) {
		String text = null;
		switch (server) {
		case 0:
		case 1:
		case 2:
		case 3:
			text = getResources().getString(ResIds.weather_source_default);
			break;
		case 5:
			text = getResources().getString(ResIds.weather_source_alternate);
			break;
		default:
			break;
		}
		if (text != null) {
			serverText.setText(text);
		}
	}
	
	/**
	 * Writes the 0/1 flag into both user objects and persists them. It then sends command 40 with
	 * the roll flag plus DeviceSync's stored today-weather and server values, so the device
	 * receives all three settings together.
	 */
	private void saveRollScreen(boolean isChecked) {
    	if (isChecked) {
    		rollScreen = 1;
		}
    	else {
    		rollScreen = 0;
		}
    	user.setRollScreen(rollScreen);
    	DeviceSync.getInstance().getUser().setRollScreen(rollScreen);
    	
    	DeviceSync.getInstance().saveDisplaySettings();
    	
    	//发送指令
    	byte[] content = ByteUtil.buildRollPacket(rollScreen, DeviceSync.getInstance().getUser().getTodayWeather(), DeviceSync.getInstance().getUser().getServer());
    	CmdRequest request = new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 40, content);
    	DeviceListManager.getInstance().sendCommand(request);
    }
	
	/**
	 * Must run on the UI thread, so callers go through refreshUi. The area field itself is cut
	 * down to its first non-empty city, for example ",b,c" becomes "b". So the back handlers later
	 * return that single city.
	 */
	private void refreshView() {
		//城市（可能为多个，用","分开）
		if (!TextUtils.isEmpty(area) && area.contains(",")) {
			String[] areas = area.split(",");
			for (String value : areas) {
				if (!TextUtils.isEmpty(value)) {
					area = value;
					break;
				}
			}
		}
		areaText.setText(area);
		updateServerText(server);
		// todayText and rollSwitch stay null when the product name did not inflate their rows.
		if (null != todayText) {
			if (todayWeather == 1) {
				todayText.setText(getResources().getString(ResIds.today_weather_on));
			}
			else {
				todayText.setText(getResources().getString(ResIds.today_weather_off));
			}
		}
		if (null != rollSwitch) {
			rollSwitch.setOn(rollScreen == 1);
		}
	}
	
	@Override
	public void onCommandSent(int cmdCode) {
		// On code 41, every displayed field is reloaded from DeviceSync and the current device,
		// and refreshUi posts the redraw to the UI thread.
		if (cmdCode == 41) {
			area = DeviceListManager.getInstance().getCurrentDevice().getArea();
			user = DeviceSync.getInstance().getUser();
			server = user.getServer();
			todayWeather = user.getTodayWeather();
			rollScreen = user.getRollScreen();
			refreshUi();
		}
	}
	
	@Override
	public void onStateChanged(final int newState) {
		// Without the roll row there is no switch to lock, and updateSwitchState would dereference
		// a null switch.
		if (null != rollSwitch) {
			updateSwitchState(newState);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three sub-screens share request code 5000, and the result code tells which one
		// answered: 5001 area, 5002 server (sent by WeatherSourceActivity), 5003 today flag.
		if (requestCode == 5000) {
			if (resultCode == 5001) {
				area = data.getStringExtra("area");
				if (!TextUtils.isEmpty(area)) {
					// Same first-non-empty-city rule as refreshView.
					if (area.contains(",")) {
						for (String value : area.split(",")) {
							if (!TextUtils.isEmpty(value)) {
								area = value;
								break;
							}
						}
					}
					areaText.setText(area);
				}
			}
			else if (resultCode == 5002) {
				server = data.getIntExtra("server", 0);
				updateServerText(server);
			}
			else if (resultCode == 5003) {
				// A missing extra defaults to 0, which shows the "off" text.
				todayWeather = data.getIntExtra("today", 0);
				if (todayWeather == 1) {
					todayText.setText(getResources().getString(ResIds.today_weather_on));
				}
				else {
					todayText.setText(getResources().getString(ResIds.today_weather_off));
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == IdRes.back) {
			// Returns the current area under key "area" with result code 3001.
			SystemUtil.setResultWithStringExtra(WeatherSettingsActivity.this, DeviceSettingsActivity.class, TransitionRes.back_enter, TransitionRes.back_exit, area, "area", 3001, true);
		}
		else if (id == IdRes.area_layout) {
			// Only a state above 0 counts as online; 0 or a negative state shows the offline toast
			// instead.
			if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
				SystemUtil.startActivityForResultWithIntExtra(this, AreaSettingsActivity.class, TransitionRes.forward_enter, TransitionRes.forward_exit, 0, "isWaittingSettings", 5000);
			}
			else {
				ToastUtil.show(WeatherSettingsActivity.this, getResources().getString(ResIds.device_offline));
			}
		}
		else if (id == IdRes.weather_source_layout) {
			if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
				// Sends command 41 with a single zero byte before opening the sub-screen. The
				// code-41 branch of onCommandSent in each screen reloads its fields from
				// DeviceSync.
				CmdRequest request = new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 41, new byte[]{0});
				DeviceListManager.getInstance().sendCommand(request);
				SystemUtil.startActivityForResultWithIntExtra(this, WeatherSourceActivity.class, TransitionRes.forward_enter, TransitionRes.forward_exit, 0, "isWaittingSettings", 5000);
			}
			else {
				ToastUtil.show(WeatherSettingsActivity.this, getResources().getString(ResIds.device_offline));
			}
		}
		else if (id == IdRes.today_weather_layout) {
			if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
				CmdRequest request = new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 41, new byte[]{0});
				DeviceListManager.getInstance().sendCommand(request);
				SystemUtil.startActivityForResultWithIntExtra(this, TodayWeatherActivity.class, TransitionRes.forward_enter, TransitionRes.forward_exit, 0, "isWaittingSettings", 5000);
			}
			else {
				ToastUtil.show(WeatherSettingsActivity.this, getResources().getString(ResIds.device_offline));
			}
		}
	}
	
	@Override
	void initData(Bundle savedInstanceState) {
		// Registers this screen with ActivityStack.
		ActivityStack.getInstance().addActivity(WeatherSettingsActivity.this);
		user = DeviceSync.getInstance().getUser();
		rollScreen = user.getRollScreen();
		server = user.getServer();
		todayWeather = user.getTodayWeather();
		// The area comes from the current device, while the other three values come from the user.
		area = DeviceListManager.getInstance().getCurrentDevice().getArea();
	}
	
	@Override
	void bindListeners() {
		// Needs initViews to have run, because headerView, todayText and rollSwitch are assigned
		// only there.
		headerView.findViewById(IdRes.back).setOnClickListener(this);
		findViewById(IdRes.area_layout).setOnClickListener(this);
		findViewById(IdRes.weather_source_layout).setOnClickListener(this);
		// The today row gets a click handler only when its stub was inflated.
		if (todayText != null) {
			findViewById(IdRes.today_weather_layout).setOnClickListener(this);
		}
		if (null != rollSwitch) {
			rollSwitch.setOnSwitchListener(isChecked -> saveRollScreen(isChecked));
		}
	}

	@Override
	void initViews() {
		headerView = findViewById(IdRes.settings_header);
		((TextView)headerView.findViewById(IdRes.title_text)).setText(getResources().getString(ResIds.weather_settings_title));
		areaText = findViewById(IdRes.area_text);
		serverText = findViewById(IdRes.weather_source_text);
		// The device's model: a user read from an empty user_table has no product name.
		String productName = DeviceListManager.getInstance().getCurrentDevice().getProduceName();
		// 仅部分型号显示滚屏开关
		boolean isShowRollScreen = false;
		// Matching uses contains, so a product name holding one of these codes anywhere qualifies.
		// The two lists differ: "8H32" appears only here and "8J05" only in the weather list.
		if(productName.contains("8H06") || productName.contains("8H32") || productName.contains("8H09") ||  productName.contains("8H10") ||  productName.contains("2M26"))
			isShowRollScreen = true;
		if(isShowRollScreen){
			ViewStub rollScreenStub = findViewById(IdRes.roll_screen_stub);
			rollScreenStub.inflate();
			rollSwitch = findViewById(IdRes.roll_screen_switch);
			// Locks or unlocks the new switch at once, using the device's present state.
			updateSwitchState( DeviceListManager.getInstance().getCurrentDevice().getState());
		}
		// 仅部分型号显示当日天气设置
		boolean isShowWeather = false;
		if(productName.contains("8H06") ||  productName.contains("8J05")  || productName.contains("8H09") || productName.contains("8H10") ||  productName.contains("2M26"))
			isShowWeather = true;
		if(isShowWeather){
			ViewStub todayWeatherStub = findViewById(IdRes.today_weather_stub);
			todayWeatherStub.inflate();
			todayText = findViewById(IdRes.today_weather_text);
		}
		// Runs after the optional rows are set up, so the null checks in refreshView match the
		// rows that exist.
		refreshUi();
	}

	@Override
	int getLayoutId() {
		return LayoutRes.activity_weather_settings;
	}

	@Override
	int getTitleBarId() {
		return IdRes.weather_settings_title_bar;
	}

	/**
	 * State 0 blocks toggling, and any other value, negative included, allows it. The change is
	 * posted with runOnUiThread, so this can be called from any thread.
	 */
	private void updateSwitchState(final int state)
	{
		runOnUiThread(new Runnable() {
                
            @Override
            public void run() {
                // 设备未连接时禁止切换
                if(state == 0)
                {
                    getRollSwitch(WeatherSettingsActivity.this).setPreventSwitch(true);
                }else{
                    getRollSwitch(WeatherSettingsActivity.this).setPreventSwitch(false);
                }
            }
        });
	    
	}
	
	private void refreshUi() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshView();
			}
		});
	}
	
	/**
	 * Static accessor through which the anonymous Runnable in updateSwitchState reads rollSwitch.
	 */
	static SlipSwitch getRollSwitch( WeatherSettingsActivity activity){
	    return activity.rollSwitch;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SystemUtil.setResultWithStringExtra(WeatherSettingsActivity.this, DeviceSettingsActivity.class, TransitionRes.back_enter, TransitionRes.back_exit, area, "area", 3001, true);
		}
        // Returns true for every key, so no key reaches the default handling.
        return true;  
	}
	
}
