/*
 * Lets the user view and edit a device's sleep schedule: start and end times, a brightness level
 * and an on/off switch. The schedule arrives as a SleepEntity inside the "mode" extra and is
 * copied into int fields, which refreshViews pushes to the views. Tapping a time or the brightness
 * opens an editor for a result (request codes 4000 and 4002), and each result is written back into
 * both the fields and sleepEntity. The switch saves the shared user's sleep flag and sends command
 * 32, while leaving returns sleepEntity to the settings screen under "mode".
 */
package com.syveria.ledwifiweather.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syveria.ledwifiweather.customview.SlipSwitch;
import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.Entity;
import com.syveria.ledwifiweather.entity.SleepEntity;

import app.res.IdRes;
import app.res.LayoutRes;
import res.StringRes;
import app.res.TransitionRes;

import app.core.ActivityStack;
import app.core.DeviceListManager;
import app.core.DeviceSync;

import app.util.SleepFormatter;
import app.util.SystemUtil;

public class SleepModeActivity extends BaseActivity implements View.OnClickListener{
	
	private Context context;
	
	private View titleBar;
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView lightView;
	private SlipSwitch sleepSwitch;
	
	private SleepEntity sleepEntity;
	private int startHour;
	private int startMin;
	private int endHour;
	private int endMin;
	
	private int light; //亮度
	/**
	 * 0 means sleep mode is off and any other value means on, as refreshViews reads it;
	 * setSleepTurnOn only ever stores 0 or 1.
	 */
	private int isOpen = 0;
	/**
	 * Passed to SleepFormatter and to the time editor, so times are shown in the user's 12- or
	 * 24-hour style.
	 */
	private int hour24 = 0;
	
	/**
	 * Copies every cached field to the views at once; used on first display and after a command 36
	 * acknowledgement reloads the fields.
	 */
	private void refreshViews(){
		if(isOpen==0){
			sleepSwitch.setOn(false);
		}else{
			sleepSwitch.setOn(true);
		}
		updateTimeTexts(startHour, startMin, endHour, endMin);
		updateLightText(light);
	}

	/**
     * 更新亮度值
     * @param light 亮度
     */
    private void updateLightText(int light) {
    	// Only 10, 20 and 30 map to labels; any other value, such as 15, leaves whatever text the
    	// view already shows.
    	switch (light) {
		case 10:
			lightView.setText(context.getResources().getString(StringRes.light_low));
			break;
		case 20:
			lightView.setText(context.getResources().getString(StringRes.light_medium));
			break;
		case 30:
			lightView.setText(context.getResources().getString(StringRes.light_high));
			break;
		default:
			break;
		}
	}

	/**
     * 更新时间显示
     * @param startHour 小时1
     * @param startMin 分钟1
     * @param endHour 小时2
     * @param endMin 分钟2
     */
	private void updateTimeTexts(int startHour, int startMin, int endHour, int endMin) {
    	// Times are shown only once a schedule exists, and an empty formatted string keeps the old
    	// text instead of blanking the view.
    	if(null!=sleepEntity){
    		String startText = SleepFormatter.formatTime(context,hour24, startHour, startMin);
            if (!TextUtils.isEmpty(startText)) {
                startTimeView.setText(startText);
            }
            String endText = SleepFormatter.formatTime(context,hour24, endHour, endMin);
            if (!TextUtils.isEmpty(endText)) {
                endTimeView.setText(endText);
            }
    	}
	}

	/**
	 * 更新开关按钮生效情况
	 */
	private void updatePreventSwitch(int state){
		// State 0 blocks toggling and any other state allows it, the same test initViews applies
		// on start.
		if(state==0){
			sleepSwitch.setPreventSwitch(true);
		}else{
			sleepSwitch.setPreventSwitch(false);
		}
	}

