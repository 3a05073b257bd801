/*
 * Collects Wi-Fi credentials for configuring a device. It reads the current network's SSID, BSSID
 * and frequency band through WifiHelper, and recalls a per-BSSID password from WifiDao. onResume
 * registers the screen with CallbackHub and calls refreshWifiState, which puts the fields, hints
 * and Next button into one of several states. Next checks the password, stores it or a blank for
 * the BSSID, and opens a connect dialog whose buttons start OtherModeActivity or
 * ApConfigHelpActivity and finish this screen. Separately, initViews starts a location-permission
 * and GPS check that prompts by dialog only when PermissionStore has no earlier request recorded,
 * and shows the first missing item in permissionText.
 */
package com.syveria.ledwifiweather.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.syveria.ledwifiweather.tools.PermissionType;

import app.core.ActivityStack;
import app.core.CallbackHub;
import app.core.DeviceListManager;
import app.core.PermissionStore;
import app.database.WifiDao;
import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;
import app.util.LocationPermissionUtil;
import app.util.SystemUtil;
import app.util.ToastUtil;
import weather.CityLocator;
import wifi.WifiHelper;

public class OtherSmartActivity extends BaseActivity implements View.OnClickListener, CallbackHub.StateListener {
    /**
     * Set to this in initData and used for resources, strings, toasts and dialog builders.
     */
    private Context context;
    private WifiHelper wifiHelper;
    /**
     * ssid is written by refreshWifiState, onNextClick, the empty-password confirmation and the
     * text watcher. startConfigActivity sends this field as apSsid, so whichever of them ran last
     * decides the SSID passed on.
     */
    private String ssid, bssid;
    private TextView helpText, permissionText;
    private WifiDao passwordStore;
    private ImageButton passwordToggle, statusIcon;
    private EditText passwordInput, ssidInput;
    private ScrollView scrollView;
    private LinearLayout inputLayout, focusLayout;
    /**
     * Decides whether onNextClick stores the typed password or an empty string for the BSSID. The
     * toggle button flips it, and each state method sets it again.
     */
    private boolean rememberPassword = true;
    /**
     * True while disablePasswordInput or showUnsupportedState has locked the password field;
     * onClick then turns a tap on the field into opening a settings screen.
     */
    private boolean wifiUnavailable = false;
    // 4: the SSID cannot be read and is entered by hand
    private int networkType;
    private View titleBar;
    private TextView ssidText;
    private Button nextButton;
    /**
     * Holds the single dialog on screen. dismissDialog clears it, and showUnknownSsidDialog opens
     * nothing while it is non-null.
     */
    private AlertDialog dialog;
    /**
     * The PermissionType last drawn by updatePermissionView; null means nothing is missing and
     * leaves the status line unclickable.
     */
    private PermissionType permissionStatus;
    /**
     * Kept so that addLayoutListener can remove the previous global-layout listener before adding
     * the next one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * For the password field, gaining focus shows the text in clear, blanks the hint, switches the
     * label to the length rule and installs the scroll-up listener; losing focus masks it again
     * and restores the hint. For the SSID field, gaining focus installs a listener that keeps the
     * layout at the top.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (view.getId() == IdRes.password_input) {
                if (hasFocus) {
                    addLayoutListener(inputLayout, scrollView, true);
                    helpText.setText(context.getResources().getString(ResIds.password_min_length));
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordInput.setHint("");
                } else {
                    helpText.setText(context.getResources().getString(ResIds.password_label));
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordInput.setHint(getResources().getString(ResIds.password_hint));
                }
            } else if (view.getId() == IdRes.ssid_input) {
                if (hasFocus) {
                    addLayoutListener(inputLayout, scrollView, false);
                    ssidInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    // SingleLineTransformationMethod shows any newline as a space, so the
                    // unfocused SSID field stays on one line.
                    ssidInput.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                }
            }
        }
    };

    /**
     * Only a showing dialog is dismissed and its reference cleared; a reference to a dialog that
     * is no longer showing is left in place.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Treats the return of setPermissionGranted as the first item still missing, with null meaning
     * none; only then does CityLocator start locating. With GPS off, the dialog appears only if
     * PermissionStore has no earlier GPS request recorded; otherwise just the status line is
     * updated.
     */
    private void checkGpsStatus() {
        boolean isGpsEnabled = CityLocator.getInstance().isGpsEnabled(this);

        if (isGpsEnabled) {
            PermissionType first = DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_STATUS_GPS, true);
            updatePermissionView(first);
            if (first == null) {
                CityLocator.getInstance().startLocating(DeviceListManager.getInstance().getContext());
            }
        } else {
            // GPS is marked off before the branch; the branch below stores it again only to get
            // the returned missing item.
            DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_STATUS_GPS, false);

