/*
 * Lets the user pick the weather city for the current device, either the phone's located city or
 * one found by text search, and sends it to the device as a command. Location runs as a small
 * state machine in permissionState. bindListeners checks permission and GPS through
 * DeviceListManager, and updatePermissionState turns the missing item into a clickable prompt. The
 * permission, settings and GPS callbacks re-enter that check until CityLocator reports a city.
 * Search is debounced: each edit reschedules a one-second Timer whose thread runs doSearch, and
 * results, timeouts and no-network notices reach the UI as messages 3, 1 and 2 on CityHandler.
 * requestId ties each search to the edit that started it, so stale results are dropped.
 */
package com.syveria.ledwifiweather.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import wifi.WifiHelper;

import com.syveria.ledwifiweather.entity.CmdRequest;
import com.syveria.ledwifiweather.tools.PermissionType;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.core.ActivityStack;
import app.core.CallbackHub;
import app.core.DeviceListManager;
import app.core.PermissionStore;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;
import app.ui.CityListAdapter;
import app.util.ByteUtil;
import app.util.LocationPermissionUtil;
import app.util.SystemUtil;
import app.util.ToastUtil;

import weather.CityLocator;

public class AreaSettingsActivity extends BaseActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        CallbackHub.StateListener {

    private Context context;
    private View rootView; // 标题布局
    private boolean hasInput = false; // 编辑框是否有文字的标志
    private boolean searching = false; // 城市搜索标志
    private Timer timer = null;         // 计时器
    private TimerTask timerTask = null; // 计时任务
    /**
     * Read from the "isWaittingSettings" extra. 0 means the screen was opened from device
     * settings, so back and list picks hand a result there; any other value means the setup flow.
     */
    private int fromWaitingSettings = 0;
    private EditText cityInput; // 城市输入框
    private ImageButton clearButton; // 输入框右侧清除按钮
    private LinearLayout progressLayout; // 搜索提示容器
    private TextView cityText; // 显示当前城市
    /**
     * Raised by every scheduled or enter-key search and reset to 0 by clear and by timeout.
     * doSearch posts its result only if the value is unchanged when the search returns.
     */
    private int requestId = 0; // 请求id
    /**
     * Static, so the last search result list is shared by every instance of this screen.
     */
    protected static List cityResults;
    private CityHandler handler;
    private WifiHelper wifiHelper;
    private ListView cityList; // 城市列表
    /**
     * Set only by message 3 in CityHandler. onItemClick indexes into it by list position.
     */
    private List cities; // 城市搜索结果
    /**
     * Filled by locationCallback with "city", "latitude" and "longitude" string values, the same
     * keys submitCity reads.
     */
    private Map cityInfo = null;                // 当前定位信息
    private boolean cityClickable = false;   // 当前城市文字是否可点击
    /**
     * Values 1 and 2 make the city text open permission or GPS settings; 3 with cityClickable
     * submits the located city.
     */
    private int permissionState = 0;         // 权限/GPS 状态 0=定位中 1=需开权限 2=需开GPS 3=已定位
    /**
     * Set by onItemClick just before submitCity, which appends it and resets it to null. A later
     * located-city submit therefore sends empty parentheses.
     */
    private String pendingWoeid = null;      // 待提交的 woeid

    @Override
    int getTitleBarId() {
        return IdRes.areaSettingsTitleBar;
    }

    @Override
    int getLayoutId() {
        return LayoutRes.activityAreaSettings;
    }

    @Override
    void initData(Bundle savedInstanceState) {
        context = AreaSettingsActivity.this;
        // Paired with removeActivity in onDestroy.
        ActivityStack.getInstance().addActivity(this);
        // Handler's no-argument constructor binds to the Looper of the thread running initData.
        // Messages sent from the search threads are handled there.
        handler = new CityHandler(this);
        // The starting Intent must carry extras: getExtras() returns null otherwise, and the next
        // line would throw.
        Bundle extras = getIntent().getExtras();
        fromWaitingSettings = extras.getInt("isWaittingSettings", 0);
        wifiHelper = new WifiHelper(this);
    }