	private void setSleepTurnOn(boolean isOn){
		if(isOn){
			isOpen =1;
		}else{
			isOpen = 0;
		}
		// Three copies are kept in step: this screen's entity, the shared user's sleep record,
		// which is then saved, and the device, which gets the command.
		sleepEntity.setIsTurnon(isOpen);
		DeviceSync.getInstance().getUser().getSleep().setIsTurnon(isOpen);
		DeviceSync.getInstance().saveSleep();
		// The payload is a single byte holding the flag, e.g. turning the switch on sends {0x01}.
		byte[] data = new byte[]{(byte) (isOpen)};
		DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 32, data ));
	}
	
	@Override
	public void onCommandSent(int cmdId) {
		// Only acknowledgements for command 36 reload the fields; other command ids, including 32
		// from the switch, are ignored. This callback may arrive off the UI thread, which is why
		// the fields are reloaded and the views refreshed on the UI thread, where they are read.
		if(cmdId==36){
			runOnUiThread(() -> {
				sleepEntity = DeviceSync.getInstance().getUser().getSleep();
				startHour = sleepEntity.getStartH();
				startMin = sleepEntity.getStartM();
				endHour = sleepEntity.getEndH();
				endMin = sleepEntity.getEndM();
				light = sleepEntity.getLight();
				isOpen = sleepEntity.getIsTurnon();
				hour24 = DeviceSync.getInstance().getUser().getHour_24();
				refreshViews();
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// Only result code 4001 from the time editor is applied; other results leave the schedule
    	// unchanged.
    	if(requestCode==4000){
    		if(resultCode==4001){
    			Entity timeEntity = (Entity) data.getSerializableExtra("time");
    			SleepEntity entity = (SleepEntity) timeEntity.getVar();
    			if(null!=entity){
    				startHour = entity.getStartH();
    				startMin = entity.getStartM();
    				endHour = entity.getEndH();
    				endMin = entity.getEndM();
    				// The new times go into sleepEntity so the value returned under "mode" carries
    				// them; nothing is saved or sent to the device here.
    				sleepEntity.setStartH(startHour);
    				sleepEntity.setStartM(startMin);
    				sleepEntity.setEndH(endHour);
    				sleepEntity.setEndM(endMin);
    				updateTimeTexts(startHour, startMin, endHour, endMin);
    			}
    		}
    	}else if(requestCode==4002){
    		if(resultCode==4003){
    			// The extra is unboxed from an Integer, and the same value drives both the entity
    			// and the label.
    			light = (Integer) data.getExtras().get("light");
    			sleepEntity.setLight(light);
    			updateLightText(light);
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The title-bar back button hands the edited schedule and 12/24-hour flag back under
		// "mode" with code 4005.
		if(id == IdRes.th_left){
    		Entity entity = new Entity<SleepEntity>();
    		entity.setVar(sleepEntity);
    		entity.setAlarm24Time(hour24);
        	SystemUtil.setResultWithEntity(context, DeviceSettingsActivity.class, TransitionRes.slide_in_left, TransitionRes.slide_out_right, entity, "mode", 4005, true);
    	}else if(id == IdRes.sleep_end_time || id == IdRes.sleep_start_time){
    		// When the device state is above zero, command 36 with one zero byte is sent before
    		// the editor opens; its acknowledgement reloads the fields from the shared user in
    		// onCommandSent.
    		if(DeviceListManager.getInstance().getCurrentDevice().getState()>0){
    			byte[] data = new byte[1];
       			data[0] = 0x00;
       			DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 36, data));
    		}
    		Entity entity = new Entity<SleepEntity>();
    		entity.setVar(sleepEntity);
    		entity.setAlarm24Time(hour24);
			SystemUtil.startActivityForResultWithEntity(context, SleepTimeActivity.class, TransitionRes.slide_in_right, TransitionRes.slide_out_left, entity, "time", 4000);
    	}else if(id == IdRes.sleep_light){
    		if(DeviceListManager.getInstance().getCurrentDevice().getState()>0){
    			byte[] data = new byte[1];
       			data[0] = 0x00;
       			DeviceListManager.getInstance().sendCommand(new CmdRequest(DeviceListManager.getInstance().getCurrentDevice(), 36, data));
    		}
    		// The brightness editor receives the schedule only, without the 12/24-hour flag the
    		// time editor gets.
    		Entity entity = new Entity<SleepEntity>();
    		entity.setVar(sleepEntity);
   			SystemUtil.startActivityForResultWithEntity(context, LightActivity.class, TransitionRes.light_slide_in, TransitionRes.light_slide_out, entity, "light", 4002);
    	}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in initData, so this screen leaves the activity stack when it is
		// destroyed.
		ActivityStack.getInstance().removeActivity(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back returns the current schedule the same way the title-bar back button does. Other keys
		// get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
    		Entity entity = new Entity<SleepEntity>();
    		entity.setVar(sleepEntity);
    		entity.setAlarm24Time(hour24);
			SystemUtil.setResultWithEntity(context, DeviceSettingsActivity.class, TransitionRes.slide_in_left, TransitionRes.slide_out_right, entity, "mode", 4005, true);
			return true;
        }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	int getTitleBarId() {
		return IdRes.layout_titlebar_detail;
	}

	@Override
	int getLayoutId() {
		return LayoutRes.sleep_mode_layout;
	}
	

	@Override
	void initData(Bundle savedInstanceState) {
		context = this;
		ActivityStack.getInstance().addActivity(this);
		// Without a "mode" extra sleepEntity stays null, so every field keeps its default and the
		// time texts are never filled in.
		Entity sleepModeEntity = (Entity) getIntent().getSerializableExtra("mode");
    	if(null!=sleepModeEntity){
    		sleepEntity = (SleepEntity) sleepModeEntity.getVar();
    		// The 12/24-hour flag is read only when a "mode" extra and a user exist; otherwise it
    		// stays 0.
    		if (DeviceSync.getInstance().getUser() != null) hour24 = DeviceSync.getInstance().getUser().getHour_24();
    	}
    	if(null!=sleepEntity){
    		startHour = sleepEntity.getStartH();
        	startMin = sleepEntity.getStartM();
        	endHour = sleepEntity.getEndH();
        	endMin = sleepEntity.getEndM();
        	light = sleepEntity.getLight();
        	isOpen = sleepEntity.getIsTurnon();
    	}
	}

	@Override
	void bindListeners() {
		titleBar.findViewById(IdRes.th_left).setOnClickListener(this);
		startTimeView.setOnClickListener(this);
    	endTimeView.setOnClickListener(this);
    	lightView.setOnClickListener(this);
    	// Every toggle, on or off, goes straight to setSleepTurnOn, so each one is saved and sent
    	// to the device.
    	sleepSwitch.setOnSwitchListener(isOn -> setSleepTurnOn(isOn));
	}

	@Override
	void initViews() {
		titleBar = findViewById(IdRes.title_bar);
		((TextView) titleBar.findViewById(IdRes.th_title)).setText(getResources().getString(StringRes.sleep_mode_title));
		startTimeView = findViewById(IdRes.sleep_start_time);
		endTimeView = findViewById(IdRes.sleep_end_time);
		lightView = findViewById(IdRes.sleep_light);
		sleepSwitch = findViewById(IdRes.sleep_switch);
		// Toggling is blocked from the start when the current device reports state 0.
		sleepSwitch.setPreventSwitch(DeviceListManager.getInstance().getCurrentDevice().getState() ==0);
		refreshOnUiThread();
	}

	private void refreshOnUiThread(){
		// refreshViews is posted to the UI thread because it writes to views.
		runOnUiThread(() -> refreshViews());
	}

	@Override
	public void onStateChanged(int state) {
		// A state change only decides whether the switch may be toggled; the displayed values stay
		// as they are.
		runOnUiThread(()-> updatePreventSwitch(state));
	}

}
