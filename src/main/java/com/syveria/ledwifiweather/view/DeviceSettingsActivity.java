/*
 * Shows the settings screen for the device that DeviceListManager reports as current: its name,
 * weather area, alarm and sleep summaries and firmware version. Taps on the rows open other
 * screens or dialogs. Most rows first require the device state to be above 0, and when
 * FirmwareManager.getStatus returns 2 they show the upgrade prompt instead. An upgrade is armed by
 * startUpgrade, which sets up a progress dialog, a device list listener and a 120-second timer.
 * Its outcome arrives through the connection listener registered in bindListeners, from a version
 * match in the device list, or from the timer. One dialog field holds whichever dialog is showing,
 * and summaries are rebuilt from the DeviceSync user on resume and when command 36 is reported.
 */
package com.syveria.ledwifiweather.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syveria.ledwifiweather.customview.RoundProgressBar;
import com.syveria.ledwifiweather.entity.AlarmEntity;
import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.Entity;
import com.syveria.ledwifiweather.entity.BriteTecAddress;
import com.syveria.ledwifiweather.entity.SleepEntity;
import com.syveria.ledwifiweather.entity.UserEntity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.res.IdRes;
import app.res.LayoutRes;
import res.StringRes;
import app.res.TransitionRes;

import app.core.ActivityStack;
import app.core.CallbackHub;
import app.core.ChineseLengthFilter;
import app.core.DeviceListManager;
import app.core.DeviceSync;
import app.core.FirmwareManager;

import app.device2.DeviceConfigManager;

import app.util.SleepFormatter;
import app.util.SystemUtil;
import app.util.ToastUtil;

