/*
 * Runs the screen that walks a clock onto the user's Wi-Fi network, either by smart config (a
 * background sender pushes the SSID, BSSID and password) or by AP mode (the config is sent to the
 * clock's own access point), and shows a countdown while it waits. pairState moves from IDLE
 * through CONNECTING, DISCOVERING and VERIFYING to DONE, and the device, config and Wi-Fi
 * callbacks each act only in the states they expect. Once a clock is found, a random challenge is
 * sent and the reply is checked; a match leads to the name command, and the device update then
 * sends the area or shows the success dialog. A Timer ticking about once a second drives the
 * on-screen countdown, the mid-way switch of send mode and the verify timeout counted in
 * elapsedSeconds. The countdown ends in one of several full-screen dialogs, and only one dialog is
 * shown at a time.
 */
package com.syveria.ledwifiweather.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import wifi.ConfigSender;
import wifi.WifiConnectionInfo;
import wifi.WifiEventListener;
import wifi.WifiHelper;

import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.entity.BriteTecAddress;

import app.core.ActivityStack;
import app.core.DeviceListManager;
import app.device2.DeviceConfigManager;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;
import app.util.ByteUtil;
import app.util.Logger;
import app.util.SystemUtil;
import app.util.ToastUtil;
import britetec.parser.DevicePacketParser;
import weather.CityLocator;