    /**
     * Needs rootView, cityText, clearButton, cityList and cityInput from initViews, so initViews
     * must run first.
     */
    @Override
    void bindListeners() {
        // 首先获取标题的布局文件，然后根据控件id从标题的布局文件中找到这个控件
        rootView.findViewById(IdRes.titleBack).setOnClickListener(this);
        // 绑定当前城市点击事件
        cityText.setOnClickListener(this);
        // 绑定清除按钮点击监听器
        clearButton.setOnClickListener(this);
        // 为listview绑定selectchanged事件
        cityList.setOnItemClickListener(this);
        // 绑定文字输入改变时执行
        cityInput.addTextChangedListener(mTextWatcher);
        // 设置软键盘回车键监听绑定
        cityInput.setOnEditorActionListener(editorActionListener);
        // 绑定权限/GPS状态监听
        CallbackHub.getInstance().setStateListener(this);
        // 绑定定位回调
        CityLocator.getInstance().setCallback(locationCallback);
        // The locator callback is registered above, before updatePermissionState can call
        // startLocating, so the locator's answer always has a receiver.
        if (cityInfo == null) {
            // 定位尚未完成，检查权限状态
            cityClickable = false;
            // The result of this first call is not used. The GPS call's return value drives the
            // prompt, and updatePermissionState reads null as nothing missing.
            DeviceListManager.getInstance().setPermissionGranted(
                    PermissionType.TYPE_PERMISSION_LOCATION, LocationPermissionUtil.hasLocationPermission(this));
            PermissionType ungranted = DeviceListManager.getInstance().setPermissionGranted(
                    PermissionType.TYPE_STATUS_GPS, CityLocator.getInstance().isLocationEnabled(this));
            updatePermissionState(ungranted);
        } else {
            permissionState = 3;
            cityClickable = false;
            // 检查之前是否定位成功
            if (cityInfo != null) {
                String city = (String) cityInfo.get("city");
                if (TextUtils.isEmpty(city)) {
                    cityText.setText(context.getResources().getString(ResIds.locationFailed));
                } else {
                    cityText.setText(city);
                }
            }
        }
    }