            if (PermissionStore.getInstance().isPermissionRequested(this, PermissionType.TYPE_STATUS_GPS)) {
                PermissionType first = DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_STATUS_GPS, false);
                updatePermissionView(first);
            } else {
                PermissionStore.getInstance().setPermissionRequested(this, PermissionType.TYPE_STATUS_GPS, true);
                // Title 0 makes showTwoButtonDialog hide the title view; flag 2 routes the answer
                // to the GPS branch of handleDialogAction.
                showTwoButtonDialog(2, 0, ResIds.gps_request_message, ResIds.cancel, ResIds.confirm);
            }
        }
    }

    /**
     * When the permission is missing and was asked for before, it goes straight to the GPS check.
     * The first time, it records the request and shows dialog flag 1, and the GPS check waits for
     * that answer. When the permission is held, only GPS is checked.
     */
    private void checkLocationPermission() {
        boolean hasPermission = LocationPermissionUtil.hasLocationPermission(this);
        if (!hasPermission) {
            DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_PERMISSION_LOCATION, false);

            if (PermissionStore.getInstance().isPermissionRequested(this, PermissionType.TYPE_PERMISSION_LOCATION)) {
                checkGpsStatus();
            } else {
                PermissionStore.getInstance().setPermissionRequested(this, PermissionType.TYPE_PERMISSION_LOCATION, true);
                showTwoButtonDialog(1, 0, ResIds.location_permission_message, ResIds.cancel, ResIds.confirm);
            }
        } else checkGpsStatus();
    }

    /**
     * flag selects which dialog was answered: 0 is the empty-password confirmation, 1 the location
     * permission prompt and 2 the GPS prompt. isPositive true comes from the right (positive)
     * button, false from the left one.
     */
    private void handleDialogAction(int flag, boolean isPositive) {
        dismissDialog();
        if (isPositive) {
            switch (flag) {
                case 0:
                    // In hand-entered mode the SSID comes from the input field, trimmed; otherwise
                    // from the label set by refreshWifiState.
                    if (networkType == 4)
                        ssid = ssidInput.getText().toString().trim();
                    else ssid = ssidText.getText().toString();
                    bssid = wifiHelper.getBssid();

                    // Storing an empty string makes loadSavedPassword later show the field empty
                    // with remembering switched off. Nothing is stored while the SSID reads as
                    // "<unknown ssid>".
                    if (!ssid.equalsIgnoreCase("<unknown ssid>"))
                        passwordStore.savePassword(bssid, "");
                    // The empty-password path hands the fixed string "12345678" to the connect
                    // dialog, so that string reaches startConfigActivity as apPassword.
                    showConnectDialog(bssid, "12345678");
                    break;

                case 1:
                    // Request code 10000 is matched in onRequestPermissionsResult, which stores
                    // the answer and continues with the GPS check.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            10000
                    );
                    break;

                case 2:
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Request code 10001 brings control back to onActivityResult, which checks GPS
                    // again.
                    startActivityForResult(intent, 10001);
                    break;
            }
        } else {
            switch (flag) {
                case 0:
                    break;

                case 1:
                    // Declining the location prompt still moves on to the GPS check, so the GPS
                    // dialog can follow straight after.
                    DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_PERMISSION_LOCATION, false);
                    checkGpsStatus();
                    break;

                case 2:
                    // Declining the GPS prompt only updates the status line; locating is not
                    // started.
                    PermissionType first = DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_STATUS_GPS, false);
                    updatePermissionView(first);
                    break;
            }
        }
    }

    private void onDialogCancelClick(View view) {
        dismissDialog();
    }

    /**
     * locationGranted reflects the permission at the moment of the tap, not the value stored in
     * DeviceListManager.
     */
    private void onConnectHelpClick(String bssid, String password, View view) {
        dismissDialog();
        if (LocationPermissionUtil.hasLocationPermission(this)) {
            startConfigActivity(bssid, true, password, 1);
        } else startConfigActivity(bssid, false, password, 1);
    }

    private void onConnectConfirmClick(String bssid, String password, View view) {
        dismissDialog();
        if (LocationPermissionUtil.hasLocationPermission(this)) {
            startConfigActivity(bssid, true, password, 0);
        } else startConfigActivity(bssid, false, password, 0);
    }

    /**
     * Error 0 (no BSSID) sends the confirm button to the Wi-Fi settings screen; error 1 (short
     * password) only closes the dialog.
     */
    private void onWifiSettingsClick(int error, View v) {
        dismissDialog();
        if (error == 0) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        }
    }

    private void onHelpDismissClick(View v) {
        dismissDialog();
    }


    private void onUnknownDismissClick(View view) {
        dismissDialog();
    }


    private void onDialogNegativeClick(int flag, View view) {
        handleDialogAction(flag, false);
    }

    private void onDialogPositiveClick(int flag, View view) {
        handleDialogAction(flag, true);
    }

    /**
     * Used by the unknown-SSID dialog: it closes that dialog and opens the general system Settings
     * screen.
     */
    private void onDialogSettingsClick(View v) {
        dismissDialog();
        openSettings();
    }

    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivity(intent);
    }


    /**
     * While the field is not focusable, a tap reaches onClick instead of giving focus, so a locked
     * field can open a settings screen. Once it is focusable in touch mode, the first tap gives
     * focus instead.
     */
    private void setPasswordInputFocusable(boolean focusable) {
        if (focusable) {
            passwordInput.setFocusableInTouchMode(true);
            passwordInput.setFocusable(true);
        } else {
            passwordInput.setFocusable(false);
            passwordInput.setFocusableInTouchMode(false);
        }
    }

    /**
     * The icon mirrors rememberPassword; every caller sets the flag and the icon together.
     */
    private void setPasswordToggleIcon(boolean isEnable) {
        if (isEnable) passwordToggle.setBackground(context.getResources().getDrawable(DrawableRes.ic_remember_on));
        else passwordToggle.setBackground(context.getResources().getDrawable(DrawableRes.ic_remember_off));
    }

    /**
     * Only switches between VISIBLE and GONE; a toggle left INVISIBLE by anything else is not
     * changed.
     */
    private void setPasswordToggleVisible(boolean isShow) {
        if (isShow) {
            if (passwordToggle.getVisibility() == View.GONE)
                passwordToggle.setVisibility(View.VISIBLE);
        } else {
            if (passwordToggle.getVisibility() == View.VISIBLE)
                passwordToggle.setVisibility(View.GONE);
        }
    }

    private void setSsidInputFocusable(boolean focusable) {
        if (focusable) {
            ssidInput.setFocusableInTouchMode(true);
            ssidInput.setFocusable(true);
        } else {
            ssidInput.setFocusable(false);
            ssidInput.setFocusableInTouchMode(false);
        }
    }

    /**
     * Shared by the title back button and the back key. A showing dialog is only closed; otherwise
     * the hub listener is cleared and SmartSettingsActivity opens with the back transition.
     */
    private void openSmartSettings() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        } else {
            CallbackHub.getInstance().setStateListener(null);
            SystemUtil.startActivityWithIntExtra(this, SmartSettingsActivity.class, TransitionRes.back_enter, TransitionRes.back_exit, 0, null, true);
        }
    }

    /**
     * Returns early when the status is unchanged. Location or GPS shows its message with a right
     * arrow and makes the line clickable, routed through onClick to onPermissionClick. null and
     * any other type show the OK text without arrow or listener.
     */
    private void updatePermissionView(PermissionType permission) {
        // permissionStatus starts as null, so a first call with null changes nothing and the text
        // from the layout stays.
        if (permissionStatus == permission) {
            return;
        }

        permissionStatus = permission;

        if (permission == null) {
            permissionText.setText(getResources().getString(ResIds.permission_ok));
            permissionText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            permissionText.setOnClickListener(null);
            return;
        }

        switch (permission) {
            case TYPE_PERMISSION_LOCATION:
                permissionText.setText(getResources().getString(ResIds.location_permission_off));
                permissionText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, DrawableRes.ic_arrow_right, 0);
                permissionText.setOnClickListener(this);
                break;

            case TYPE_STATUS_GPS:
                permissionText.setText(getResources().getString(ResIds.gps_off));
                permissionText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, DrawableRes.ic_arrow_right, 0);
                permissionText.setOnClickListener(this);
                break;

            default:
                permissionText.setText(getResources().getString(ResIds.permission_ok));
                permissionText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                permissionText.setOnClickListener(null);
                break;
        }
    }

    /**
     * Window layout and content are set after show(), since the dialog's window content exists
     * only once it is shown. The help link starts configuration with nextScreen 1 and confirm with
     * 0; both receive the BSSID.
     */
    private void showConnectDialog(String bssid, String key) {
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.show();

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(LayoutRes.dialog_connect);

        TextView cancelButton = window.findViewById(IdRes.connect_cancel);
        TextView confirmButton = window.findViewById(IdRes.connect_confirm);
        TextView hintButton = window.findViewById(IdRes.connect_help);

        // setFlags replaces all paint flags with the underline flag alone, so antialiasing is
        // switched on again on the next line.
        hintButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        hintButton.getPaint().setAntiAlias(true);
        // Both lambdas capture the bssid and key given to this dialog, so later changes to the
        // fields do not affect them.
        hintButton.setOnClickListener(v -> onConnectHelpClick(bssid, key, v));
        cancelButton.setOnClickListener(this::onDialogCancelClick);
        confirmButton.setOnClickListener(v -> onConnectConfirmClick(bssid, key, v));
    }

    /**
     * error 0 comes from onNextClick when no BSSID is available and keeps the layout's own texts.
     * error 1 comes from a password of 1 to 7 characters and sets the confirm text and title to
     * the length rule.
     */
    private void showErrorDialog(int error) {
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.show();

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(LayoutRes.dialog_error);

        TextView confirmButton = window.findViewById(IdRes.error_confirm);

        if (error == 1) {
            confirmButton.setText(getResources().getString(ResIds.confirm));
            TextView titleView = window.findViewById(IdRes.error_title);
            titleView.setText(getResources().getString(ResIds.password_min_length));
        }

        confirmButton.setOnClickListener(v -> onWifiSettingsClick(error, v));
    }

    /**
     * Closes any earlier dialog first. title, message and button labels are string resource ids,
     * and flag is carried unchanged into handleDialogAction. For example, flag 1 with title 0
     * shows the location message with no title, and its right button requests the permission.
     */
    private void showTwoButtonDialog(int flag, int title, int message, int negative, int positive) {
        dismissDialog();
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.show();

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(LayoutRes.dialog_choice);

        TextView titleView = window.findViewById(IdRes.choice_title);
        if (title != 0) {
            titleView.setText(title);
        } else titleView.setVisibility(View.GONE);

        TextView contentView = window.findViewById(IdRes.choice_message);
        contentView.setText(message);

        TextView leftButton = window.findViewById(IdRes.choice_negative);
        leftButton.setText(negative);

        TextView rightButton = window.findViewById(IdRes.choice_positive);
        rightButton.setText(positive);

        leftButton.setOnClickListener(v -> onDialogNegativeClick(flag, v));
        rightButton.setOnClickListener(v -> onDialogPositiveClick(flag, v));
    }

    /**
     * Nothing is shown when context is unset or the activity is finishing. The help layout is
     * inflated before show() so its confirm button can be found, and it is set as the window
     * content once the dialog is showing.
     */
    private void showHelpDialog() {
        dismissDialog();
        if (context == null || isFinishing())
            return;

        dialog = new AlertDialog.Builder(context).create();
        View v = LayoutInflater.from(context).inflate(LayoutRes.dialog_help, null);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();

        TextView confirmButton = v.findViewById(IdRes.help_confirm);

        dialog.show();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        window.setContentView(v);
        confirmButton.setOnClickListener(this::onHelpDismissClick);
    }

    /**
     * Runs from onResume, onLocationStateChanged and onWifiStateChanged. A null SSID means no
     * Wi-Fi and leads to showNoWifiState; otherwise the SSID text and frequency band pick the
     * state.
     */
    private void refreshWifiState() {
        ssid = wifiHelper.getSsid();
        if (ssid != null) {
            // "<unknown ssid>" is the string Android's WifiManager reports when the app cannot
            // read the SSID; the name must then be typed into ssidInput.
            if ("<unknown ssid>".equalsIgnoreCase(ssid)) {

                ssidInput.setVisibility(View.VISIBLE);
                ssidText.setVisibility(View.GONE);
                wifiUnavailable = false;

                networkType = 4;
                setPasswordToggleVisible(false);
                statusIcon.setImageResource(DrawableRes.ic_wifi_unknown);

                wifiHelper.getBssid();
                setPasswordInputFocusable(true);
                setSsidInputFocusable(true);
                passwordInput.setText("");
                passwordInput.setHint(context.getResources().getString(ResIds.password_hint));
                // Next stays disabled until the text watcher sees a non-empty SSID and a password
                // longer than 7 characters.
                nextButton.setEnabled(false);
                setPasswordToggleIcon(false);
            } else {
                ssidInput.setVisibility(View.GONE);
                ssidText.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(DrawableRes.ic_wifi);

                ssidText.setText(ssid);
                // networkType is overwritten with the band here. Band 1 loads the saved password
                // unless the SSID contains "WifiClock-", band 0 locks the field with the location
                // hint, and any other band is shown as unsupported.
                networkType = wifiHelper.getFrequencyBand();
                if (networkType == 1) {
                    if (ssid.contains("WifiClock-")) {
                        showUnsupportedState();
                    } else loadSavedPassword();
                } else if (networkType == 0) {
                    disablePasswordInput();
                } else {
                    showUnsupportedState();
                }
            }

            return;
        }
        showNoWifiState();
    }

    /**
     * wifiUnavailable makes a tap on the locked password field open location settings (networkType
     * 0) or Wi-Fi settings instead of editing.
     */
    private void disablePasswordInput() {
        wifiUnavailable = true;
        setPasswordToggleVisible(false);
        setPasswordInputFocusable(false);
        passwordInput.setText("");
        passwordInput.setHint(context.getResources().getString(ResIds.location_required));
        passwordInput.setHintTextColor(context.getResources().getColor(ColorRes.hint_warning));
        setPasswordToggleIcon(false);
        nextButton.setEnabled(false);
        rememberPassword = false;
    }

    /**
     * The password field is locked, yet Next stays enabled, so a tap reaches onNextClick, which
     * shows error dialog 0 when no BSSID is available. wifiUnavailable is false, so a tap on the
     * field does nothing.
     */
    private void showNoWifiState() {
        ssidInput.setVisibility(View.GONE);
        ssidText.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(DrawableRes.ic_wifi);

        wifiUnavailable = false;
        setPasswordToggleVisible(false);
        ssidText.setText(context.getString(ResIds.no_wifi));
        setPasswordInputFocusable(false);
        passwordInput.setText("");

        passwordInput.setHint(context.getResources().getString(ResIds.password_hint));
        passwordInput.setHintTextColor(context.getResources().getColor(ColorRes.hint_normal));

        nextButton.setEnabled(true);
        setPasswordToggleIcon(false);
    }


    /**
     * The stored value for the BSSID picks one of three cases. null (never stored) turns
     * remembering on with an empty field. An empty string (stored while remembering was off) turns
     * remembering off with an empty field. Any other value is filled in with remembering on. Next
     * is enabled in all three.
     */
    private void loadSavedPassword() {
        wifiUnavailable = false;
        setPasswordInputFocusable(true);
        setPasswordToggleVisible(true);
        bssid = wifiHelper.getBssid();
        String password = passwordStore.getPassword(bssid);
        nextButton.setEnabled(true);

        if (password == null) {
            rememberPassword = true;
            setPasswordToggleIcon(true);
            passwordInput.setText("");
            passwordInput.setHint(context.getResources().getString(ResIds.password_hint));

            SpannableString ss = new SpannableString(context.getResources().getString(ResIds.password_hint));
            // AbsoluteSizeSpan(14, true) sets the hint to 14 dp over its whole length; only the
            // hint is resized, not typed text.
            ss.setSpan(new AbsoluteSizeSpan(14, true), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            passwordInput.setHint(new SpannableString(ss));
        } else if (password.equals("")) {

            rememberPassword = false;
            setPasswordToggleIcon(false);
            passwordInput.setText("");
            passwordInput.setHint(context.getResources().getString(ResIds.password_hint));
        } else {
            passwordInput.setText(password);
            setPasswordToggleIcon(true);
            rememberPassword = true;
        }

        passwordInput.setHintTextColor(context.getResources().getColor(ColorRes.hint_normal));
    }

    /**
     * Locks the field with the unsupported hint. Because networkType is not 0 here, a tap on the
     * locked field opens the Wi-Fi settings screen.
     */
    private void showUnsupportedState() {
        wifiUnavailable = true;
        setPasswordToggleVisible(false);
        setPasswordInputFocusable(false);
        passwordInput.setText("");
        passwordInput.setHint(context.getResources().getString(ResIds.unsupported_network));
        passwordInput.setHintTextColor(context.getResources().getColor(ColorRes.hint_warning));
        setPasswordToggleIcon(false);
        nextButton.setEnabled(false);
        rememberPassword = false;
    }

    /**
     * Shown from the status icon in hand-entered mode; any existing dialog reference stops it.
     * Cancel only closes it, and the other button opens general system Settings.
     */
    private void showUnknownSsidDialog() {
        if (dialog != null)
            return;

        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.show();

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        window.setContentView(LayoutRes.dialog_unknown_ssid);

        TextView cancelButton = window.findViewById(IdRes.unknown_ssid_cancel);
        TextView confirmButton = window.findViewById(IdRes.unknown_ssid_settings);

        cancelButton.setOnClickListener(this::onUnknownDismissClick);
        confirmButton.setOnClickListener(this::onDialogSettingsClick);

    }

    /**
     * The bssid parameter receives the BSSID from the connect dialog, while "apSsid" takes the
     * field this.ssid. An empty BSSID falls back to the fixed "02:00:00:00:00:01". nextScreen 0
     * opens OtherModeActivity and any other value opens ApConfigHelpActivity. The listener is
     * cleared and this activity is finished, so nothing calls back into it afterwards.
     */
    private void startConfigActivity(String bssid, boolean locationGranted, String password, int nextScreen) {
        CallbackHub.getInstance().setStateListener(null);
        Intent intent;
        if (nextScreen == 0)
            intent = new Intent(context, OtherModeActivity.class);
        else
            intent = new Intent(context, ApConfigHelpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("apSsid", this.ssid);
        bundle.putString("apPassword", password);
        if (TextUtils.isEmpty(bssid))
            bssid = "02:00:00:00:00:01";
        bundle.putString("apBssid", bssid);

        bundle.putBoolean("isPosition", locationGranted);

        // configType is always 1 from this screen.
        bundle.putInt("configType", 1);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        // The forward transition is applied after finish() so that it animates the switch to the
        // next screen.
        overridePendingTransition(TransitionRes.forward_enter, TransitionRes.forward_exit);
    }

    /**
     * Checks run in this order: a null BSSID shows error dialog 0, a band other than 1 shows a
     * toast, then the password length decides. For example, "abc12345" has 8 characters and goes
     * on; with remembering on it is stored for the BSSID, and with it off an empty string is
     * stored.
     */
    private void onNextClick() {
        String currentBssid = wifiHelper.getBssid();
        if (currentBssid != null) {
            // The band is read again at tap time instead of using networkType, so hand-entered
            // mode also proceeds only on band 1.
            if (wifiHelper.getFrequencyBand() == 1) {
                String password = passwordInput.getText().toString();
                int passwordLength = 0;
                if (!TextUtils.isEmpty(password))
                    passwordLength = password.length();
                // A password needs at least 8 characters; 7 goes to the error dialog and 0 to the
                // empty-password dialog.
                if (passwordLength > 7) {
                    if (networkType == 4)
                        ssid = ssidInput.getText().toString().trim();
                    else
                        ssid = ssidText.getText().toString();
                    bssid = wifiHelper.getBssid();

                    // In hand-entered mode ssid is the typed text here, so storing is skipped only
                    // when that text itself equals "<unknown ssid>", ignoring case.
                    if (!ssid.equalsIgnoreCase("<unknown ssid>")) {
                        if (rememberPassword)
                            passwordStore.savePassword(bssid, password);
                        else
                            passwordStore.savePassword(bssid, "");
                    }
                    showConnectDialog(bssid, password);
                } else {
                    if (passwordLength == 0)
                        showTwoButtonDialog(0, ResIds.empty_password_title, ResIds.empty_password_message, ResIds.cancel, ResIds.confirm);
                    else showErrorDialog(1);
                }
            } else {
                ToastUtil.showToast(context, context.getString(ResIds.unsupported_network));
            }
        } else showErrorDialog(0);
    }

    /**
     * Does nothing when no item is missing. For location, a true result from PermissionStore opens
     * the app's settings page; otherwise the system permission request is made again with code
     * 10000. For GPS, the location settings open with code 10001.
     */
    private void onPermissionClick() {
        if (permissionStatus == null)
            return;

        switch (permissionStatus) {
            case TYPE_PERMISSION_LOCATION:
                boolean permissionDenied = PermissionStore.getInstance().isLocationPermissionGranted(this);
                if (permissionDenied) {
                    LocationPermissionUtil.openAppSettings(this);
                } else ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        10000);
                break;

            case TYPE_STATUS_GPS:
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 10001);
                break;
        }
    }

    /**
     * True only for an EditText when the touch point is not strictly inside its bounds, with both
     * measured relative to the window; points on an edge count as outside. For example, left 40
     * and width 200 give right 240, so x = 240 is outside.
     */
    public boolean isOutsideEditText(View view, MotionEvent motionEvent) {
        if (view != null && view instanceof EditText) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0], top = location[1], bottom = top + view.getHeight(), right = left + view.getWidth();
            return !(motionEvent.getX() > left) || !(motionEvent.getX() < right)
                    || !(motionEvent.getY() > top) || !(motionEvent.getY() < bottom);
        }
        return false;
    }

    /**
     * On ACTION_DOWN outside the focused EditText, it hides the keyboard and moves focus to
     * focusLayout. That fires the focus listener's loss branch, which masks the password and
     * restores its hint. Other actions skip super and go to the window, then to onTouchEvent if
     * unhandled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isOutsideEditText(view, motionEvent)) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    // focusLayout is made focusable first; otherwise requestFocus would fail and
                    // the EditText would keep focus.
                    focusLayout.setFocusableInTouchMode(true);
                    focusLayout.setFocusable(true);
                    focusLayout.requestFocus();
                }
            }
            return super.dispatchTouchEvent(motionEvent);
        }

        if (getWindow().superDispatchTouchEvent(motionEvent)) {
            return true;
        } else return onTouchEvent(motionEvent);
    }

    /**
     * Hub callback: stores the new GPS state, redraws the status line from the returned missing
     * item and then reads the Wi-Fi state again.
     */
    @Override
    public void onLocationStateChanged(boolean gpsEnabled) {
        PermissionType first = DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_STATUS_GPS, gpsEnabled);
        updatePermissionView(first);
        refreshWifiState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 10000) {
            // The location permission is read again here rather than taken from any result, then
            // the GPS check continues.
            DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_PERMISSION_LOCATION, LocationPermissionUtil.hasLocationPermission(this));
            checkGpsStatus();
        } else if (requestCode == 10001) {
            // Back from the location settings: GPS is checked again, and locating starts once
            // nothing is missing.
            checkGpsStatus();
        }
    }

    /**
     * Routes every click on this screen by view id. The permission line only has this listener
     * while updatePermissionView shows something missing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == IdRes.title_back) {
            openSmartSettings();
        } else if (id == IdRes.password_toggle) {
            // Flips remembering, updates the icon and confirms with a toast; the choice takes
            // effect only when onNextClick stores the password.
            if (rememberPassword) {
                setPasswordToggleIcon(false);
                rememberPassword = false;
                Toast.makeText(context, context.getResources().getString(ResIds.remember_password_off), Toast.LENGTH_SHORT).show();
            } else {
                setPasswordToggleIcon(true);
                Toast.makeText(context, context.getResources().getString(ResIds.remember_password_on), Toast.LENGTH_SHORT).show();
                rememberPassword = true;
            }
        } else if (id == IdRes.wifi_status_icon) {
            // In hand-entered mode the status icon explains the unreadable SSID; otherwise it
            // opens the Wi-Fi settings screen.
            if (networkType == 4)
                showUnknownSsidDialog();
            else startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (id == IdRes.password_input) {
            if (wifiUnavailable) {
                if (networkType == 0)
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                else startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        } else if (id == IdRes.help_button) {
            showHelpDialog();
        } else if (id == IdRes.next_button) {
            onNextClick();
        } else if (id == IdRes.permission_text) {
            onPermissionClick();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is closed so that its window does not outlive the activity, and the activity
        // is removed from the ActivityStack that initData added it to.
        dismissDialog();
        if (focusListener != null) {
            focusListener = null;
        }
        // The hub's state listener is dropped here too, unless another screen has taken the slot.
        if (CallbackHub.getInstance().getStateListener() == this) {
            CallbackHub.getInstance().setStateListener(null);
        }
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10000 is the location permission request code used both by the dialog and by the status
        // line. A denial is stored as permanent, which sends later taps to the app settings. An
        // interrupted request delivers an empty result array; that is no answer, so nothing changes.
        if (requestCode == 10000 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_PERMISSION_LOCATION, true);
                checkGpsStatus();
            } else {
                PermissionStore.getInstance().setLocationPermission(this, true);
                PermissionType first = DeviceListManager.getInstance()
                        .setPermissionGranted(PermissionType.TYPE_PERMISSION_LOCATION, false);
                updatePermissionView(first);
            }
        }
    }

    /**
     * The listener is registered on every resume because startConfigActivity and openSmartSettings
     * clear it. The Wi-Fi state is read again to pick up changes made in a settings screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CallbackHub.getInstance().setStateListener(this);
        refreshWifiState();
    }

    @Override
    void initData(Bundle savedInstanceState) {
        // Sets up what the other methods use: context, WifiHelper for SSID, BSSID and band, and
        // WifiDao for per-BSSID passwords; the activity is also added to ActivityStack.
        context = this;
        ActivityStack.getInstance().addActivity(this);
        wifiHelper = new WifiHelper(this);
        passwordStore = new WifiDao();
    }

    @Override
    void bindListeners() {
        // The back arrow is looked up inside the title bar found in initViews, so titleBar must
        // already be set.
        titleBar.findViewById(IdRes.title_back).setOnClickListener(this);
        findViewById(IdRes.help_button).setOnClickListener(this);
        nextButton.setOnClickListener(this);
        passwordToggle.setOnClickListener(this);
        statusIcon.setOnClickListener(this);
        passwordInput.setOnClickListener(this);
        passwordInput.setOnFocusChangeListener(focusListener);
        ssidInput.setOnFocusChangeListener(focusListener);

        // One watcher is shared by both fields, so editing either one re-checks whether Next is
        // enabled.
        TextWatcher nextChecker = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Only the hand-entered SSID mode reacts. Next needs a non-empty SSID and a
                // password of more than 7 characters; edits of either field re-check it.
                if (networkType == 4) {
                    // The watcher writes the untrimmed text into ssid, while onNextClick and the
                    // empty-password path trim it before use.
                    ssid = ssidInput.getText().toString();
                    String password = passwordInput.getText().toString();
                    if (ssid.length() > 0) {
                        if (password.length() > 7)
                            nextButton.setEnabled(true);
                        else nextButton.setEnabled(false);
                    } else nextButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        ssidInput.addTextChangedListener(nextChecker);
        passwordInput.addTextChangedListener(nextChecker);
    }

    /**
     * Looks up the views, then starts the location and GPS check, so a permission dialog can
     * appear as soon as the screen opens.
     */
    @Override
    void initViews() {
        titleBar = findViewById(IdRes.title_bar);
        TextView title = titleBar.findViewById(IdRes.title_text);
        title.setText(getResources().getString(ResIds.other_smart_title));

        ssidText = findViewById(IdRes.ssid_text);
        ssidInput = findViewById(IdRes.ssid_input);
        passwordInput = findViewById(IdRes.password_input);
        helpText = findViewById(IdRes.password_label);
        passwordToggle = findViewById(IdRes.password_toggle);
        nextButton = findViewById(IdRes.next_button);
        statusIcon = findViewById(IdRes.wifi_status_icon);
        scrollView = findViewById(IdRes.scroll_view);
        inputLayout = findViewById(IdRes.input_layout);
        focusLayout = findViewById(IdRes.focus_layout);
        permissionText = findViewById(IdRes.permission_text);
        checkLocationPermission();
    }

    // Scrolls the layout up by half of the part hidden under the soft keyboard. Each focus gain
    // replaces the listener added before.
    private void addLayoutListener(final LinearLayout main, final ScrollView scrollView, final boolean scrollUp) {

        main.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (scrollUp) {
                    Rect rect = new Rect();
                    main.getWindowVisibleDisplayFrame(rect);
                    // Hidden height is the root view height minus the bottom of the visible frame;
                    // above 100 px the keyboard is taken as open. For example, root 2000 and
                    // visible bottom 1200 give 800; a scroll view ending at 1800 gives 600, so the
                    // layout scrolls by 300.
                    int mainInvisibleHeight = main.getRootView().getHeight() - rect.bottom;
                    if (mainInvisibleHeight > 100) {
                        int[] location = new int[2];
                        scrollView.getLocationOnScreen(location);
                        int scrollHeight = (location[1] + scrollView.getHeight()) - rect.bottom;
                        main.scrollTo(0, scrollHeight / 2);
                    } else {
                        // With the keyboard closed, the layout returns to its top.
                        main.scrollTo(0, 0);
                    }
                } else {
                    // For the SSID field the layout is kept at the top while the keyboard is open.
                    main.scrollTo(0, 0);
                }
            }
        };
        main.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * No handling here; on this screen only Wi-Fi and location changes update the views.
     */
    @Override
    public void onCommandSent(int commandId) {

    }

    @Override
    public void onStateChanged(int state) {

    }

    @Override
    public void onWifiStateChanged(int mode) {
        // The mode value is not used; any Wi-Fi change triggers a full re-read of SSID, BSSID and
        // band.
        refreshWifiState();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so that it either closes the showing dialog or leaves through
        // openSmartSettings, clearing the hub listener first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openSmartSettings();
            return true;
        }
        // Other keys, such as volume, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    int getTitleBarId() {
        return IdRes.top_bar;
    }

    @Override
    int getLayoutId() {
        return LayoutRes.activity_other_smart;
    }
}