import codec.BssidCodec;
import codec.HexCodec;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WaitingSettingsActivity extends BaseActivity
        implements DeviceListManager.DeviceEventListener, DeviceConfigManager.ConfigCallback, WifiEventListener {

    private static final String TAG = "WaittingSettingsActivity";

    /**
     * configType comes from the launching intent's extras; any value other than 0 is handled as AP
     * mode wherever the code only tests for smart config.
     */
    private static final int CONFIG_TYPE_SMARTLINK = 0;
    private static final int CONFIG_TYPE_APMODE = 1;

    /**
     * Counted in timer ticks of 1025 ms, not in true seconds, so the 121 ticks shown from 120 down
     * to 0 last about 124 seconds.
     */
    private static final int DISCOVERY_TIMEOUT = 120;
    /**
     * The remaining-tick value at which smart config restarts in the other send mode, which is
     * half of DISCOVERY_TIMEOUT.
     */
    private static final int SEND_RETRY_SECONDS = 60;
    /**
     * Compared with elapsedSeconds, so after about 20.5 seconds without a verified device the
     * callbacks give up and restart the config send.
     */
    private static final int VERIFY_TIMEOUT = 20;
    /**
     * verifyFailCount must go above this, so the 61st mismatched reply in a row is the one that
     * triggers a restart or the error dialog.
     */
    private static final int MAX_VERIFY_FAILURES = 60;

    /**
     * The states are ordered on purpose: connectToAp and the timer test pairState <
     * STATE_DISCOVERING, so IDLE and CONNECTING count as still sending.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_DISCOVERING = 2;
    private static final int STATE_VERIFYING = 3;
    private static final int STATE_DONE = 4;

    private Context context;
    private String apSsid;
    private String apBssid;
    private String apPassword;
    private View rootView;
    private AlertDialog dialog;
    private TextView countdownText;
    private ImageView loadingImage;
    private WifiHelper wifiHelper;
    private ConfigSender sendHelper;
    private Animation animation;
    private Timer countdownTimer;
    private TimerTask timerTask;
    /**
     * Holds at most one running send task; each code path that starts a new one cancels the old
     * one first, which also stops the shared sendHelper.
     */
    private ConfigSendTask commandTask;
    /**
     * Set only by onDeviceUpdated; it stops onNameReplyMissed from resending, and it decides
     * whether the timeout shows success or failure.
     */
    private boolean deviceReady;
    private int configType;
    private int verifyFailCount = 0;
    /**
     * Filled with fresh random bytes for each found device and kept, because resends reuse it and
     * verifyResponse checks the reply against it.
     */
    private byte[] challenge = null;
    /**
     * -1 means no verify window is open; onNewDevicesFound sets it to 0, each timer tick then adds
     * one, and every restart puts it back to -1.
     */
    private int elapsedSeconds = -1;
    /**
     * Set only when the Wi-Fi settings screen is opened, so onResume restarts pairing only after
     * that return and not after other resumes.
     */
    private boolean wifiSettingsOpened = false;
    /**
     * false sends in broadcast mode and true in multicast mode; the timer flips it at the half-way
     * tick and the restart paths reuse the current value.
     */
    private boolean multicast;
    private int pairState = STATE_IDLE;

    @Override
    int getTitleBarId() {
        return IdRes.waitingSettingsBar;
    }

    @Override
    int getLayoutId() {
        return LayoutRes.activityWaitingSettings;
    }

    @Override
    void initData(Bundle savedInstanceState) {
        // The rest of this screen uses context in place of this, so it must be set before
        // initViews and the dialogs run.
        context = this;
        ActivityStack.getInstance().addActivity(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            apSsid = extras.getString("apSsid");
            apBssid = extras.getString("apBssid");
            apPassword = extras.getString("apPassword");
            configType = extras.getInt("configType");
        }
        wifiHelper = new WifiHelper(context);
        animation = AnimationUtils.loadAnimation(getApplicationContext(), TransitionRes.loadingRotate);
        // The normal device-list polling is paused here; it is restarted in quick mode only after
        // the config is sent or the clock answers.
        DeviceListManager.getInstance().stopPolling();
    }

    @Override
    void bindListeners() {
        // Both managers now report to this screen, so onDestroy and the back paths must set these
        // back to null before the screen goes away.
        DeviceListManager.getInstance().setEventListener(this);
        DeviceConfigManager.getInstance().setCallback(this);
        // rootView is set in initViews, so this method relies on initViews having run first.
        rootView.findViewById(IdRes.backButton).setOnClickListener(this::onBackClick);
        // Pairing starts as soon as listeners are in place, so a callback cannot arrive before
        // this screen is registered for it.
        restartPairing();
    }

    @Override
    void initViews() {
        rootView = findViewById(IdRes.titleLayout);
        TextView title = rootView.findViewById(IdRes.titleText);
        // The title is chosen from configType, which initData must have read from the extras
        // before this runs.
        if (configType == CONFIG_TYPE_SMARTLINK) {
            title.setText(context.getString(ResIds.smartConfigTitle));
        } else {
            title.setText(context.getString(ResIds.apConfigTitle));
        }
        loadingImage = findViewById(IdRes.loadingImage);
        countdownText = findViewById(IdRes.countdownText);
        animation.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(animation);
    }

    // ===== Listener callbacks =====

    @Override
    public void onNewDevicesFound(List groups) {
        // A null or empty list is ignored, so a discovery round that finds nothing leaves the
        // state and the verify clock alone.
        if (groups != null && groups.size() > 0) {
            // Only the first find in a discovery round opens a verify window; later lists,
            // arriving while verifying or done, fall through the guard.
            if (elapsedSeconds != -1 || pairState != STATE_DISCOVERING) return;
            pairState = STATE_VERIFYING;
            elapsedSeconds = 0;
            // Level 1 only stops the config sender, and in AP mode drops the link, without
            // stopping polling or the countdown needed for verification.
            resetState(1);
            // Natural ordering picks one device in a stable way when several are found; the
            // elements must be comparable BriteTecAddress objects, as the cast below expects.
            Collections.sort(groups);
            BriteTecAddress device = (BriteTecAddress) groups.get(0);
            challenge = ByteUtil.randomBytes();
            // Command code 0 carries the challenge; the reply arrives in onChallengeReply, or
            // onChallengeReplyMissed if none comes.
            DeviceListManager.getInstance().sendCommand(new CmdRequest(device, 0, challenge));
        }
    }

    @Override
    public void onDevicesFound(List devices) {
        // Reuses onNewDevicesFound after moving to DISCOVERING, which that method requires.
        if (pairState == STATE_CONNECTING) {
            pairState = STATE_DISCOVERING;
            onNewDevicesFound(devices);
        }
    }

    @Override
    public void onNameReplyMissed(BriteTecAddress device) {
        if (!deviceReady) {
            // Inside the verify window the name command, code 35, is resent with the same bytes
            // verifyResponse built for this device.
            if (elapsedSeconds < VERIFY_TIMEOUT) {
                byte[] cmdData = buildCommandBytes(device.getProduceName(), device.getmBSSID());
                DeviceListManager.getInstance().sendCommand(new CmdRequest(device, 35, cmdData));
            } else {
                // The window has run out, so the state drops to IDLE first; sendConfigCommand only
                // acts from IDLE, and connectToAp needs a state below DISCOVERING.
                pairState = STATE_IDLE;
                if (configType == CONFIG_TYPE_SMARTLINK) {
                    sendConfigCommand(multicast);
                } else {
                    connectToAp();
                }
                // Reset after the restart so the next onNewDevicesFound can open a fresh verify
                // window.
                elapsedSeconds = -1;
            }
        }
    }

    @Override
    public void onChallengeReplyMissed(BriteTecAddress device) {
        // Same give-up rule as onNameReplyMissed: after the verify window, pairing starts again in
        // the current send mode.
        if (elapsedSeconds >= VERIFY_TIMEOUT) {
            pairState = STATE_IDLE;
            if (configType == CONFIG_TYPE_SMARTLINK) {
                sendConfigCommand(multicast);
            } else {
                connectToAp();
            }
            elapsedSeconds = -1;
        } else if (countdownTimer != null) {
            DeviceListManager.getInstance().sendCommand(new CmdRequest(device, 0, challenge));
        }
    }

    @Override
    public void onChallengeReply(BriteTecAddress device, byte[] packet) {
        verifyResponse(device, packet);
    }

    @Override
    public void onResult(WifiConnectionInfo info) {
        Logger.info("WaitingSettingsActivity", info.getBssid() + " is connected to the wifi");
        // Only the first report while connecting moves the state on; later reports from the sender
        // change nothing.
        if (pairState == STATE_CONNECTING) {
            pairState = STATE_DISCOVERING;
            DeviceListManager.getInstance().startQuickPolling();
        }
    }

    @Override
    public void onDeviceUpdated(BriteTecAddress device) {
        // DONE is not below DISCOVERING, so the half-way timer switch and connectToAp no longer
        // restart the send.
        pairState = STATE_DONE;
        deviceReady = true;
        DeviceListManager.getInstance().stopPollingTimer();
        DeviceConfigManager.getInstance().stopNewDeviceListener();
        DeviceListManager.getInstance().setCurrentDevice(device);
        // The main screen opens at this device's page.
        DeviceListManager.getInstance().setPendingDevice(device);
        // The city name decides the ending: with a name the area is sent and the screen leaves by
        // itself, without one the user chooses from the success dialog.
        String area = CityLocator.getInstance().getCityName();
        if (!TextUtils.isEmpty(area)) {
            sendArea(device);
        } else {
            stopCountdown();
            // The dialog is built on the UI thread, because this callback may come from another
            // thread.
            runOnUiThread(() -> showFinishDialog());
        }
    }

    @Override
    public void onCommandSent(int cmdCode) {
    }

    @Override
    public void onStateChanged(int newState) {
    }

    @Override
    public void onApConfigResult(boolean success) {
        Logger.info("WaitingSettingsActivity", "onTcpForAP:" + success + " pairStatus:" + pairState);
        // In AP mode a failed send is followed by this retry; once the state has left CONNECTING
        // the retry stops.
        if (!success) {
            // A failed send is resent a second later, while still connecting.
            if (pairState == STATE_CONNECTING) {
                loadingImage.postDelayed(this::connectToAp, 1000);
            }
        } else if (pairState == STATE_CONNECTING) {
            pairState = STATE_DISCOVERING;
            DeviceListManager.getInstance().startQuickPolling();
        }
    }

    // ===== Private logic methods =====

    private class ConfigSendTask extends AsyncTask {
        private WeakReference activityRef;
        /**
         * Each task has its own lock, so it only orders the set-up steps inside this task and does
         * not serialise one task against another.
         */
        private final Object lock = new Object();

        ConfigSendTask(WaitingSettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * cancel(true) may interrupt the background thread, and stopping sendHelper ends the poll
         * that the thread is blocked in.
         */
        void cancelTask() {
            cancel(true);
            if (sendHelper != null) {
                sendHelper.stop();
            }
        }

        /**
         * Runs on a worker thread and blocks in poll until the sender finishes, is stopped or
         * reaches the count of clocks.
         */
        protected List sendInBackground(byte[]... params) {
            WaitingSettingsActivity activity = (WaitingSettingsActivity) activityRef.get();
            byte[] ssidBytes;
            byte[] bssidBytes;
            byte[] passwordBytes;
            byte[] countBytes;
            byte[] broadcastFlag;
            int count;

            synchronized (lock) {
                ssidBytes = params[0];
                bssidBytes = params[1];
                passwordBytes = params[2];
                countBytes = params[3];
                broadcastFlag = params[4];
                if (countBytes.length == 0) {
                    count = -1;
                } else {
                    // The number of clocks to wait for is sent as ASCII digits; an empty array
                    // means -1.
                    count = Integer.parseInt(new String(countBytes));
                }
                // sendHelper is the activity's field, so a newly started task replaces the sender
                // that cancelTask of any task would stop.
                sendHelper = new ConfigSender(ssidBytes, bssidBytes, passwordBytes, activity.getApplicationContext());
                // Broadcast mode is on only when the flag byte is 1.
                sendHelper.setBroadcast(broadcastFlag[0] == 1);
                // The activity listens as a WifiEventListener, so each clock the sender reports
                // reaches onResult.
                sendHelper.addListener(activity);
            }
            return sendHelper.poll(count);
        }

        /**
         * The result list of poll is passed on unchanged; this screen reacts to onResult instead
         * of this list.
         */
        protected void deliverResult(List resultList) {
            super.onPostExecute(resultList);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Parameters arrive as the byte[][] built in sendConfigCommand, in the order ssid,
            // bssid, password, count, flag.
            return sendInBackground((byte[][]) params);
        }

        @Override
        protected void onPostExecute(Object resultList) {
            deliverResult((List) resultList);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private void startCountdown() {
        // Any earlier timer is stopped first, so a restart never leaves two timers ticking at
        // once.
        stopCountdown();
        countdownTimer = new Timer();
        TimerTask task = new TimerTask() {
            // Counts down one per tick from 120; it reaches -1 after 121 status ticks, and that
            // tick ends the countdown.
            int remainingSeconds = DISCOVERY_TIMEOUT;

            @Override
            public void run() {
                // The verify clock runs only while a window is open, so elapsedSeconds stays -1
                // between windows.
                if (elapsedSeconds > -1) {
                    elapsedSeconds++;
                }
                if (remainingSeconds > -1) {
                    // Halfway through smart config, restart sending with the other mode, unless
                    // the clock has answered and is being found or verified by now
                    if (remainingSeconds == SEND_RETRY_SECONDS && configType == CONFIG_TYPE_SMARTLINK
                            && pairState < STATE_DISCOVERING) {
                        if (commandTask != null) {
                            commandTask.cancelTask();
                            commandTask = null;
                        }
                        // The state must be IDLE before the call, because sendConfigCommand does
                        // nothing in any other state.
                        pairState = STATE_IDLE;
                        // For example, a first half sent with multicast false (broadcast)
                        // continues after tick 60 with multicast true.
                        multicast = !multicast;
                        sendConfigCommand(multicast);
                    }
                    // Runs on the timer thread, so the text and dialogs are updated by posting to
                    // the UI thread.
                    postStatus(remainingSeconds);
                    remainingSeconds--;
                } else {
                    stopCountdown();
                    // Dialogs must be built on the UI thread, while this code runs on the timer
                    // thread.
                    runOnUiThread(() -> handleTimeout());
                }
            }

            private void handleTimeout() {
                dismissDialog();
                // A device that became ready is treated as success even if the area send never
                // completed.
                if (deviceReady) {
                    showSuccessDialog();
                } else {
                    showFailDialog();
                }
            }
        };
        timerTask = task;
        if (countdownTimer != null) {
            // Starts with no delay and repeats every 1025 ms. A cancelled Timer cannot be reused,
            // which is why stopCountdown drops it and a new one is created each time.
            countdownTimer.schedule(task, 0L, 1025L);
        }
    }

    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void postStatus(int seconds) {
        runOnUiThread(() -> applyStatus(seconds));
    }

    private void applyStatus(int seconds) {
        // At zero every sender, listener and poller is stopped before the user picks from the
        // dialog.
        countdownText.setText("" + seconds);
        if (seconds == 0) {
            resetState(0);
            // The dialog chosen depends on whether the phone is still on Wi-Fi: in smart config a
            // connected phone gets the exit dialog, in AP mode a disconnected phone is sent to the
            // Wi-Fi settings.
            if (wifiHelper.isWifiConnected()) {
                if (configType == CONFIG_TYPE_SMARTLINK) {
                    showExitDialog();
                } else {
                    showFailDialog();
                }
            } else {
                if (configType == CONFIG_TYPE_SMARTLINK) {
                    showFailDialog();
                } else {
                    showOpenWifiDialog();
                }
            }
        } else if (configType == CONFIG_TYPE_APMODE) {
            // Every tick in AP mode checks that the phone is still on the clock's own network,
            // whose SSID contains "WifiClock-".
            String currentSsid = wifiHelper.getSsid();
            // A null SSID is not counted as leaving, so the countdown goes on when no SSID can be
            // read.
            if (currentSsid != null && !currentSsid.contains("WifiClock-")) {
                resetState(0);
                loadingImage.clearAnimation();
                showOpenWifiDialog();
            }
        }
    }

    private void restartPairing() {
        // Resetting the state and the verify clock first lets sendConfigCommand and connectToAp
        // run from a clean start.
        pairState = STATE_IDLE;
        elapsedSeconds = -1;
        if (configType == CONFIG_TYPE_SMARTLINK) {
            // Each restart begins in broadcast mode, whatever mode the last run ended in.
            multicast = false;
            sendConfigCommand(false);
        } else {
            connectToAp();
        }
        // The countdown restarts at 120 each time, because startCountdown stops any old timer
        // first.
        startCountdown();
    }

    private void sendConfigCommand(boolean multicast) {
        // Calls in any other state do nothing, which is why every caller sets IDLE before calling
        // it.
        if (pairState == STATE_IDLE) {
            pairState = STATE_CONNECTING;
            // The new-device listener is started before sending, so a clock that answers early is
            // not missed.
            DeviceConfigManager.getInstance().startListeningAsync();
            if (commandTask != null) {
                commandTask.cancelTask();
                commandTask = null;
            }
            commandTask = new ConfigSendTask(this);
            // The SSID and password are sent as UTF-8 bytes, and the BSSID text is parsed into its
            // byte form.
            byte[] ssidBytes = HexCodec.toUtf8Bytes(apSsid);
            byte[] passwordBytes = HexCodec.toUtf8Bytes(apPassword);
            byte[] bssidBytes = BssidCodec.parseBssid(apBssid);
            // ConfigSendTask parses this as the number of clocks to wait for, Integer.parseInt("5")
            // = 5. An empty array there would mean -1.
            byte[] countBytes = "5".getBytes();
            byte[] broadcastFlag = new byte[]{0};
            // The flag is the inverse of the argument. multicast false gives flag 1, and the
            // sender then broadcasts. multicast true gives flag 0, so it multicasts.
            if (!multicast) {
                broadcastFlag = new byte[]{1};
            }
            // The argument order must match what sendInBackground reads: ssid, bssid, password,
            // count, flag.
            commandTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new byte[][]{ssidBytes, bssidBytes, passwordBytes, countBytes, broadcastFlag});
        }
    }

    private void connectToAp() {
        // Allowed from CONNECTING as well as IDLE, so the one-second retry after a failed AP send
        // goes through.
        if (pairState < STATE_DISCOVERING) {
            pairState = STATE_CONNECTING;
            DeviceConfigManager.getInstance().sendApConfigAsync(apSsid, apPassword);
        }
    }

    /**
     * The device must echo the challenge after it has passed through scrambleId. A packet shorter
     * than 10 bytes cannot be checked, so it counts as a mismatch.
     */
    private void verifyResponse(BriteTecAddress device, byte[] packet) {
        boolean match = true;
        // The challenge is read as a long, scrambled and turned back into bytes; reply byte 6 is
        // compared with expected byte 0, byte 7 with byte 1, and so on.
        byte[] expected = ByteUtil.longToBytes(
                ByteUtil.scrambleId(ByteUtil.bytesToLong(challenge)));

        // Bytes 6..9 of the reply must equal the scrambled challenge
        for (int i = 6; i < 10; i++) {
            if (i >= packet.length || packet[i] != expected[i - 6]) {
                verifyFailCount++;
                match = false;
                break;
            }
        }

        // A match clears the failure count, so the 61-mismatch limit counts only replies in a row.
        if (match) {
            verifyFailCount = 0;
            byte[] cmdData = buildCommandBytes(device.getProduceName(), device.getmBSSID());
            // The device keeps the same name text that command 35 sends, decoded from the UTF-8
            // bytes just built.
            device.setName(new String(cmdData, Charset.forName("UTF-8")));
            DeviceListManager.getInstance().sendCommand(new CmdRequest(device, 35, cmdData));
        } else {
            if (verifyFailCount > MAX_VERIFY_FAILURES) {
                verifyFailCount = 0;
                // With the countdown already stopped there is nothing to restart with, so the user
                // gets the verify-failed error instead.
                if (countdownTimer == null) {
                    stopCountdown();
                    runOnUiThread(() -> showTimeoutDialog());
                } else {
                    // As in the reply-missed callbacks, IDLE comes first so the restart call is
                    // allowed to send.
                    pairState = STATE_IDLE;
                    if (configType == CONFIG_TYPE_SMARTLINK) {
                        sendConfigCommand(multicast);
                    } else {
                        connectToAp();
                    }
                    elapsedSeconds = -1;
                }
            } else {
                Logger.debug(TAG, "重新发送校验");
                // A mismatch under the limit resends the same challenge, so the device is checked
                // again against the same expected bytes.
                DeviceListManager.getInstance().sendCommand(new CmdRequest(device, 0, challenge));
            }
        }
    }

    private void sendArea(BriteTecAddress device) {
        String area = CityLocator.getInstance().getCityName();
        // Only the first non-empty part of a comma list is kept, e.g. "Paris,France" gives "Paris"
        // and ",Paris" also gives "Paris"; if every part is empty the text stays as it was.
        if (area.contains(",")) {
            String[] parts = area.split(",");
            for (String part : parts) {
                if (!TextUtils.isEmpty(part)) {
                    area = part;
                    break;
                }
            }
        }
        // The stored area is only updated when a device is given, but the command below is built
        // with the device either way.
        if (device != null) {
            DeviceListManager.getInstance().updateArea(device.getmBSSID(), area);
        }
        String latitude = String.valueOf(CityLocator.getInstance().getLatitude());
        String longitude = String.valueOf(CityLocator.getInstance().getLongitude());
        try {
            // For area "New York", latitude 40.7 and longitude -74.0 the payload is
            // "New+York(40.7,-74.0)()", because URLEncoder turns a space into '+'.
            String payload = URLEncoder.encode(area, "UTF-8")
                    + "(" + latitude + "," + longitude + ")" + "()";
            byte[] packetData = ByteUtil.buildPacket(payload.getBytes());
            // Command code 31 carries the area packet to the device.
            DeviceListManager.getInstance().sendCommand(new CmdRequest(device, 31, packetData));
            // The countdown stops only when the packet was built and sent; after an exception it
            // keeps running and ends in the timeout dialog.
            stopCountdown();
            runOnUiThread(() -> showSuccessAndExit());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Level 0 is a full stop that also idles the state, polling, new-device listener and
     * countdown; any other level only stops the sender and the AP link.
     */
    private void resetState(int level) {
        if (commandTask != null) {
            commandTask.cancelTask();
            commandTask = null;
        }
        // In AP mode the link to the clock is dropped at every level.
        if (configType == CONFIG_TYPE_APMODE) {
            DeviceConfigManager.getInstance().disconnectDevice("ApConfig");
        }
        if (level == 0) {
            pairState = STATE_IDLE;
            DeviceListManager.getInstance().setQuickPoll(false);
            DeviceConfigManager.getInstance().stopNewDeviceListener();
            DeviceListManager.getInstance().stopPollingTimer();
            stopCountdown();
        }
    }

    // ===== Dialogs =====

    private void showExitDialog() {
        // The dialog == null check keeps one dialog at a time; the field is cleared only by
        // dismissDialog.
        if (!isFinishing() && dialog == null) {
            dialog = new AlertDialog.Builder(this).create();
            dialog.setCancelable(false);
            dialog.show();
            Window window = dialog.getWindow();
            // The window fills the screen, its content centred.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setContentView(LayoutRes.dialogExit);
            ((TextView) window.findViewById(IdRes.exitDialogTitle))
                    .setText(getResources().getString(ResIds.exitDialogTitle));
            ((TextView) window.findViewById(IdRes.exitDialogMessage))
                    .setText(getResources().getString(ResIds.exitDialogMessage));
            TextView cancelBtn = window.findViewById(IdRes.dialogBackButton);
            cancelBtn.setText(getResources().getString(ResIds.backText));
            TextView confirmBtn = window.findViewById(IdRes.dialogOtherDeviceButton);
            confirmBtn.setText(getResources().getString(ResIds.otherDevice));
            cancelBtn.setOnClickListener(this::onExitClick);
            confirmBtn.setOnClickListener(this::onOtherDeviceClick);
        }
    }

    /**
     * errorType 0 gives the verify-failed text, 1 the wrong-network text, and any other value the
     * no-Wi-Fi text.
     */
    private void showErrorDialog(int errorType) {
        if (!isFinishing() && dialog == null) {
            dialog = new AlertDialog.Builder(context).create();
            View dialogView = LayoutInflater.from(context).inflate(LayoutRes.dialogError, null);
            dialog.setCancelable(false);
            dialog.show();
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setContentView(dialogView);
            TextView titleView = window.findViewById(IdRes.dialogMessage);
            if (errorType == 0) {
                titleView.setText(context.getResources().getString(ResIds.errorVerifyFailed));
            } else if (errorType == 1) {
                titleView.setText(context.getResources().getString(ResIds.errorWrongWifi));
            } else {
                titleView.setText(context.getResources().getString(ResIds.errorNoWifi));
            }
            TextView btn = window.findViewById(IdRes.dialogConfirmButton);
            btn.setText(context.getResources().getString(ResIds.confirm));
            btn.setOnClickListener(this::onDismissClick);
        }
    }

    private void showFinishDialog() {
        // Finishing without an area shows the same two-button dialog as a timeout with a ready
        // device.
        showSuccessDialog();
    }

    private void showSuccessDialog() {
        if (!isFinishing() && dialog == null) {
            dialog = new AlertDialog.Builder(context).create();
            View dialogView = LayoutInflater.from(context).inflate(LayoutRes.dialogTwoButtons, null);
            dialog.setCancelable(false);
            dialog.show();
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setContentView(dialogView);
            ((TextView) window.findViewById(IdRes.dialogMessage))
                    .setText(context.getResources().getString(ResIds.successDialogTitle));
            TextView mainBtn = window.findViewById(IdRes.dialogLeftButton);
            mainBtn.setText(context.getResources().getString(ResIds.backToMain));
            TextView areaBtn = window.findViewById(IdRes.dialogRightButton);
            areaBtn.setText(context.getResources().getString(ResIds.areaSettings));
            mainBtn.setOnClickListener(this::onBackToMainClick);
            areaBtn.setOnClickListener(this::onAreaSettingsClick);
        }
    }

    private void showFailDialog() {
        if (!isFinishing() && dialog == null) {
            dialog = new AlertDialog.Builder(context).create();
            View dialogView = LayoutInflater.from(context).inflate(LayoutRes.dialogTwoButtons, null);
            dialog.setCancelable(false);
            dialog.show();
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setContentView(dialogView);
            TextView quitBtn = window.findViewById(IdRes.dialogLeftButton);
            TextView retryBtn = window.findViewById(IdRes.dialogRightButton);
            ((TextView) window.findViewById(IdRes.dialogMessage))
                    .setText(context.getString(ResIds.failDialogTitle));
            quitBtn.setText(context.getString(ResIds.backText));
            retryBtn.setText(context.getString(ResIds.retry));
            quitBtn.setOnClickListener(this::onQuitClick);
            retryBtn.setOnClickListener(this::onRetryPairClick);
        }
    }

    private void showTimeoutDialog() {
        showErrorDialog(0);
    }

    private void showSuccessAndExit() {
        // The toast uses the application context, so it still shows after this screen is finished
        // by goToMainActivity.
        ToastUtil.show(getApplicationContext(),
                context.getResources().getString(ResIds.configSuccess));
        loadingImage.clearAnimation();
        goToMainActivity();
    }

    private void showOpenWifiDialog() {
        if (!isFinishing() && dialog == null) {
            dialog = new AlertDialog.Builder(context).create();
            View dialogView = LayoutInflater.from(context).inflate(LayoutRes.dialogOpenWifi, null);
            dialog.setCancelable(false);
            dialog.show();
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setContentView(dialogView);
            TextView openSettingsBtn = window.findViewById(IdRes.openWifiSettingsButton);
            window.findViewById(IdRes.wifiCancelButton)
                    .setOnClickListener(this::onWifiCancelClick);
            openSettingsBtn.setOnClickListener(this::onOpenWifiSettingsClick);
        }
    }

    private void dismissDialog() {
        // A dialog that was created but is not showing keeps the field set, and then the null
        // checks block any new dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    // ===== Click handlers =====

    private void onExitClick(View view) {
        loadingImage.clearAnimation();
        stopCountdown();
        dismissDialog();
        goBackToSettings();
    }

    private void onOtherDeviceClick(View view) {
        loadingImage.clearAnimation();
        // resetState(0) already stops the countdown; the stopCountdown call after it does no harm,
        // because it only acts on fields still set.
        resetState(0);
        stopCountdown();
        dismissDialog();
        SystemUtil.startActivityWithIntExtra(this, OtherSmartActivity.class,
                TransitionRes.activityEnter, TransitionRes.activityExit, 0, null, true);
    }

    private void onDismissClick(View view) {
        dismissDialog();
        loadingImage.clearAnimation();
        stopCountdown();
        goBackToSettings();
    }

    private void onQuitClick(View view) {
        dismissDialog();
        stopCountdown();
        loadingImage.clearAnimation();
        goBackToSettings();
    }

    /**
     * Pairing restarts only if the phone is on the right network; otherwise the error dialog says
     * whether Wi-Fi is off or on the wrong network.
     */
    private void onRetryPairClick(View view) {
        dismissDialog();
        boolean isWifiConnected = wifiHelper.isWifiConnected();
        if (configType == CONFIG_TYPE_SMARTLINK) {
            String currentBssid = wifiHelper.getBssid();
            // In smart config the phone must still be connected to the same BSSID that was given
            // to this screen.
            if (apBssid.equals(currentBssid) && isWifiConnected) {
                restartPairing();
            } else if (!isWifiConnected) {
                showErrorDialog(2);
            } else {
                showErrorDialog(1);
            }
        } else {
            String currentSsid = wifiHelper.getSsid();
            // In AP mode the phone must be on the clock's own network, found by "WifiClock-" in
            // the SSID.
            if (currentSsid != null && currentSsid.contains("WifiClock-")) {
                restartPairing();
            } else if (!isWifiConnected) {
                showErrorDialog(2);
            } else {
                showErrorDialog(1);
            }
        }
    }

    private void onOpenWifiSettingsClick(View view) {
        // This flag is what makes onResume restart pairing when the user comes back from the
        // settings screen.
        wifiSettingsOpened = true;
        dismissDialog();
        stopCountdown();
        loadingImage.clearAnimation();
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A negative request code delivers no result, so the return is handled in onResume instead
        // of onActivityResult.
        startActivityForResult(intent, -1);
    }

    private void onWifiCancelClick(View view) {
        loadingImage.clearAnimation();
        stopCountdown();
        dismissDialog();
        goBackToSettings();
    }

    private void onBackToMainClick(View view) {
        dismissDialog();
        ToastUtil.show(getApplicationContext(),
                context.getResources().getString(ResIds.configSuccess));
        loadingImage.clearAnimation();
        goToMainActivity();
    }

    private void onAreaSettingsClick(View view) {
        dismissDialog();
        ToastUtil.show(getApplicationContext(),
                context.getResources().getString(ResIds.configSuccess));
        loadingImage.clearAnimation();
        resetState(0);
        SystemUtil.startActivityWithIntExtra(context, AreaSettingsActivity.class,
                TransitionRes.activityEnter, TransitionRes.activityExit, 1, "isWaittingSettings", true);
    }

    private void onBackClick(View view) {
        // Listeners are detached before leaving so late device events do not reach this screen.
        DeviceListManager.getInstance().setEventListener(null);
        loadingImage.clearAnimation();
        goBackToSettings();
    }

    private void goBackToSettings() {
        // Every path back through here stops all pairing work before the settings screen for the
        // current mode is opened.
        resetState(0);
        if (configType == CONFIG_TYPE_SMARTLINK) {
            SystemUtil.startActivityWithIntExtra(context, SmartSettingsActivity.class,
                    TransitionRes.activityEnter, TransitionRes.activityExit, 0, null, true);
        } else {
            SystemUtil.startActivityWithIntExtra(context, OtherSmartActivity.class,
                    TransitionRes.activityEnter, TransitionRes.activityExit, 0, null, true);
        }
    }

    private void goToMainActivity() {
        // Ignored once the screen is finishing, so a second call, for example from the dialog and
        // from sendArea, does not open the main screen twice.
        if (context == null || ((Activity) context).isFinishing()) return;
        // Pairing work is stopped before leaving, because onDestroy only does the lighter level-1
        // reset.
        resetState(0);
        Intent intent = new Intent(this, Main2Activity.class);
        // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing Main2Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ((Activity) context).finish();
        overridePendingTransition(TransitionRes.activityEnter, TransitionRes.activityExit);
    }

    // ===== Protocol helpers =====

    private byte[] buildCommandBytes(String productName, String bssid) {
        // The name text is built from the product name and BSSID, then encoded as UTF-8 for the
        // command payload.
        return DevicePacketParser.buildDeviceName(productName, bssid).getBytes(Charset.forName("UTF-8"));
    }

    // ===== Lifecycle =====

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
        // The config sender, the AP-mode link and the countdown stop with the screen.
        resetState(1);
        stopCountdown();
        ActivityStack.getInstance().removeActivity(this);
        DeviceListManager.getInstance().setEventListener(null);
        // Detaching both callbacks last stops the managers from calling into a destroyed screen.
        DeviceConfigManager.getInstance().setCallback(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The listener is detached before navigating so late device events do not reach this
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DeviceListManager.getInstance().setEventListener(null);
            loadingImage.clearAnimation();
            goBackToSettings();
            return true;
        }
        // Other keys, such as volume, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only AP mode opens the Wi-Fi settings dialog, and the flag limits the restart to returns
        // from that screen.
        if (configType == CONFIG_TYPE_APMODE && wifiSettingsOpened) {
            wifiSettingsOpened = false;
            // The animation is restarted because opening the settings screen cleared it.
            loadingImage.startAnimation(animation);
            restartPairing();
        }
    }
}
