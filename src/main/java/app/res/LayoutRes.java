/*
 * Holds the R.layout ids of the app's screens, list rows and dialogs as constants, so callers
 * reach every layout through this class. Each field only holds the R.layout id, and nothing is
 * shared between fields. Changing the file a name points to changes every screen that uses that
 * name. Some names look alike but point at different files, so check the right side before reusing
 * one.
 */
package app.res;

import com.syveria.ledwifiweather.R;

/**
 * Layouts; each file is the field name in snake_case. dialogError is dialog_waiting_error,
 * since dialog_error is OtherSmartActivity's dialog.
 */
public abstract class LayoutRes {

    public static final int activity_main2 = R.layout.activity_main2;
    public static final int activity_other_mode = R.layout.activity_other_mode;
    public static final int activity_other_smart = R.layout.activity_other_smart;
    public static final int activity_outside = R.layout.activity_outside;
    public static final int activity_privacy = R.layout.activity_privacy;
    public static final int activity_sleep_time = R.layout.activity_sleep_time;
    public static final int activity_smart_config_help = R.layout.activity_smart_config_help;
    public static final int activity_smart_settings = R.layout.activity_smart_settings;
    public static final int activity_weather_settings = R.layout.activity_weather_settings;
    public static final int activity_weather_source = R.layout.activity_weather_source;
    /**
     * The camelCase activity names start here. activityAddSubdevice maps to
     * activity_add_subdevice, with "subdevice" kept as one word in the file name.
     */
    public static final int activityAddSubdevice = R.layout.activity_add_subdevice;
    public static final int activityApConfigHelp = R.layout.activity_ap_config_help;
    public static final int activityAreaSettings = R.layout.activity_area_settings;
    public static final int activityDuration = R.layout.activity_duration;
    public static final int activityLight = R.layout.activity_light;
    public static final int activitySubDevice = R.layout.activity_sub_device;
    public static final int activityTodayWeather = R.layout.activity_today_weather;
    public static final int activityWaitingSettings = R.layout.activity_waiting_settings;
    public static final int alarm_settings = R.layout.alarm_settings;
    public static final int base_settings_activity = R.layout.base_settings_activity;
    public static final int cityItem = R.layout.city_item;
    public static final int deviceSettings = R.layout.device_settings;
    public static final int dialog_choice = R.layout.dialog_choice;
    public static final int dialog_connect = R.layout.dialog_connect;
    public static final int dialog_connecting = R.layout.dialog_connecting;
    public static final int dialog_error = R.layout.dialog_error;
    public static final int dialog_help = R.layout.dialog_help;
    public static final int dialog_permission = R.layout.dialog_permission;
    public static final int dialog_permission_ok = R.layout.dialog_permission_ok;
    public static final int dialog_smart_tip = R.layout.dialog_smart_tip;
    public static final int dialog_unknown_ssid = R.layout.dialog_unknown_ssid;
    public static final int dialog_wifi_tip = R.layout.dialog_wifi_tip;
    /**
     * Using dialog_error instead of this field inflates the other screen's dialog, not the waiting
     * error one.
     */
    public static final int dialogError = R.layout.dialog_waiting_error;
    public static final int dialogExit = R.layout.dialog_exit;
    public static final int dialogOpenWifi = R.layout.dialog_open_wifi;
    public static final int dialogTwoButtons = R.layout.dialog_two_buttons;
    /**
     * itemDevice and itemDeviceOffline point at separate files, and so do itemSubDevice and
     * itemSubDeviceOffline. A change to one row layout does not carry over to its offline
     * counterpart.
     */
    public static final int itemDevice = R.layout.item_device;
    public static final int itemDeviceOffline = R.layout.item_device_offline;
    public static final int itemSubDevice = R.layout.item_sub_device;
    public static final int itemSubDeviceOffline = R.layout.item_sub_device_offline;
    public static final int layout_brightness = R.layout.layout_brightness;
    public static final int layout_change_subdevice = R.layout.layout_change_subdevice;
    public static final int layout_delete_device = R.layout.layout_delete_device;
    /**
     * nameDialog and renameDialog are two separate files, name_dialog and rename_dialog.
     */
    public static final int nameDialog = R.layout.name_dialog;
    /**
     * permission_dialog and dialog_permission are different layouts despite their similar names,
     * and dialog_permission_ok is a third one.
     */
    public static final int permission_dialog = R.layout.permission_dialog;
    public static final int privacy_dialog_layout = R.layout.privacy_dialog_layout;
    public static final int progressDialog = R.layout.progress_dialog;
    public static final int radioDeviceItem = R.layout.radio_device_item;
    public static final int renameDialog = R.layout.rename_dialog;
    public static final int sleep_mode_layout = R.layout.sleep_mode_layout;
    public static final int slidingMenuLayout = R.layout.sliding_menu_layout;
    /**
     * upgradeDialog and versionDialog also point at distinct files.
     */
    public static final int upgradeDialog = R.layout.upgrade_dialog;
    public static final int versionDialog = R.layout.version_dialog;
}
