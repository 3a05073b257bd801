/*
 * Gives string resources static int names that UI code passes to getString and similar calls. The
 * first block assigns literal numbers; the second reads ids from the generated R.string class. The
 * fields are public, static and not final, so any code can reassign one, and every later reader
 * then sees the new value.
 */
package app.res;

import com.syveria.ledwifiweather.R;

/**
 * String resource ids.
 */
public abstract class ResIds {

    /**
     * A literal id names a resource only while the packaged resource table gives that number to
     * the same string.
     */
    public static int string7f10005c = 2131755100;
    public static int string7f10011e = 2131755294;
    public static int string7f10005d = 2131755101;
    public static int string7f10011f = 2131755295;
    public static int string7f10005e = 2131755102;
    public static int string7f100120 = 2131755296;
    public static int string7f100060 = 2131755104;
    public static int string7f100121 = 2131755297;
    public static int string7f100063 = 2131755107;
    public static int string7f100122 = 2131755298;
    public static int string7f100067 = 2131755111;
    public static int string7f100123 = 2131755299;
    public static int string7f10006f = 2131755119;
    public static int string7f100124 = 2131755300;
    public static int string7f100070 = 2131755120;
    public static int string7f100125 = 2131755301;
    public static int string7f100071 = 2131755121;
    public static int string7f100126 = 2131755302;
    public static int string7f100072 = 2131755122;
    public static int string7f100127 = 2131755303;
    public static int string7f100073 = 2131755123;
    public static int string7f100128 = 2131755304;
    public static int string7f100074 = 2131755124;
    public static int string7f100129 = 2131755305;
    public static int string7f1000bd = 2131755197;
    public static int string7f10012a = 2131755306;
    public static int string7f1000be = 2131755198;
    public static int string7f10012b = 2131755307;
    public static int string7f1000bf = 2131755199;
    public static int string7f10012c = 2131755308;
    public static int string7f1000c1 = 2131755201;
    /**
     * RadioDeviceAdapter shows this as a toast when a row is tapped while the current device's
     * state is not above 0, and on any touch while rows are not selectable.
     */
    public static int deviceOfflineHint = 2131755309;
    public static int string7f1000c3 = 2131755203;
    public static int string7f10012e = 2131755310;
    public static int string7f1000cb = 2131755211;
    public static int string7f10012f = 2131755311;
    public static int string7f1000d2 = 2131755218;
    public static int string7f100130 = 2131755312;
    public static int string7f1000d3 = 2131755219;
    public static int string7f100131 = 2131755313;
    public static int string7f1000d4 = 2131755220;
    /**
     * RadioDeviceAdapter shows this on row 0 in place of that device's own name.
     */
    public static int firstEntryLabel = 2131755319;
    public static int string7f1000d5 = 2131755221;
    public static int string7f100144 = 2131755332;
    public static int string7f1000e0 = 2131755232;
    public static int string7f100145 = 2131755333;
    public static int string7f1000e1 = 2131755233;
    public static int string7f10014d = 2131755341;
    public static int string7f1000e2 = 2131755234;
    public static int string7f10014f = 2131755343;
    public static int string7f1000ec = 2131755244;
    public static int string7f100151 = 2131755345;
    public static int string7f10001d = 2131755037;
    /**
     * A format string that RadioDeviceAdapter fills with two strings: the device name and its sub
     * id as text.
     */
    public static int subDeviceNameFormat = 2131755245;
    public static int string7f100152 = 2131755346;
    public static int string7f10001f = 2131755039;
    public static int string7f1000f2 = 2131755250;
    public static int string7f100020 = 2131755040;
    public static int string7f1000ff = 2131755263;
    public static int string7f100021 = 2131755041;
    public static int string7f100103 = 2131755267;
    public static int string7f100022 = 2131755042;
    public static int string7f100105 = 2131755269;
    public static int string7f100024 = 2131755044;
    public static int string7f100107 = 2131755271;
    public static int string7f100025 = 2131755045;
    public static int string7f100108 = 2131755272;
    public static int string7f100027 = 2131755047;
    public static int string7f100109 = 2131755273;
    public static int string7f100029 = 2131755049;
    public static int string7f10010b = 2131755275;
    public static int string7f10002a = 2131755050;
    public static int string7f10010d = 2131755277;
    public static int string7f10002b = 2131755051;
    public static int string7f10010e = 2131755278;
    public static int string7f10002c = 2131755052;
    public static int string7f10010f = 2131755279;
    public static int string7f10002d = 2131755053;
    public static int string7f100110 = 2131755280;
    public static int string7f10002e = 2131755054;
    public static int string7f100111 = 2131755281;
    public static int string7f100030 = 2131755056;
    public static int string7f100112 = 2131755282;
    public static int string7f100037 = 2131755063;
    public static int string7f100113 = 2131755283;
    public static int string7f100038 = 2131755064;
    public static int string7f100114 = 2131755284;
    public static int string7f100041 = 2131755073;
    public static int string7f100115 = 2131755285;
    public static int string7f10004d = 2131755085;
    public static int string7f100116 = 2131755286;
    public static int string7f100050 = 2131755088;
    public static int string7f100117 = 2131755287;
    public static int string7f100052 = 2131755090;
    public static int string7f100118 = 2131755288;
    public static int string7f100053 = 2131755091;
    public static int string7f100119 = 2131755289;
    public static int string7f100054 = 2131755092;
    public static int string7f10011a = 2131755290;
    public static int string7f100055 = 2131755093;
    public static int string7f10011b = 2131755291;
    public static int string7f100056 = 2131755094;
    public static int string7f10011c = 2131755292;
    public static int string7f100059 = 2131755097;
    public static int string7f10011d = 2131755293;
    /**
     * The strings read under these names. Names that stand for the same text (device offline,
     * ok/confirm, the location and password lines of the two Wi-Fi setup screens, ...) share one
     * string.
     */
    public static int action_g = R.string.gps_off;
    public static int action_l = R.string.location_permission_off;
    public static int addSubdeviceTitle = R.string.addSubdeviceTitle;
    public static int alarm_1 = R.string.alarm1;
    public static int alarm_2 = R.string.alarm2;
    public static int alarm_3 = R.string.alarm3;
    public static int alarm_4 = R.string.alarm4;
    public static int alarm_5 = R.string.alarm5;
    public static int alarm_settings = R.string.alarm_settings;
    public static int am = R.string.am;
    public static int apConfigHelpTitle = R.string.apConfigHelpTitle;
    public static int apConfigTitle = R.string.apConfigTitle;
    public static int areaSettings = R.string.areaSettings;
    public static int areaSettingsTitle = R.string.areaSettingsTitle;
    public static int backText = R.string.backText;
    public static int backToMain = R.string.backToMain;
    public static int brightnessTitle = R.string.brightnessTitle;
    public static int cancel = R.string.cancel;
    public static int changeSubdeviceTitle = R.string.changeSubdeviceTitle;
    public static int configSuccess = R.string.configSuccess;
    /**
     * confirm and ok both read R.string.ok.
     */
    public static int confirm = R.string.ok;
    /**
     * connect_to_wifi and no_wifi both read R.string.no_wifi.
     */
    public static int connect_to_wifi = R.string.no_wifi;
    public static int deleteDeviceMessage = R.string.deleteDeviceMessage;
    public static int deleteDeviceTitle = R.string.deleteDeviceTitle;
    public static int deleteSubdeviceMessage = R.string.deleteSubdeviceMessage;
    public static int deleteSubdeviceTitle = R.string.deleteSubdeviceTitle;
    /**
     * Five names read R.string.device_offline: device_offline, deviceOffline, deviceOfflineTip,
     * notConnected and preventSwitchMessage. Rewording that one string changes all five.
     */
    public static int device_offline = R.string.device_offline;
    public static int deviceDeleted = R.string.deviceDeleted;
    public static int deviceOffline = R.string.device_offline;
    public static int deviceOfflineTip = R.string.device_offline;
    /**
     * dl_access_gps_rationale and gps_request_message share one id, as do
     * dl_access_location_rationale and location_permission_message below.
     */
    public static int dl_access_gps_rationale = R.string.gps_request_message;
    public static int dl_access_location_rationale = R.string.location_permission_message;
    public static int dl_refuse = R.string.dl_refuse;
    public static int duration0 = R.string.duration0;
    public static int duration15 = R.string.duration15;
    public static int duration30 = R.string.duration30;
    public static int duration60 = R.string.duration60;
    public static int durationTitle = R.string.durationTitle;
    /**
     * ss_wifi_pw_tip and ss_wifi_pw_title read these same two ids.
     */
    public static int empty_password_message = R.string.empty_password_message;
    public static int empty_password_title = R.string.empty_password_title;
    public static int errorNoWifi = R.string.errorNoWifi;
    public static int errorVerifyFailed = R.string.errorVerifyFailed;
    public static int errorWrongWifi = R.string.errorWrongWifi;
    public static int every_day = R.string.every_day;
    public static int exitDialogMessage = R.string.exitDialogMessage;
    public static int exitDialogTitle = R.string.exitDialogTitle;
    public static int failDialogTitle = R.string.failDialogTitle;
    /**
     * action_g, gps_off and gpsOff all read R.string.gps_off.
     */
    public static int gps_off = R.string.gps_off;
    public static int gps_request_message = R.string.gps_request_message;
    public static int gpsOff = R.string.gps_off;
    public static int lightTitle = R.string.lightTitle;
    public static int locating = R.string.locating;
    public static int location_permission_message = R.string.location_permission_message;
    /**
     * action_l, location_permission_off and locationPermissionOff all read
     * R.string.location_permission_off.
     */
    public static int location_permission_off = R.string.location_permission_off;
    public static int location_permission_tip = R.string.location_permission_tip;
    public static int location_required = R.string.location_required;
    public static int locationFailed = R.string.locationFailed;
    public static int locationPermissionOff = R.string.location_permission_off;
    /**
     * The field name differs from its resource name, which is nameEmpty.
     */
    public static int nameEmptyTip = R.string.nameEmpty;
    public static int no_repeat = R.string.no_repeat;
    public static int no_wifi = R.string.no_wifi;
    public static int notConnected = R.string.device_offline;
    public static int ok = R.string.ok;
    public static int other_smart_title = R.string.other_smart_title;
    public static int otherDevice = R.string.otherDevice;
    /**
     * password_1 reads the same id as unsupported_network. password_3, password_5 and password_6
     * share ids with password_hint, password_min_length and password_label.
     */
    public static int password_1 = R.string.unsupported_network;
    public static int password_3 = R.string.password_hint;
    public static int password_5 = R.string.password_min_length;
    public static int password_6 = R.string.password_label;
    public static int password_hint = R.string.password_hint;
    public static int password_label = R.string.password_label;
    public static int password_min_length = R.string.password_min_length;
    public static int password_N = R.string.password_N;
    public static int permission_ok = R.string.permission_ok;
    public static int pm = R.string.pm;
    public static int preventSwitchMessage = R.string.device_offline;
    public static int range_to = R.string.range_to;
    public static int remember_password_off = R.string.remember_password_off;
    public static int remember_password_on = R.string.remember_password_on;
    public static int retry = R.string.retry;
    public static int searchingSubdevice = R.string.searchingSubdevice;
    public static int settingsTitle = R.string.settingsTitle;
    public static int smart_settings = R.string.smart_settings;
    public static int smartConfigTitle = R.string.smartConfigTitle;
    /**
     * ss_1 and permission_ok read one id.
     */
    public static int ss_1 = R.string.permission_ok;
    public static int ss_wifi_pw_tip = R.string.empty_password_message;
    public static int ss_wifi_pw_title = R.string.empty_password_title;
    public static int subDeviceAll = R.string.subDeviceAll;
    public static int subDeviceChanged = R.string.subDeviceChanged;
    public static int subdeviceFull = R.string.subdeviceFull;
    public static int subDeviceNone = R.string.subDeviceNone;
    public static int successDialogTitle = R.string.successDialogTitle;
    public static int today_weather_off = R.string.today_weather_off;
    public static int today_weather_on = R.string.today_weather_on;
    public static int todayWeatherTitle = R.string.todayWeatherTitle;
    public static int unsupported_network = R.string.unsupported_network;
    /**
     * The two visibility tips read the remember-password strings, so editing those strings changes
     * both pairs of names.
     */
    public static int visibility_off_tip = R.string.remember_password_off;
    public static int visibility_on_tip = R.string.remember_password_on;
    public static int weather_settings_title = R.string.weather_settings_title;
    public static int weather_source_alternate = R.string.weather_source_alternate;
    public static int weather_source_default = R.string.weather_source_default;
    public static int weather_source_title = R.string.weather_source_title;
}