public class DeviceSettingsActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Header bar view found in initViews; the back button, name row and title text are looked up
	 * inside it.
	 */
	private View rootView;
	/**
	 * alarmText and sleepText stay null unless initViews inflates their ViewStubs for the product
	 * name, so every use checks them for null.
	 */
	private TextView nameText, areaText, sleepText, versionText,
			alarmText;
	private ImageView updateIcon;
	/**
	 * Captured once in initData; onClick and showUpgradePrompt fetch the current device again
	 * instead of reading this field.
	 */
	private BriteTecAddress device;
	/**
	 * Set by showProgressDialog and kept after that dialog is dismissed; updateProgress writes to
	 * it only when it is non-null.
	 */
	private RoundProgressBar progressBar;
	private Context context;
	/**
	 * Picks which dialog showUpgradeDialog builds: true gives the upgrade prompt, false the
	 * current-version dialog.
	 */
	private boolean updateAvailable = false;
	/**
	 * Single slot shared by the name, progress, upgrade and version dialogs; each show method
	 * dismisses the previous one first.
	 */
	private AlertDialog dialog;
	/**
	 * Besides scheduling the timeout, a non-null timer marks an upgrade still waiting for its
	 * outcome, which updateProgress checks.
	 */
	private Timer timer;
	private TimerTask timerTask;


	private UserEntity user;
	private AlarmEntity alarm;
	private SleepEntity sleep;
	/**
	 * Firmware status read in initViews and reset to 0 after a successful upgrade; refreshViews
	 * shows the update icon for any non-zero value.
	 */
	private int status;
	/**
	 * Registered with CallbackHub in bindListeners and cleared in onDestroy; every view change it
	 * makes is posted with runOnUiThread.
	 */
	private CallbackHub.ConnectionListener connectionListener = new CallbackHub.ConnectionListener() {

		@Override
		public void onUpgradeDone(String bssid) {
			// Resetting status makes later calls to refreshViews hide the update icon.
			status = 0;
			// The new version text is stored both on the device object and in DeviceListManager
			// under the reported bssid.
			String versionText = FirmwareManager.getInstance().getVersionText(device);//版本号
			device.setStr_version(versionText);
			DeviceListManager.getInstance().updateVersion(bssid, versionText);
			// Ending the device list check and the timeout here means neither can report a second
			// outcome for this upgrade.
			CallbackHub.getInstance().clearDeviceListListener();
			stopUpgradeTimer();
			runOnUiThread(() -> showUpgradeDone(versionText));
		}

		@Override
		public void onUpgradeFailed(String bssid) {
			CallbackHub.getInstance().clearDeviceListListener();
			stopUpgradeTimer();
			// The bssid is null when the timeout reports the failure.
			DeviceConfigManager.getInstance().stopConnections(bssid);
			runOnUiThread(() -> showConnectFailed());
		}

		@Override
		public void onUpgradeProgress(int progress, String bssid) {
			runOnUiThread(() -> updateProgress(progress,bssid));
		}


		private void updateProgress(int progress, String bssid) {
			if (progressBar != null)
				progressBar.setProgress(progress);
			// At 100 percent, success is reported after 500 ms through whatever listener
			// CallbackHub holds at that moment, unless the device list or the timer reported
			// the outcome first: every path that ends the upgrade stops the timer.
			if (progress == 100) {
				// The Handler binds to the current thread's looper, which is the UI thread because
				// updateProgress runs through runOnUiThread.
				new android.os.Handler().postDelayed(
						() -> { if (timer != null) notifyDisconnected(bssid); }, 500);
			}
		}

		private void showConnectFailed() {
			dismissDialog();
			showToastOnUi(context.getResources().getString(StringRes.upgradeFailed));
		}

		private void showUpgradeDone(String versionText) {
			DeviceSettingsActivity.this.dismissDialog();
			updateIcon.setVisibility(View.GONE);
			updateAvailable = false;
			DeviceSettingsActivity.this.versionText.setText(versionText);
			showToastOnUi(context.getResources().getString(StringRes.upgradeSucceeded));

		}

		private void notifyDisconnected(String bssid) {
			if (CallbackHub.getInstance().getConnectionListener() != null)
				CallbackHub.getInstance().getConnectionListener()
						.onUpgradeDone(bssid);

		}

	};

	/**
	 * Registered only while an upgrade runs; on a version match between the first listed device
	 * and FirmwareManager's version for this device it reports success, and otherwise it stays
	 * silent and leaves the decision to the timer.
	 */
	private CallbackHub.DeviceListListener deviceListListener = new CallbackHub.DeviceListListener() {

		@Override
		public void onDevicesChanged(List devices) {
			if (((BriteTecAddress) devices.get(0)).getVersion() == FirmwareManager
					.getInstance().getVersion(device)) {
				if (CallbackHub.getInstance().getConnectionListener() != null) {
					CallbackHub.getInstance().getConnectionListener()
							.onUpgradeDone(device.getmBSSID());
				}
			}

		}
	};

	/**
	 * The field is nulled only when the dialog was showing; a dialog that is no longer showing
	 * stays referenced until the next show call replaces it.
	 */
	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * The area shown is the first non-empty comma-separated part, so ",Paris,Lyon" splits into "",
	 * "Paris", "Lyon" and displays "Paris"; an area without a comma is shown as is.
	 */
	private void refreshViews(BriteTecAddress targetDevice, String alarmSummary, String sleepSummary) {
		String areaName = "";
		if (targetDevice != null) {
			String area = targetDevice.getArea();
			if (!TextUtils.isEmpty(area) && area.contains(",")) {
				String[] areas = area.split(",");
				for (String candidate : areas) {
					if (!TextUtils.isEmpty(candidate)) {
						area = candidate;
						break;
					}
				}
			}
			areaName = area;
		}
		areaText.setText(areaName);
		if (alarmText != null) {
			alarmText.setText(alarmSummary);
		}
		if (sleepText != null) {
			sleepText.setText(sleepSummary);
		}

		// The version and update icon are shown only while the current device's state is above 0.
		// The offline case, and no device, clear them.
		if (targetDevice != null && DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {

			versionText.setText(targetDevice.getStr_version());
			// Status 0 means no update icon; any other status shows it and marks an update as
			// available.
			if (status == 0) {
				updateAvailable = false;
				updateIcon.setVisibility(View.GONE);
			} else {
				updateAvailable = true;
				updateIcon.setVisibility(View.VISIBLE);
			}
		} else {
			versionText.setText("");
			updateIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * The clear button hides itself here and is shown again by the text watcher once text is
	 * typed.
	 */
	private static void clearInput(ImageButton clearButton, EditText editText,
			View v) {
		clearButton.setVisibility(View.GONE);
		editText.setText("");
	}

	/**
	 * The name is trimmed; an empty name or an offline device only shows a toast and leaves the
	 * dialog open. When online, the current device is renamed in DeviceListManager, the label is
	 * updated and command 35 is sent with the UTF-8 bytes of the name. getBytes with a charset
	 * name throws a checked exception, so any failure is printed rather than thrown.
	 */
	private void saveName(EditText editText, View v) {
		try {
			String name = editText.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				ToastUtil.showToast(context,
						context.getResources().getString(StringRes.nameEmpty));
				return;
			}
			if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0) {
				DeviceListManager.getInstance().getCurrentDevice()
						.setName(name);
				DeviceListManager.getInstance().onDeviceRenamed(
						DeviceListManager.getInstance().getCurrentDevice());
				DeviceListManager.getInstance().setVersionLoaded(true);
				nameText.setText(name);
				byte[] nameBytes = name.getBytes("utf-8");
				DeviceListManager
						.getInstance()
						.sendCommand(
								new CmdRequest(DeviceListManager.getInstance()
										.getCurrentDevice(), 35,
										nameBytes));
				dismissDialog();
			} else {
				ToastUtil.showToast(context, getResources().getString(StringRes.deviceOffline));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The order matters here. The progress dialog must exist before callbacks can set progress,
	 * and the listener and timeout must be armed before startUpgrade starts the work.
	 */
	private void startUpgrade(BriteTecAddress device, View v) {
		dismissDialog();
		showProgressDialog();
		CallbackHub.getInstance().setDeviceListListener(deviceListListener);
		startUpgradeTimer();
		DeviceConfigManager.getInstance().startUpgrade(device);

	}

	/**
	 * Returns the on text when any of the five alarm flags is non-zero, and the off text only when
	 * all five are 0.
	 */
	private String alarmSummary(AlarmEntity alarm) {
		String summary;
		if (alarm.getIsTurnOn1() != 0 || alarm.getIsTurnOn2() != 0
				|| alarm.getIsTurnOn3() != 0 || alarm.getIsTurnOn4() != 0
				|| alarm.getIsTurnOn5() != 0)
			summary = context.getResources().getString(StringRes.on);
		else {
			summary = context.getResources().getString(StringRes.off);
		}
		return summary;
	}

	private String sleepSummary(int format, SleepEntity sleep) {
		String summary;
		if (sleep.getIsTurnon() == 1) {
			String time = SleepFormatter.format(
					context, format, sleep.getStartH(),
					sleep.getStartM(), sleep.getEndH(), sleep.getEndM());
			summary = time + "@" + (sleep.getLight() & 0xFF) + "%";
		} else {
			summary = context.getResources().getString(StringRes.off);
		}
		return summary;
	}

	/**
	 * The command listener is cleared before finishing so that later command results no longer
	 * reach this activity; the close transition is applied after finish.
	 */
	private void exitActivity() {
		DeviceListManager.getInstance().setCommandListener(null);
		finish();
		overridePendingTransition(TransitionRes.closeEnter,TransitionRes.closeExit);
	}

	/**
	 * The dialog is shown before its window is set up, and setContentView then replaces the
	 * AlertDialog's own layout with the inflated name layout.
	 */
	private void showNameDialog(String name) {
		dismissDialog();
		if (isFinishing())
			return;
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(false);
		dialog.show();
		View view = LayoutInflater.from(context).inflate(
				LayoutRes.nameDialog, null);
		Window window = dialog.getWindow();
		// With MATCH_PARENT and Gravity.CENTER the dialog fills the window and is
		// centered.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setContentView(view);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText inside the AlertDialog
		// bring up the soft keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		final EditText editText = window.findViewById(IdRes.nameEdit);
		editText.setText(name);
		// The caret moves to the end of the prefilled name; a null name skips this step.
		if (name != null) {
			editText.setSelection(name.length());
		}
		final ImageButton clearButton = window
				.findViewById(IdRes.clearButton);
		TextView tv_cancel = window.findViewById(IdRes.nameCancel);
		TextView tv_confirm = window.findViewById(IdRes.nameConfirm);
		// setFilters replaces any filters declared in the layout, leaving the 16-limit
		// ChineseLengthFilter as the only one.
		editText.setFilters(new InputFilter[] { new ChineseLengthFilter(16) });
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s,
										  int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s,
									  int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Deleting all text never hides the clear button; only clearInput hides it.
				if (s == null || s.length() <= 0) {
					return;
				}
				if (clearButton.getVisibility() == View.GONE) {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});
		clearButton.setOnClickListener(v -> clearInput(clearButton, editText, v));
		tv_cancel.setOnClickListener(v -> cancelNameDialog(v));

		tv_confirm.setOnClickListener(v -> saveName(editText, v));

	}

	/**
	 * Progress starts at 0 on each new dialog; if the activity is finishing, no dialog is built
	 * and progressBar keeps its earlier value.
	 */
	private void showProgressDialog() {
		dismissDialog();
		if (isFinishing())
			return;
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(false);
		dialog.show();
		View view = LayoutInflater.from(context).inflate(
				LayoutRes.progressDialog, null);
		Window window = dialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setContentView(view);
		progressBar = window.findViewById(IdRes.upgradeProgress);
		progressBar.setProgress(0);
	}

	/**
	 * The confirm button upgrades the device passed in, which showUpgradePrompt supplies as the
	 * current device, not the device field.
	 */
	private void showUpgradeDialog(boolean isUpdateAvailable,
			BriteTecAddress device) {
		dismissDialog();
		if (isFinishing())
			return;
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(false);
		dialog.show();
		if (isUpdateAvailable) {
			View view = LayoutInflater.from(context).inflate(
					LayoutRes.upgradeDialog, null);
			Window window = dialog.getWindow();
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			window.setGravity(Gravity.CENTER);
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(view);
			TextView cancel = window.findViewById(IdRes.dialogCancel);
			TextView OK = window
					.findViewById(IdRes.dialogConfirm);
			TextView textView = window.findViewById(IdRes.dialogMessage);
			textView.setText(context.getString(StringRes.upgradePrompt));
			cancel.setText(context.getString(StringRes.cancel));
			OK.setText(context.getString(StringRes.confirmUpgrade));
			OK.setOnClickListener(v -> startUpgrade(device, v));
			cancel.setOnClickListener(v -> cancelUpgradeDialog(v));
		} else {
			View view = LayoutInflater.from(context).inflate(
					LayoutRes.versionDialog, null);
			Window window = dialog.getWindow();
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			window.setGravity(Gravity.CENTER);
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(view);
			TextView textView = window.findViewById(IdRes.dialogMessage);

			// The currentVersion string is used as a format pattern, with the device's version
			// text as its argument.
			textView.setText(String.format(
					context.getResources().getString(StringRes.currentVersion),
					device.getStr_version()));
			((TextView) window.findViewById(IdRes.dialogOk)).setText(context
					.getResources().getString(StringRes.ok));
			((TextView) window.findViewById(IdRes.dialogOk))
					.setOnClickListener(v -> cancelVersionDialog(v));
		}
	}





	/**
	 * A sleep summary needs both sleep and user because the time format comes from the user; a
	 * missing part leaves its summary empty.
	 */
	private void updateSummaries() {
		String sleepSummary = "", alarmSummary = "";
		if (sleep != null && user != null) {
			sleepSummary = sleepSummary(user.getHour_24(), sleep);
		}

		if (alarm != null) {
			alarmSummary = alarmSummary(alarm);
		}
		// Posted to the UI thread because this also runs from onCommandSent.
		updateSummariesOnUi(alarmSummary, sleepSummary, device);
	}

	/**
	 * Any previous timeout is cancelled first, so only one is pending. It fires once after 120000
	 * ms, which is two minutes.
	 */
	private void startUpgradeTimer() {
		stopUpgradeTimer();
		timer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				// The listener and timer are cleared before the outcome is reported, so the
				// delayed check in updateProgress finds the timer null and does nothing more.
				CallbackHub.getInstance().clearDeviceListListener();
				stopUpgradeTimer();

				// With no current device or no captured device, the upgrade is reported as failed;
				// otherwise equal versions count as done and any difference as failed.
				if (DeviceListManager.getInstance().getCurrentDevice() == null
						|| device == null) {
					if (CallbackHub.getInstance().getConnectionListener() != null) {
						CallbackHub.getInstance().getConnectionListener()
								.onUpgradeFailed(null);
					}

					return;
				}
				if (DeviceListManager.getInstance().getCurrentDevice()
						.getVersion() == FirmwareManager.getInstance()
						.getVersion(device)) {
					if (CallbackHub.getInstance().getConnectionListener() != null) {
						CallbackHub.getInstance().getConnectionListener()
								.onUpgradeDone(device.getmBSSID());
					}
				} else {
					if (CallbackHub.getInstance().getConnectionListener() != null) {
						CallbackHub.getInstance().getConnectionListener()
								.onUpgradeFailed(null);
					}
				}

			}
		};
		if (timer != null)
			timer.schedule(timerTask, 120000);
	}

	/**
	 * Works when nothing is scheduled; nulling both fields is what tells the other upgrade paths
	 * that the upgrade has ended.
	 */
	private void stopUpgradeTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	@Override
	public void onStateChanged(int state) {

	}

	/**
	 * Only command 36 is handled: the user, sleep and alarm are reloaded from DeviceSync and the
	 * summaries are rebuilt.
	 */
	@Override
	public void onCommandSent(int command) {
		switch (command) {

			case 36:

				user = DeviceSync.getInstance().getUser();
				sleep = user.getSleep();
				alarm = user.getAlarm();
				updateSummaries();

				break;
		}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (data != null) {
			// Request 3000 is the code onClick uses for the weather screen; the area is reduced to
			// its first non-empty comma-separated part, as in refreshViews, and then stored on the
			// device.
			if (requestCode == 3000 && resultCode == 3001) {// 天气
				String area = data.getStringExtra("area");
				if(!TextUtils.isEmpty(area)) {
					if (area.contains(",")) {
						String[] areas = area.split(",");
						for (String ar : areas) {
							if (!TextUtils.isEmpty(ar)) {
								area = ar;
								break;
							}
						}
					}
					device.setArea(area);
					areaText.setText(area);
				}
			} else if (requestCode == 4000 && resultCode == 4005) {// 黑屏

				// Request 4000 is the code onClick uses for the sleep screen, which returns the
				// entity under the "mode" key; the returned sleep replaces the field.
				Entity<?> entity = (Entity<?>) data.getSerializableExtra("mode");
				sleep = (SleepEntity) entity.getVar();
				if (sleep != null) {
					String sleepSummary = sleepSummary(user.getHour_24(), sleep);
					if (sleepText != null) {
						sleepText.setText(sleepSummary);
					}
				}

			}
		}

		// Requests 3001, used for the base and alarm screens, match neither branch and only reach
		// the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// The current device is fetched again here and shadows the field, so the checks below use
		// the device's latest state.
		BriteTecAddress device = DeviceListManager.getInstance()
				.getCurrentDevice();
		int id = v.getId();
		if (id == IdRes.backButton) {//返回键
			exitActivity();

		} else if (id == IdRes.nameRow) {//设备名称
			if (device.getState() > 0) {
				if (FirmwareManager.getInstance().getStatus(device) == 2) {
					updateAvailable = true;
					showUpgradePrompt();
				} else {
					showNameDialog(nameText.getText().toString());
				}
			} else {
				ToastUtil.showToast(context, getResources().getString(StringRes.deviceOffline));
			}

		} else if (id == IdRes.baseSettingsRow) {//基础设置
			if (device.getState() > 0) {
				if (FirmwareManager.getInstance().getStatus(device) == 2) {
					updateAvailable = true;
					showUpgradePrompt();
				} else {
					// Command 36 is sent with a single zero byte before the base settings screen
					// opens; the alarm and sleep rows send the same command.
					DeviceListManager
							.getInstance()
							.sendCommand(
									new CmdRequest(DeviceListManager
											.getInstance().getCurrentDevice(),
											36, new byte[] { 0 }));
					SystemUtil.startActivityForResultWithEntity(this,
							BaseSettingsActivity.class,
							TransitionRes.openEnter, TransitionRes.openExit, null, null, 3001);

				}
			} else {

				ToastUtil.showToast(context, getResources().getString(StringRes.deviceOffline));
			}
		} else if (id == IdRes.alarmRow) {//闹钟设置

			if (device.getState() > 0) {
				if (FirmwareManager.getInstance().getStatus(device) == 2) {
					updateAvailable = true;
					showUpgradePrompt();
				} else {
					DeviceListManager
							.getInstance()
							.sendCommand(
									new CmdRequest(DeviceListManager
											.getInstance().getCurrentDevice(),
											36, new byte[] { 0 }));
					SystemUtil.startActivityForResultWithEntity(this, AlarmSettingsActivity.class,
							TransitionRes.openEnter, TransitionRes.openExit, null, null, 3001);

				}
			} else {

				ToastUtil.showToast(context, getResources().getString(StringRes.deviceOffline));
			}

		} else if (id == IdRes.weatherRow) {//天气设置

			if (device.getState() > 0) {
				if (FirmwareManager.getInstance().getStatus(device) == 2) {
					updateAvailable = true;
					showUpgradePrompt();
				} else {
					// The weather row sends command 41 instead and passes the user and the
					// captured device to the next screen under the "user" key.
					DeviceListManager
							.getInstance()
							.sendCommand(
									new CmdRequest(DeviceListManager
											.getInstance().getCurrentDevice(),
											41, new byte[] { 0 }));
					Entity<UserEntity> entity=new Entity<>();
					entity.setVar(user);
					entity.setDevice(this.device);
					SystemUtil.startActivityForResultWithEntity(this, WeatherSettingsActivity.class,
							TransitionRes.openEnter, TransitionRes.openExit, entity, "user", 3000);
				}

			} else {

				ToastUtil.showToast(context, getResources().getString(StringRes.deviceOffline));
			}

		} else if (id == IdRes.sleepRow) {//黑屏省电


			if (device.getState() > 0) {
				if (FirmwareManager.getInstance().getStatus(device) == 2) {
					updateAvailable = true;
					showUpgradePrompt();
				} else {
					DeviceListManager
							.getInstance()
							.sendCommand(
									new CmdRequest(DeviceListManager
											.getInstance().getCurrentDevice(),
											36, new byte[] { 0 }));
					Entity<SleepEntity> entity = new Entity<>();
					entity.setVar(sleep);
					if (user != null) entity.setAlarm24Time(user.getHour_24());
					entity.setDevice(this.device);
					SystemUtil.startActivityForResultWithEntity(this, SleepModeActivity.class,
							TransitionRes.openEnter, TransitionRes.openExit, entity, "mode",4000);
				}

			} else {
				ToastUtil.showToast(context, getResources().getString(StringRes.deviceOffline));
			}
		} else if (id == IdRes.upgradeRow) {//固件升级


			if (device.getState() > 0) {
				// Status 0 gives the version dialog; any other status gives the upgrade prompt.
				if (FirmwareManager.getInstance().getStatus(device) == 0)
					updateAvailable = false;
				else
					updateAvailable = true;
				showUpgradePrompt();
			} else {
				ToastUtil.showToast(context, getResources().getString(StringRes.deviceOffline));
			}

		} else if (id == IdRes.deleteRow) {
			// Deleting has no online or firmware check and passes the captured device under the
			// "device" key.
			Entity<BriteTecAddress> entity = new Entity<>();
			entity.setVar(this.device);
			SystemUtil.startActivityWithEntity(this,DeleteDeviceActivity.class,
					TransitionRes.openEnter, TransitionRes.openExit, entity,"device",true);

		}else if (id == IdRes.subdeviceRow) {

			if (device.getState() > 0) {
				if (FirmwareManager.getInstance().getStatus(device) == 2) {
					updateAvailable = true;
					showUpgradePrompt();
				} else {
					SystemUtil.startActivityWithStringExtra(this, AddSubdeviceActivity.class,
							TransitionRes.openEnter, TransitionRes.openExit, null,null,true);
				}
			} else {

				ToastUtil.showToast(context, getResources().getString(StringRes.deviceOffline));
			}

		}
	}

	/**
	 * Stopping the timer and clearing both CallbackHub listeners keeps a late timeout or upgrade
	 * callback from reaching this finished activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopUpgradeTimer();
		CallbackHub.getInstance().clearConnectionListener();
		CallbackHub.getInstance().clearDeviceListListener();
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open dialog first, so the non-cancelable dialogs can still be dismissed.
		// Other keys, such as volume, get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			} else {
				exitActivity();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The user is reloaded on each resume; if it is null, sleep and alarm keep their earlier
	 * values and the summaries are still refreshed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		user=DeviceSync.getInstance().getUser();
		if(user!=null) {
			sleep = DeviceSync.getInstance().getUser().getSleep();
			alarm = DeviceSync.getInstance().getUser().getAlarm();
		}
		updateSummaries();
	}


	/**
	 * initViews and bindListeners read the device field set here, so this must run before them.
	 */
	@Override
	void initData(Bundle savedInstanceState) {
		context = this;

		ActivityStack.getInstance().addActivity(this);
		device = DeviceListManager.getInstance()
				.getCurrentDevice();

	}

	/**
	 * Row listeners follow the same product-name rules that initViews uses to inflate the optional
	 * rows, so a row left without a listener does nothing when tapped. For example, "8H32R"
	 * contains "8H32", so it gets no alarm listener but does get the sleep and subdevice
	 * listeners.
	 */
	@Override
	void bindListeners() {
		CallbackHub.getInstance().setConnectionListener(connectionListener);
		rootView.findViewById(IdRes.backButton).setOnClickListener(
				this);
		rootView.findViewById(IdRes.nameRow).setOnClickListener(
				this);

		findViewById(IdRes.baseSettingsRow).setOnClickListener(this);
		// The alarm row is skipped for any product name containing "8H32".
		if (!device.getProduceName().contains("8H32"))
			findViewById(IdRes.alarmRow).setOnClickListener(this);

		findViewById(IdRes.weatherRow).setOnClickListener(this);
		findViewById(IdRes.upgradeRow).setOnClickListener(this);

		if (device.getProduceName().equals("adsmart")
				|| device.getProduceName().contains("8H32")
				|| device.getProduceName().equals("8H01")
				|| device.getProduceName().equals("8H06")
				|| device.getProduceName().equals("8H06A")
				|| device.getProduceName().equals("8H06R")
				|| device.getProduceName().equals("2M26"))
			findViewById(IdRes.sleepRow).setOnClickListener(this);


		// Only these six exact product names get a subdevice row listener.
		if (device.getProduceName().equals("8H06R") || device.getProduceName().equals("8H05R") || device.getProduceName().equals("8H09R") || device.getProduceName().equals("8H10R") || device.getProduceName().equals("8J05R") || device.getProduceName().equals("8H32R"))
			findViewById(IdRes.subdeviceRow).setOnClickListener(this);

		findViewById(IdRes.deleteRow).setOnClickListener(this);


	}

	/**
	 * The title text is looked up inside rootView, so rootView must be found first.
	 */
	@Override
	void initViews() {
		rootView = findViewById(IdRes.headerBar);
		nameText = rootView
				.findViewById(IdRes.titleText);
		BriteTecAddress device = this.device;
		if (device != null) {
			String name = device.getName();
			nameText.setText(name);

		}
		areaText = findViewById(IdRes.areaText);
		versionText = findViewById(IdRes.versionText);
		updateIcon = findViewById(IdRes.updateIcon);

		// Each ViewStub is inflated under the same product-name rule that bindListeners uses for
		// its row.
		if (!device.getProduceName().contains("8H32")) {
			((ViewStub) findViewById(IdRes.alarmStub)).inflate();
			alarmText = findViewById(IdRes.alarmText);

		}
		if (device.getProduceName().equals("adsmart")
				|| device.getProduceName().contains("8H32")
				|| device.getProduceName().equals("8H01")
				|| device.getProduceName().equals("8H06")
				|| device.getProduceName().equals("8H06A")
				|| device.getProduceName().equals("8H06R")
				|| device.getProduceName().equals("2M26")) {
			((ViewStub) findViewById(IdRes.sleepStub)).inflate();
			sleepText = findViewById(IdRes.sleepText);
		}
		if (device.getProduceName().equals("8H06R") || device.getProduceName().equals("8H05R") || device.getProduceName().equals("8H09R") || device.getProduceName().equals("8H10R") || device.getProduceName().equals("8J05R") || device.getProduceName().equals("8H32R")) {
			((ViewStub) findViewById(IdRes.subdeviceStub)).inflate();
		}
		// When the status is 2 and the device is online, the upgrade prompt opens as soon as the
		// screen is built.
		status = FirmwareManager.getInstance().getStatus(device);
		if (status == 2
				&& device.getState() > 0) {
			updateAvailable = true;
			showUpgradePrompt();
		}
	}

	@Override
	int getLayoutId() {

		return LayoutRes.deviceSettings;
	}

	/**
	 * Always builds the dialog for the device DeviceListManager currently reports, using whatever
	 * value updateAvailable holds at that moment.
	 */
	private void showUpgradePrompt() {
		showUpgradeDialog(updateAvailable,
				DeviceListManager.getInstance().getCurrentDevice());
	}

	@Override
	int getTitleBarId() {
		return IdRes.titleBar;
	}

	private void cancelNameDialog(View v) {
		dismissDialog();
	}

	private void cancelUpgradeDialog(View v) {
		dismissDialog();
	}

	private void cancelVersionDialog(View v) {
		dismissDialog();
	}

	private void showToast(String message) {
		ToastUtil.showToast(context, message);
	}

	/**
	 * refreshViews changes views, so it is posted to the UI thread; callers such as onCommandSent
	 * may run elsewhere.
	 */
	private void updateSummariesOnUi(String alarmSummary, String sleepSummary, BriteTecAddress device) {
		runOnUiThread(() -> refreshViews(device, alarmSummary, sleepSummary));
	}

	/**
	 * Lets the upgrade callbacks show a toast from any thread.
	 */
	private void showToastOnUi(String message) {
		runOnUiThread(() -> showToast(message));
	}



}