    @Override
    void initViews() {
        // 首先获取标题的布局文件，然后根据控件id从标题的布局文件中找到这个控件
        rootView = findViewById(IdRes.areaSettingsHeader);
        // 设置标题居中布局的文字
        TextView title = rootView.findViewById(IdRes.titleText);
        title.setText(getResources().getString(ResIds.areaSettingsTitle));
        // 获取城市搜索编辑框
        cityInput = findViewById(IdRes.cityInput);
        // 获取输入框右侧清除按钮
        clearButton = findViewById(IdRes.clearCity);
        // 获取搜索提示容器
        progressLayout = findViewById(IdRes.searchProgress);
        // 获取当前城市文字
        cityText = findViewById(IdRes.currentCity);
        // 隐藏搜索提示容器
        progressLayout.setVisibility(View.GONE);
        // 隐藏清除按钮
        setClearVisible(hasInput);
        // 获取城市列表
        cityList = findViewById(IdRes.cityList);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.titleBack) { // 点击回退按钮
            if (fromWaitingSettings == 0){
                // 从“设备设置界面”点击设置子城市而来
                SystemUtil.setResultWithStringExtra(
                        context,
                        DeviceSettingsActivity.class,
                        TransitionRes.backIn, TransitionRes.backOut,
                        null, "area",
                        5001, true);
            }
            else{
                // 从配网界面点击设置城市而来
                exitPage();
            }
        } else if (id == IdRes.clearCity) { // 点击清除按钮
            // Resetting requestId to 0 makes an in-flight search drop its result. Clearing the
            // text then fires afterTextChanged, which schedules a search that posts a null result
            // for the empty keyword.
            requestId = 0;
            removeMessages(true, true, true);
            // 清除输入框文字
            cityInput.setText("");
        } else if (id == IdRes.currentCity && cityClickable) {
            // Acts only while cityClickable. The store flag is set to true by the denial branch of
            // onRequestPermissionsResult, so true here means the user already refused: the app
            // settings page opens instead of a new dialog.
            if (permissionState == 1) {
                // 需开启权限：区分"从未弹窗"和"已拒绝"
                if (PermissionStore.getInstance().isLocationPermissionGranted(this)) {
                    // 已弹过窗被拒绝，引导到设置页
                    LocationPermissionUtil.openAppSettings(this);
                } else {
                    // 首次请求权限
                    LocationPermissionUtil.showLocationDialog(this);
                }
            } else if (permissionState == 2) {
                // Request code 10001 is handled in onActivityResult, which starts locating if
                // location is now on.
                startActivityForResult(
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 10001);
            } else if (permissionState == 3) {
                // Only an online device, state above 0, takes the located city. When offline the
                // click does nothing.
                if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0){
                    // 已定位到城市：将城市信息保存到当前Device中，并且提交到设备，然后返回设置界面
                    String cityName = submitCity(cityInfo);
                    // 正式保存城市名字
                    DeviceListManager.getInstance().getCurrentDevice().setArea(cityName);
                    // 返回上一级界面
                    SystemUtil.setResultWithStringExtra(
                            context,
                            DeviceSettingsActivity.class,
                            TransitionRes.backIn, TransitionRes.backOut,
                            cityName, "area",
                            5001, true);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Example: picking position 2 copies the "woeid" of cities.get(2) into pendingWoeid, then
        // submitCity sends that entry with the woeid appended. An offline device gets only a
        // toast.
        if (DeviceListManager.getInstance().getCurrentDevice().getState() > 0){
            // 暂存 woeid
            pendingWoeid = (String) ((HashMap)cities.get(position)).get("woeid");
            // 将城市名字保存到当前Device中，并且提交到设备，然后返回设置界面或者Main2Activity界面
            String cityName = submitCity((Map) cities.get(position));
            // From device settings, the city name goes back under the "area" key with 5001. From
            // the setup flow, the screen jumps to Main2Activity instead.
            if (fromWaitingSettings == 0){
                // 返回设置界面的天气地区界面
                SystemUtil.setResultWithStringExtra(
                        context,
                        DeviceSettingsActivity.class,
                        TransitionRes.backIn, TransitionRes.backOut,
                        cityName, "area",
                        5001, true);
            }
            else{
                // 直接退出到设备列表
                SystemUtil.startActivityWithIntExtra(
                        context,
                        Main2Activity.class,
                        TransitionRes.backIn, TransitionRes.backOut,
                        0,null, true);
            }
        }
        else{
            // 当前设备不在线
            ToastUtil.show(context, getResources().getString(ResIds.deviceOffline));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same two exits as the title back button, chosen by fromWaitingSettings.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fromWaitingSettings == 0){
                // 从设置界面而来
                SystemUtil.setResultWithStringExtra(
                        context,
                        DeviceSettingsActivity.class,
                        TransitionRes.backIn, TransitionRes.backOut,
                        null, "area",
                        5001, true);
            }
            else{
                // 从配网界面而来
                exitPage();
            }
            return true;
        }
        // Other keys, such as volume, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    // 定位回调
    private CityLocator.LocationCallback locationCallback
            = new CityLocator.LocationCallback() {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise. The map is
        // filled first, so a click after showCity always finds the new values.
        @Override
        public void onLocationResolved(String city, double lat, double lng) {
            // Created only when null, so repeated fixes overwrite the same map.
            if (cityInfo == null) cityInfo = new HashMap();
            cityInfo.put("city", city);
            cityInfo.put("latitude", String.valueOf(lat));
            cityInfo.put("longitude", String.valueOf(lng));
            runOnUiThread(() -> showCity(city));
        }
        // Leaves cityInfo as it was; only the text and state change.
        @Override
        public void onLocationUnavailable() {
            runOnUiThread(() -> showUnavailable());
        }
    };

    /**
     * State 3 with cityClickable true means a click submits cityInfo.
     */
    private void showCity(String city) {
        permissionState = 3;
        cityClickable = true;
        cityText.setText(city);
    }

    /**
     * State 3 with cityClickable false leaves the failure text unclickable.
     */
    private void showUnavailable() {
        permissionState = 3;
        cityClickable = false;
        cityText.setText(context.getResources().getString(ResIds.locationFailed));
    }

    /**
     * Null sets state 0, shows the locating text with clicks disabled, and starts locating. A
     * missing location permission becomes clickable state 1, and GPS off becomes clickable state
     * 2.
     */
    private void updatePermissionState(PermissionType ungranted) {
        if (ungranted == null) {
            // 所有权限都已通过，开始定位
            permissionState = 0;
            cityClickable = false;
            cityText.setText(context.getResources().getString(ResIds.locating));
            CityLocator.getInstance().startLocating(this);
        } else {
            switch (ungranted) {
                case TYPE_PERMISSION_LOCATION:
                    permissionState = 1;
                    cityClickable = true;
                    cityText.setText(context.getResources().getString(ResIds.locationPermissionOff));
                    break;
                case TYPE_STATUS_GPS:
                    permissionState = 2;
                    cityClickable = true;
                    cityText.setText(context.getResources().getString(ResIds.gpsOff));
                    break;
            }
        }
    }

    /**
     * Called through CallbackHub when GPS is toggled. The missing item returned by
     * DeviceListManager, or null, goes to updatePermissionState, which shows a prompt or restarts
     * locating.
     */
    @Override
    public void onLocationStateChanged(boolean gpsEnabled) {
        PermissionType ungranted
                = DeviceListManager.getInstance().setPermissionGranted(
                        PermissionType.TYPE_STATUS_GPS, gpsEnabled);
        updatePermissionState(ungranted);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the locator callback and the state listener so neither calls into a destroyed
        // activity.
        CityLocator.getInstance().clearCallback();
        CallbackHub.getInstance().setStateListener(null);
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If location is still off on return, nothing changes and the GPS prompt stays.
        if (requestCode == 10001) {
            // GPS 设置页返回
            if (CityLocator.getInstance().isLocationEnabled(this)) {
                // cityClickable stays true from the GPS prompt, but clicks in state 0 match no
                // branch in onClick.
                DeviceListManager.getInstance().setPermissionGranted(
                        PermissionType.TYPE_STATUS_GPS, true);
                permissionState = 0;
                cityText.setText(context.getResources().getString(ResIds.locating));
                CityLocator.getInstance().startLocating(this);
            }
        } else if (requestCode == 10000) {
            // 应用权限设置页返回：再次检查定位权限
            boolean granted = LocationPermissionUtil.hasLocationPermission(this);
            // Return from the app settings page: the permission is read afresh and the prompt or
            // locating follows from it.
            PermissionType ungranted
                    = DeviceListManager.getInstance().setPermissionGranted(
                    PermissionType.TYPE_PERMISSION_LOCATION, granted);
            updatePermissionState(ungranted);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers an empty result array; that is no answer, so nothing
        // changes.
        if (requestCode == 10000 && grantResults.length > 0) {
            // Assumes a single permission was requested.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 用户允许定位权限
                DeviceListManager.getInstance().setPermissionGranted(
                        PermissionType.TYPE_PERMISSION_LOCATION, true);
                // Permission alone is not enough. With location off, the GPS settings page opens
                // under 10001, and locating starts when that returns with location enabled.
                if (CityLocator.getInstance().isLocationEnabled(this)) {
                    permissionState = 0;
                    cityText.setText(context.getResources().getString(ResIds.locating));
                    CityLocator.getInstance().startLocating(this);
                } else {
                    startActivityForResult(
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 10001);
                }
            } else {
                // 用户拒绝
                PermissionStore.getInstance().setLocationPermission(this, true);
                // The refusal was just recorded in PermissionStore, so the next click on the
                // prompt opens app settings. permissionState stays 1, so the prompt remains
                // clickable.
                DeviceListManager.getInstance().setPermissionGranted(
                        PermissionType.TYPE_PERMISSION_LOCATION, false);
                cityText.setText(context.getResources().getString(ResIds.locationPermissionOff));
            }
        }
    }

    @Override
    public void onStateChanged(int stateEx) {

    }

    @Override
    public void onWifiStateChanged(int mode) {

    }

    @Override
    public void onCommandSent(int cmdFlag) {

    }

    /**
     * Used for the setup-flow exit, where no result is handed back.
     */
    private void exitPage(){
        finish();
        overridePendingTransition(TransitionRes.backIn, TransitionRes.backOut);
    }

    /**
     * timeout, result, noNetwork select messages 1 (timeout), 3 (result) and 2 (no network) respectively.
     */
    private void removeMessages(boolean timeout, boolean result, boolean noNetwork) {
        // handler is null until initData runs.
        if (handler != null) {
            if (handler.hasMessages(1) && timeout) {
                handler.removeMessages(1);
            }
            if (handler.hasMessages(3) && result) {
                handler.removeMessages(3);
            }
            if (handler.hasMessages(2) && noNetwork) {
                handler.removeMessages(2);
            }
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so both fields are nulled and scheduleSearch builds
     * a new Timer each time.
     */
    private void cancelDebounce() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Runs off the main thread, on the debounce Timer or on the enter-key thread, and blocks
     * inside searchCities.
     */
    private void doSearch() {
        String keyword = cityInput.getText().toString().trim();
        if (!TextUtils.isEmpty(keyword)) {
            // Saved for the no-network branch, so its notice is posted only if no newer edit
            // happened since.
            long oldRequestId = requestId;
            if (wifiHelper.isNetworkAvailable()) {
                searching = true;
                // sendTimeout arms a 20-second timeout before the blocking call. If the timeout
                // fires first, it resets requestId to 0 and this search's result is dropped.
                long nowRequestId = requestId;
                sendTimeout(requestId);
                if (!TextUtils.isEmpty(keyword)) {
                    String language = SystemUtil.getLanguage(context);
                    // Stored in the static field before the id check, so even a result that is
                    // dropped overwrites it.
                    cityResults = CityLocator.getInstance().searchCities(keyword, language, 0);
                    // Removes the pending timeout and any older result message before posting the
                    // new one.
                    removeMessages(true, true, true);
                    // Example: this search saved id 3. If the user typed again meanwhile,
                    // requestId is 4, the result is discarded, and the newer search posts its own.
                    if (nowRequestId == requestId) {
                        Message message = handler.obtainMessage();
                        message.obj = cityResults;
                        message.what = 3;
                        handler.sendMessage(message);
                    }
                } else {
                    removeMessages(true, true, true);
                }
            } else {
                // Without network, only the timeout is removed, and message 2 tells the user.
                searching = false;
                removeMessages(true, false, false);
                if (oldRequestId == requestId) {
                    Message message = handler.obtainMessage();
                    message.what = 2;
                    handler.sendMessage(message);
                }
            }
        } else {
            // An empty keyword posts a null result, which message 3 passes to the adapter without
            // a toast.
            searching = false;
            removeMessages(true, true, true);
            Message message = handler.obtainMessage();
            message.obj = null;
            message.what = 3;
            handler.sendMessage(message);
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Any edit marks a search as running. That blocks the enter-key search until a result,
        // timeout or no-network message clears the flag.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 文本发生变化，标记为搜索中
            searching = true;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // hasInput tracks the empty to non-empty edge. The first character shows the clear
            // button, emptying the box hides it and the progress box, and later edits only show
            // progress.
            if (hasInput || TextUtils.isEmpty(s)) {
                if (TextUtils.isEmpty(s)) {
                    // 没有文字，此时隐藏提示容器和清除按钮
                    hasInput = false;
                    setClearVisible(hasInput);
                    setProgressVisible(false);
                } else if (hasInput) {
                    setProgressVisible(true);
                }
            } else {
                hasInput = true;
                // 此时可显示清除按钮和提示容器
                setClearVisible(hasInput);
                setProgressVisible(true);
            }
            // Each edit first posts a null result to the list, then schedules the debounced
            // search.
            Message message = handler.obtainMessage();
            message.obj = null;
            message.what = 3;
            handler.sendMessage(message);
            scheduleSearch();
        }
    };

    /**
     * Example: typing "Rome" within a second calls this four times. Each call cancels the previous
     * Timer, so only the last fires, one second after the final key, with requestId raised by
     * four.
     */
    private void scheduleSearch() {
        cancelDebounce();
        requestId++;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                doSearch();
            }
        };
        if (timer != null) {
            timer.schedule(timerTask, 1000L);
        }
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Enter or search runs doSearch at once on a new thread, but only when no search is
            // marked running. Returning false leaves the key to the editor's default handling.
            if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) && !searching) {
                // Any pending debounce is cancelled inside doSearch by sendTimeout.
                requestId++;
                new Thread() {
                    public void run() {
                        doSearch();
                        super.run();
                    }
                }.start();
            }
            return false;
        }
    };

    /**
     * Also cancels the debounce Timer, so a pending task does not start a second search for the
     * same edit.
     */
    private void sendTimeout(int requestId) {
        cancelDebounce();
        if (handler.hasMessages(3)) {
            handler.removeMessages(3);
        }

        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }

        // Posted only if the passed id is still current. It is handled as message 1 after 20000 ms
        // unless doSearch removes it first.
        if (requestId == this.requestId) {
            Message message = handler.obtainMessage();
            message.what = 1;
            handler.sendMessageDelayed(message, 20000L);
        }

    }

    /**
     * Returns the first non-empty comma part of the city name. Along the way it saves that name
     * through updateArea and sends command 31 with a packet built from the name, coordinates and
     * pending woeid.
     */
    private String submitCity(Map targetCity){
        String city = (String)targetCity.get("city");
        // 将city中的第一个非空的逗号分段取出
        if (city.contains(",")){
            // Example: "Paris,Ile-de-France,France" gives "Paris"; ",Paris" splits into "" and
            // "Paris" and also gives "Paris".
            String[] parts = city.split(",");
            for (String name:parts) {
                if (!TextUtils.isEmpty(name)){
                    city = name;
                    break;
                }
            }
        }
        // 预先保存当前设备的城市名字
        DeviceListManager.getInstance().updateArea(
                DeviceListManager.getInstance().getCurrentDevice().getmBSSID(), city);
        String latitude = (String)targetCity.get("latitude");
        String longitude = (String)targetCity.get("longitude");
        // 格式：城市(纬度,经度)(woeid)

        try {
            // Example: city "New York", latitude "40.7", longitude "-74.0" and woeid "123" give
            // New+York(40.7,-74.0)(123). Without a woeid the tail is ().
            String encodedCity = URLEncoder.encode(city, "UTF-8");
            StringBuilder sb = new StringBuilder();
            sb.append(encodedCity).append("(").append(latitude).append(",").append(longitude).append(")");
            if (!TextUtils.isEmpty(pendingWoeid)) {
                sb.append("(").append(pendingWoeid).append(")");
            } else {
                sb.append("()");
            }
            pendingWoeid = null;
            byte[] bytes = ByteUtil.buildPacket(sb.toString().getBytes());
            CmdRequest cmd = new CmdRequest(
                    DeviceListManager.getInstance().getCurrentDevice(), 31,bytes);
            DeviceListManager.getInstance().sendCommand(cmd);
        } catch (Exception e) {
            // A failure is only printed. updateArea has already run and the city name is still
            // returned.
            e.printStackTrace();
        }
        return city;
    }

    private void setClearVisible(boolean show) {
        if (show) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Changes visibility only when isShown() disagrees with the wanted state.
     */
    private void setProgressVisible(boolean show) {
        if (!show) {
            if (progressLayout.isShown()) {
                progressLayout.setVisibility(View.GONE);
            }
        } else if (!progressLayout.isShown()) {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the three search messages on the Looper it was bound to. activityRef supplies the
     * Context for toasts and the list lookup; adapter is created on the first result and reused
     * after.
     */
    private class CityHandler extends Handler {
        WeakReference activityRef;
        private CityListAdapter adapter;

        CityHandler(Activity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Timeout: setting requestId to 0 makes the running search drop any late result.
                case 1:
                    requestId = 0;
                    searching = false;
                    AreaSettingsActivity.this.removeMessages(true, true, true);
                    setProgressVisible(false);
                    ToastUtil.show((Context)activityRef.get(),"获取服务器数据超时！");
                    break;
                case 2:
                    searching = false;
                    AreaSettingsActivity.this.removeMessages(true, true, true);
                    setProgressVisible(false);
                    ToastUtil.show((Context)activityRef.get(),"无网络连接！");
                    break;
                case 3:
                    // A null obj, from an edit or an empty keyword, leaves searching and the
                    // progress box as they were and passes null to the adapter. A list clears
                    // searching; an empty list only shows a toast and keeps the list on screen
                    // unchanged.
                    cities = (List)msg.obj;
                    if (cities != null) {
                        searching = false;
                        setProgressVisible(false);
                        if (cities.size() == 0) {
                            ToastUtil.show((Context)activityRef.get(), "查无此数据，请准确选择城市！");
                        } else {
                            if (adapter == null) {
                                adapter = new CityListAdapter((Context)activityRef.get(), cities);
                                ListView listview = ((Activity)activityRef.get()).findViewById(IdRes.cityList);
                                listview.setAdapter(adapter);
                            } else {
                                adapter.setCities(cities);
                            }
                        }
                    } else if (adapter == null) {
                        adapter = new CityListAdapter((Context)activityRef.get(), cities);
                        ListView listview = ((Activity)activityRef.get()).findViewById(IdRes.cityList);
                        listview.setAdapter(adapter);
                    } else {
                        adapter.setCities(cities);
                    }
            }

            super.handleMessage(msg);
        }
    }
}
