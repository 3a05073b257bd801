/*
 * Shows the Wi-Fi setup step of device configuration: it reads the phone's current network through
 * WifiHelper and adapts the SSID and password form to it, and it walks the user through location
 * permission and GPS checks, whose outcome shows up in actionText. refreshWifiState runs on every
 * resume and on each Wi-Fi or location event from CallbackHub. It picks one of four form states
 * (connected 2.4 GHz, hidden SSID, unsupported, no Wi-Fi). The Next button validates the password,
 * stores it in WifiDao under the network's BSSID and opens a connecting dialog. That dialog passes
 * SSID, BSSID and password on to WaitingSettingsActivity or SmartConfigHelpActivity. Only one
 * AlertDialog is kept in the dialog field at a time, and every show method first dismisses the
 * previous one. The activity registers itself as the hub's state listener in onResume and clears
 * that slot before it leaves.
 */
package com.syveria.ledwifiweather.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.core.ActivityStack;
import app.core.CallbackHub;
import app.core.CallbackHub.StateListener;
import app.core.DeviceListManager;
import app.core.PermissionStore;
import app.database.WifiDao;
import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;
import app.res.TransitionRes;
import app.util.Logger;
import app.util.LocationPermissionUtil;
import app.util.SystemUtil;
import app.util.ToastUtil;
import wifi.WifiHelper;

import weather.CityLocator;

import com.syveria.ledwifiweather.tools.PermissionType;

/**
 * Handles clicks for every view by dispatching on view id in onClick, and receives Wi-Fi and
 * location events as the CallbackHub StateListener while it is in the foreground.
 */
public class SmartSettingsActivity extends BaseActivity implements OnClickListener, StateListener {
    private Context context;
    private EditText passwordEdit;
    private LinearLayout contentLayout;
    private ScrollView scrollView;
    /**
     * BSSID of the connected access point, refreshed from wifiHelper before it is used as the
     * WifiDao key and passed on to the next screen.
     */
    private String bssid;
    private ImageButton visibilityButton;
    private WifiHelper wifiHelper;
    private WifiDao passwordStore;
    /**
     * Current network name, taken from wifiHelper in refreshWifiState, or from the typed text when
     * wifiType is 4.
     */
    private String ssid;
    private TextView ssidText;
    private TextView tipText;
    /**
     * Doubles as the visibility icon state and decides whether onNextClick stores the typed
     * password or an empty string; loadSavedPassword resets it from what was stored.
     */
    private boolean rememberPassword = true;
    private AlertDialog dialog;
    private ImageButton signalIcon;
    /**
     * True only in the unsupported-band and unsupported-network states; a tap on the then
     * non-focusable password field opens a settings screen instead.
     */
    private boolean wifiUnavailable = false;
    private EditText ssidEdit;
    /**
     * 1 is the accepted band, 0 is an unsupported band, and 4 is set only by showHiddenSsidInput
     * to mark manual SSID entry; other values from getFrequencyBand fall into the unsupported
     * state.
     */
    private int wifiType; // 1 2.4 非2.4
    /**
     * Takes focus when the user touches outside an edit field, which pulls focus from the edits
     * and fires their focus-loss branch.
     */
    private LinearLayout focusLayout;
    private Button nextButton;
    private TextView actionText;
    private View rootView;

    /**
     * actionText state last shown; null means nothing is missing. updatePermissionState compares
     * against it so unchanged states cause no UI work.
     */
    private PermissionType permissionType;
    /**
     * Kept so the next focus gain can remove this exact listener before adding a new one.
     */
    private OnGlobalLayoutListener layoutListener;

    /**
     * Shared by both edit fields; it branches on the view id to change the tip text, the masking
     * of the password and the keyboard scroll behaviour.
     */
    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v.getId() == IdRes.passwordEdit) {
                if (hasFocus) {
                    // Passing true lets adjustScroll shift the content up while the keyboard
                    // covers the password field.
                    addLayoutListener(contentLayout, scrollView, true);// 添加键盘弹出或隐藏时布局监听
                    tipText.setText(context.getResources().getString(ResIds.password_5));

                    // The password is shown in clear text only while the field has focus; it is
                    // masked again and the hint restored when focus leaves.
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordEdit.setHint("");

                } else {
                    tipText.setText(context.getResources().getString(ResIds.password_6));
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordEdit.setHint(getResources().getString(ResIds.password_3));

                }
            } else if (v.getId() == IdRes.ssidEdit) {
                if (hasFocus) {
                    // 添加键盘弹出或隐藏时布局监听
                    addLayoutListener(contentLayout, scrollView, false);
                    // Passing false makes any later layout pass scroll the content back to the
                    // top, since the SSID field sits high enough.
                    ssidEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    ssidEdit.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                }
            }
        }

    };

    /**
     * 添加键盘弹出或隐藏时布局监听
     */
    private void addLayoutListener(final LinearLayout linearLayout, final ScrollView scrollView, final boolean scrollUp) {

        // Each focus gain replaces the global layout listener added before, so only the flag of
        // the field focused last decides the scroll.
        linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        // The listener runs on every layout pass of the view tree, including the one caused by the
        // keyboard opening or closing.
        layoutListener = new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustScroll(scrollUp, linearLayout, scrollView);
            }
        };
        linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * 屏幕调整
     */
    private static void adjustScroll(boolean scrollUp, LinearLayout linearLayout, ScrollView scrollView) {
        // Keyboard presence is inferred from the gap between the root view's height and the bottom
        // of the visible window frame. For example, root 2000, visible bottom 1200 gives a gap of
        // 800, which is over the 100 px threshold. With the scroll view at y 300 and 1500 tall,
        // the hidden part is 300 + 1500 - 1200 = 600, so the layout scrolls by 300, half the
        // covered height.
        if (scrollUp) {
            Rect r = new Rect();
            linearLayout.getWindowVisibleDisplayFrame(r);
            int screenHeight = linearLayout.getRootView().getHeight();
            int heightDifference = screenHeight - r.bottom;
            if (heightDifference > 100) {
                // 弹出键盘时执行
                int[] location = new int[2];
                scrollView.getLocationOnScreen(location);
                int remainScreenHeight = location[1] + scrollView.getHeight() - r.bottom;
                int screenOffset = remainScreenHeight / 2;
                // The inner LinearLayout is scrolled rather than the ScrollView, so the shift is
                // reset explicitly with scrollTo(0, 0) when the keyboard closes.
                linearLayout.scrollTo(0, screenOffset);

            } else {
                // 关闭键盘时执行
                linearLayout.scrollTo(0, 0);
            }
        } else {
            // 关闭键盘时执行
            linearLayout.scrollTo(0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches record the current location permission in DeviceListManager and then go on
        // to the GPS check, so actionText reflects whatever the user changed elsewhere.
        if (requestCode == 10000) {
            if (!LocationPermissionUtil.hasLocationPermission(this)) {
                DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_PERMISSION_LOCATION, false);
                checkGpsStatus();
            } else {
                DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_PERMISSION_LOCATION, true);
                checkGpsStatus();
            }
        } else if (requestCode == 10001) {
            // Back from the location settings: GPS is checked again, and locating starts once
            // nothing is missing.
            checkGpsStatus();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks for the buttons, the signal icon, the password field and actionText all arrive
        // here and are told apart by view id.
        int id = v.getId();
        // 返回键
        if (id == IdRes.backButton) {
            exitActivity();
        } else if (id == IdRes.otherDeviceButton) {
            // The hub slot is cleared before leaving so events are not delivered to this screen
            // while another one is open; onResume registers it again on return.
            CallbackHub.getInstance().setStateListener(null);
            SystemUtil.startActivityWithIntExtra(this, OtherSmartActivity.class, TransitionRes.slide_in_from_right, TransitionRes.slide_out_from_left, 0, null, true);
        } else if (id == IdRes.visibilityButton) {
            // rememberPassword doubles as the visibility toggle state, and it also decides in
            // onNextClick whether the typed password or an empty string is saved.
            if (rememberPassword) {
                // The icon, the toast and the flag change together so the stored-password choice
                // always matches what the icon shows.
                setVisibilityIcon(false);
                rememberPassword = false;
                Toast.makeText(context, context.getResources().getString(ResIds.visibility_off_tip), Toast.LENGTH_SHORT).show();
            } else {
                setVisibilityIcon(true);
                Toast.makeText(context, context.getResources().getString(ResIds.visibility_on_tip), Toast.LENGTH_SHORT).show();
                rememberPassword = true;
            }
        } else if (id == IdRes.signalIcon) {
            // In manual SSID mode the signal icon explains the hidden-network setup instead of
            // jumping to Wi-Fi settings.
            if (wifiType == 4) {
                showSmartConfigTip();
            } else {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }

        } else if (id == IdRes.passwordEdit) {
            // The password field is not focusable in the unavailable states, so this click is the
            // user's path out. With band 0 it opens location source settings; otherwise it opens
            // Wi-Fi settings.
            if (wifiUnavailable) {
                if (wifiType == 0) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } else {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            }
        } else if (id == IdRes.helpButton) {
            showHelpDialog();
        } else if (id == IdRes.nextButton) {
            onNextClick();
        } else if (id == IdRes.actionText) {
            handlePermissionClick();

        }
    }

    /**
     * Back first closes an open dialog and keeps the screen; only when no dialog is showing does
     * it release the hub listener and finish with the exit animation.
     */
    private void exitActivity() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        } else {
            CallbackHub.getInstance().setStateListener(null);
            finish();
            overridePendingTransition(TransitionRes.exit_anim, TransitionRes.zoom_exit);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog from outliving the activity window that owns it.
        dismissDialog();
        if (focusListener != null) {
            focusListener = null;
        }
        // The hub's state listener is dropped here too, unless another screen has taken the slot.
        if (CallbackHub.getInstance().getStateListener() == this) {
            CallbackHub.getInstance().setStateListener(null);
        }
        // Pairs with addActivity in initData, so the shared activity stack does not keep a
        // finished screen.
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is inspected, so a tap anywhere outside the focused edit hides the
        // keyboard once per gesture, and the event still goes through normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // 如果不是落在EditText区域，则需要关闭键盘
            if (isTouchOutsideEdit(v, ev)) {
                InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Making focusLayout focusable and giving it focus takes focus from the edit,
                    // which runs focusListener's loss branch and masks the password again.
                    focusLayout.setFocusableInTouchMode(true);
                    focusLayout.setFocusable(true);
                    focusLayout.requestFocus();
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Returns false when the focused view is null or not an EditText, so no keyboard handling
     * happens. Otherwise it compares the touch point with the view's window bounds using strict
     * inequalities, so the edge counts as outside. For example, an edit at left 40, top 600, 500
     * wide and 120 high contains only 40 < x < 540 and 600 < y < 720.
     */
    public boolean isTouchOutsideEdit(View v, MotionEvent ev) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();

            return !((ev.getX() > left) && (ev.getX() < right) && (ev.getY() > top) && (ev.getY() < bottom));
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers an empty result array; that is no answer, so nothing
        // changes.
        if (requestCode == 10000 && grantResults.length > 0) {
            // Only the first result is read, which stands for the whole request since both
            // location permissions are asked together.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_PERMISSION_LOCATION, true);
                checkGpsStatus();
            }
            else {
                // A denial is remembered in PermissionStore. setPermissionGranted returns the type
                // that actionText should show now, and that value is passed on.
                PermissionStore.getInstance().setLocationPermission(this, true);
                PermissionType first = DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_PERMISSION_LOCATION, false);
                updatePermissionState(first);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set again on every resume because leaving this screen clears the slot.
        // Wi-Fi state is reread because the user may have changed networks in system settings
        // meanwhile.
        CallbackHub.getInstance().setStateListener(this);
        refreshWifiState();
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        switch (key) {
            // 回退键
            case KeyEvent.KEYCODE_BACK:
                exitActivity();
                return true;
        }
        // Other keys, such as volume, get the default handling.
        return super.onKeyDown(key, event);
    }

    /**
     * 初始化基本数据
     */
    @Override
    void initData(Bundle savedInstanceState) {
        // initViews reads context when it sets the title, so initData must run before it.
        context = this;
        ActivityStack.getInstance().addActivity(this);
        wifiHelper = new WifiHelper(this);
        // Passwords are stored per BSSID in this DAO and read back by loadSavedPassword.
        passwordStore = new WifiDao();

    }

    @Override
    void bindListeners() {
        rootView.findViewById(IdRes.backButton).setOnClickListener(this);
        rootView.findViewById(IdRes.otherDeviceButton).setOnClickListener(this);
        nextButton.setOnClickListener(this);
        visibilityButton.setOnClickListener(this);
        findViewById(IdRes.helpButton).setOnClickListener(this);
        signalIcon.setOnClickListener(this);
        passwordEdit.setOnClickListener(this);
        // 添加键盘弹出或隐藏时布局监听
        passwordEdit.setOnFocusChangeListener(focusListener);
        ssidEdit.setOnFocusChangeListener(focusListener);
        // Only in manual SSID mode does typing change ssid, and Next is enabled as soon as the
        // field holds at least one character.
        ssidEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (wifiType == 4) {
                    ssid = ssidEdit.getText().toString();
                    nextButton.setEnabled(ssid.length() > 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 初始化视图
     */
    @Override
    void initViews() {
        // Title and views come from rootView or the activity; the permission check runs last
        // because it may update actionText, which must already be found.
        rootView = findViewById(IdRes.rootLayout);
        TextView headTitle = rootView.findViewById(IdRes.headerTitle);
        headTitle.setText(context.getString(ResIds.smart_settings));
        ssidText = findViewById(IdRes.ssidText);
        ssidEdit = findViewById(IdRes.ssidEdit);
        passwordEdit = findViewById(IdRes.passwordEdit);
        tipText = findViewById(IdRes.tipText);
        visibilityButton = findViewById(IdRes.visibilityButton);
        nextButton = findViewById(IdRes.nextButton);
        signalIcon = findViewById(IdRes.signalIcon);
        scrollView = findViewById(IdRes.scrollView);
        contentLayout = findViewById(IdRes.contentLayout);
        focusLayout = findViewById(IdRes.focusLayout);

        actionText = findViewById(IdRes.actionText);

        // Starts the permission and GPS sequence once at creation; later changes arrive through
        // onActivityResult, onRequestPermissionsResult and the hub callbacks.
        checkLocationPermission();
    }

    /**
     * 隐藏或显示密码
     */
    private void setVisibilityIcon(boolean on) {
        // Only the button background changes; the masking of the text is handled separately by
        // focusListener.
        if (on) {
            visibilityButton.setBackground(context.getResources().getDrawable(DrawableRes.visibility_on));
        } else {
            visibilityButton.setBackground(context.getResources().getDrawable(DrawableRes.visibility_off));
        }
    }

    /**
     * 显示或隐藏密码按钮
     */
    private void setVisibilityButtonShown(boolean enable) {
        // Visibility is compared before it is set, so repeated refreshes leave the view alone when
        // it is already in the wanted state.
        if (enable) {
            if (visibilityButton.getVisibility() == View.GONE) {
                visibilityButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (visibilityButton.getVisibility() == View.VISIBLE) {
                visibilityButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 跳转到系统设置界面
     */
    private void openSettings() {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    /**
     * 设置密码输入框是否可编辑
     */
    private void setPasswordEditable(boolean isEditable) {
        // A non-focusable field still gets clicks, which onClick uses to send the user to settings
        // in the unavailable states.
        if (isEditable) {
            passwordEdit.setFocusableInTouchMode(true);
            passwordEdit.setFocusable(true);
        } else {
            passwordEdit.setFocusable(false);
            passwordEdit.setFocusableInTouchMode(false);
        }
    }

    /**
     * 设置SSID输入框是否可编辑
     */
    private void setSsidEditable(boolean isEditable) {
        if (isEditable) {
            ssidEdit.setFocusableInTouchMode(true);
            ssidEdit.setFocusable(true);
        } else {
            ssidEdit.setFocusable(false);
            ssidEdit.setFocusableInTouchMode(false);
        }
    }

    /**
     * 没有获取到WIFI权限状态
     */
    private void showNoWifiState() {
        // Used when wifiHelper returns no SSID. Next stays enabled so a tap reaches onNextClick,
        // which shows the no-Wi-Fi tip when no BSSID is found.
        ssidEdit.setVisibility(View.GONE);
        ssidText.setVisibility(View.VISIBLE);
        signalIcon.setImageResource(DrawableRes.signal_default);

        wifiUnavailable = false;
        setVisibilityButtonShown(false);
        ssidText.setText(context.getString(ResIds.connect_to_wifi));
        setPasswordEditable(false);
        passwordEdit.setText("");
        passwordEdit.setHint(context.getResources().getString(ResIds.password_3));
        passwordEdit.setHintTextColor(context.getResources().getColor(ColorRes.hint_enabled));
        nextButton.setEnabled(true);
        setVisibilityIcon(false);
    }

    /**
     * 显示当前连接的wifi信息
     */
    private void refreshWifiState() {
        // Decision order: a null SSID gives the no-Wi-Fi state; the "<unknown ssid>" placeholder
        // that Android reports when the name cannot be read gives manual entry; otherwise the band
        // picks between loading the saved password, unsupported band (0) and unsupported network.
        ssid = wifiHelper.getSsid();
        if (ssid != null) {
            if (ssid.equalsIgnoreCase("<unknown ssid>")) {
                // A name the user has already typed is kept, so a refresh on resume or on a Wi-Fi
                // event does not wipe manual input.
                if (ssidEdit.getVisibility() == View.VISIBLE) {
                    if (TextUtils.isEmpty(ssidEdit.getText().toString())) {
                        showHiddenSsidInput();
                    }
                } else {
                    showHiddenSsidInput();
                }
            } else {
                ssidEdit.setVisibility(View.GONE);
                ssidText.setVisibility(View.VISIBLE);
                signalIcon.setImageResource(DrawableRes.signal_default);
                ssidText.setText(ssid);
                // wifiType is overwritten on every refresh that sees a readable SSID, which also
                // ends manual mode.
                wifiType = wifiHelper.getFrequencyBand();
                Logger.info("SmartSettings", "ssid:" + ssid + " wifiFreType:" + wifiType);
                if (wifiType == 1) {
                    // 连接24G
                    if (ssid.contains("WifiClock-")) {
                        showUnsupportedState();
                    } else {
                        loadSavedPassword();
                    }
                } else if (wifiType == 0) {
                    showUnsupportedBand();
                } else {
                    showUnsupportedState();
                }
            }
        } else {
            showNoWifiState();
        }
    }

    /**
     * 加载保存的密码
     */
    private void loadSavedPassword() {
        // Three stored outcomes: null means nothing saved, so remembering is turned on with an
        // empty field; an empty string means the user chose not to remember, so the toggle stays
        // off; anything else is filled in with remembering on.
        wifiUnavailable = false;
        setPasswordEditable(true);
        setVisibilityButtonShown(true);
        bssid = wifiHelper.getBssid();
        String password = passwordStore.getPassword(bssid);
        nextButton.setEnabled(true);
        if (password == null) {
            rememberPassword = true;
            setVisibilityIcon(true);
            passwordEdit.setText("");
            passwordEdit.setHint(context.getResources().getString(ResIds.password_3));
            SpannableString spanText = new SpannableString(context.getResources().getString(ResIds.password_3));
            // The second setHint replaces the plain one with a copy sized to 14 dip (the true flag
            // selects dip units).
            spanText.setSpan(new AbsoluteSizeSpan(14, true), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            passwordEdit.setHint(new SpannableString(spanText));
        } else if (password.equals("")) {
            rememberPassword = false;
            setVisibilityIcon(false);
            passwordEdit.setText("");
            passwordEdit.setHint(context.getResources().getString(ResIds.password_3));
        } else {
            passwordEdit.setText(password);
            setVisibilityIcon(true);
            rememberPassword = true;
        }
        passwordEdit.setHintTextColor(context.getResources().getColor(ColorRes.hint_enabled));
    }

    /**
     * 当前Wi-Fi不可配网时显示
     */
    private void showUnsupportedState() {
        // Blocks configuration on this network: the field is locked and cleared, the hint shows
        // the unsupported text in the disabled colour, and Next is disabled.
        wifiUnavailable = true;
        setVisibilityButtonShown(false);
        setPasswordEditable(false);
        passwordEdit.setText("");
        passwordEdit.setHint(context.getResources().getString(ResIds.password_1));
        passwordEdit.setHintTextColor(context.getResources().getColor(ColorRes.hint_disabled));
        setVisibilityIcon(false);
        nextButton.setEnabled(false);
        rememberPassword = false;
    }

    /**
     * 设置Wi-Fi名称手动输入
     */
    private void showHiddenSsidInput() {
        // This is the only place wifiType becomes 4, which switches the text watcher, the signal
        // icon click and onNextClick to the typed SSID.
        ssidEdit.setVisibility(View.VISIBLE);
        ssidText.setVisibility(View.GONE);

        wifiUnavailable = false;
        wifiType = 4;
        setVisibilityButtonShown(false);
        signalIcon.setImageResource(DrawableRes.signal_hidden);

        setPasswordEditable(true);
        setSsidEditable(true);
        passwordEdit.setText("");
        passwordEdit.setHint(context.getResources().getString(ResIds.password_3));
        // Next starts disabled; the text watcher enables it once the SSID field has text.
        nextButton.setEnabled(false);
        setVisibilityIcon(false);

    }

    /**
     * 当前Wi-Fi频段不支持时显示
     */
    private void showUnsupportedBand() {
        // Same locked state as showUnsupportedState, with the band-specific hint; band 0 also
        // makes a password-field tap open location settings.
        wifiUnavailable = true;
        setVisibilityButtonShown(false);
        setPasswordEditable(false);
        passwordEdit.setText("");
        passwordEdit.setHint(context.getResources().getString(ResIds.password_N));
        passwordEdit.setHintTextColor(context.getResources().getColor(ColorRes.hint_disabled));
        setVisibilityIcon(false);
        nextButton.setEnabled(false);
        rememberPassword = false;

    }

    /**
     * wifi连接后显示Password，直接配网
     */
    private void showConnectingDialog(final String bssid, final String pwd) {
        // Full-screen transparent dialog with a looping loading animation. bssid and pwd are
        // captured by the button lambdas, and each button stops the animation before closing the
        // dialog.
        dismissDialog();
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(LayoutRes.dialog_connecting);

        TextView dismissButton = window.findViewById(IdRes.dismissButton);
        TextView configLaterButton = window.findViewById(IdRes.configLaterButton);
        TextView configNowButton = window.findViewById(IdRes.configNowButton);
        configNowButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        configNowButton.getPaint().setAntiAlias(true);
        ImageView loadingImage = window.findViewById(IdRes.loadingImage);
        // The layout's loading image must have an AnimationDrawable background; any other drawable
        // makes this cast throw.
        AnimationDrawable animationDrawable = (AnimationDrawable) (loadingImage.getBackground());
        animationDrawable.start();

        configNowButton.setOnClickListener(v -> onConfigNowClick(animationDrawable, bssid, pwd, v));

        dismissButton.setOnClickListener(v -> onDialogDismissClick(animationDrawable, v));

        configLaterButton.setOnClickListener(v -> onConfigLaterClick(animationDrawable, bssid, pwd, v));
    }

    /**
     * Type 0 is the no-Wi-Fi tip, whose button opens Wi-Fi settings. Type 1 is the short-password
     * tip, whose button text and message are replaced and which only closes the dialog.
     */
    private void showWifiTipDialog(int type) {
        dismissDialog();
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(LayoutRes.dialog_wifi_tip);
        TextView wifiSettingsButton = window.findViewById(IdRes.wifiSettingsButton);
        if (type == 1) {
            wifiSettingsButton.setText(getResources().getString(ResIds.ok));
            TextView tips = window.findViewById(IdRes.wifiTipText);
            tips.setText(getResources().getString(ResIds.password_5));
        }

        wifiSettingsButton.setOnClickListener(v -> onWifiSettingsClick(type, v));
    }

    /**
     * actionId tells handleDialogResult which flow answered: 0 confirms an empty password, 1 is
     * the location rationale and 2 the GPS rationale. A titleId of 0 hides the title; the other
     * ids are string resources.
     */
    private void showPermissionDialog(int actionId, int titleId, int messageId, int cancelId, int confirmId) {
        dismissDialog();
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(LayoutRes.dialog_permission);
        TextView messageTitle = window.findViewById(IdRes.permissionTitle);
        // setText with an int treats it as a string resource id, so 0 cannot be passed there and
        // is handled by hiding the view.
        if (titleId != 0) {
            messageTitle.setText(titleId);
        } else {
            messageTitle.setVisibility(View.GONE);
        }

        TextView messageText = window.findViewById(IdRes.permissionMessage);
        messageText.setText(messageId);

        TextView cancelButton = window.findViewById(IdRes.permissionCancelButton);
        cancelButton.setText(cancelId);
        TextView confirmButton = window.findViewById(IdRes.permissionConfirmButton);
        confirmButton.setText(confirmId);

        cancelButton.setOnClickListener(v -> onDialogCancelClick(actionId, v));

        confirmButton.setOnClickListener(v -> onDialogConfirmClick(actionId, v));
    }

    private void checkLocationPermission() {
        boolean hasLocationPermission = LocationPermissionUtil.hasLocationPermission(this);
        if (!hasLocationPermission) {
            DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_PERMISSION_LOCATION, false);
            // The rationale dialog is shown only once, as marked in PermissionStore; on later
            // visits without permission the flow skips straight to the GPS check.
            if (PermissionStore.getInstance().isPermissionRequested(this, PermissionType.TYPE_PERMISSION_LOCATION)) {
                checkGpsStatus();
            } else {
                PermissionStore.getInstance().setPermissionRequested(this, PermissionType.TYPE_PERMISSION_LOCATION, true);
                showPermissionDialog(1,
                        0,
                        ResIds.dl_access_location_rationale,
                        ResIds.dl_refuse,
                        ResIds.ok);
            }
        } else {
            checkGpsStatus();
        }
    }

    /**
     * With GPS on, the recorded state may leave nothing missing (null return); only then does
     * locating start, using DeviceListManager's context rather than this activity. With GPS off,
     * the rationale dialog appears only on the first ask; later it just updates actionText.
     */
    private void checkGpsStatus() {
        boolean isGpsEnable = CityLocator.getInstance().isGpsEnabled(this);
        if (isGpsEnable) {
            PermissionType first = DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_STATUS_GPS, true);
            updatePermissionState(first);
            if (first == null) {
                CityLocator.getInstance().startLocating(DeviceListManager.getInstance().getContext());
            }
        } else {
            DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_STATUS_GPS, false);
            if (PermissionStore.getInstance().isPermissionRequested(this, PermissionType.TYPE_STATUS_GPS)) {
                // The flag was already recorded above; the call is repeated here to obtain the
                // type to display.
                PermissionType first = DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_STATUS_GPS, false);
                updatePermissionState(first);
            } else {
                PermissionStore.getInstance().setPermissionRequested(this, PermissionType.TYPE_STATUS_GPS, true);
                showPermissionDialog(2,
                        0,
                        ResIds.dl_access_gps_rationale,
                        ResIds.dl_refuse,
                        ResIds.ok);
            }
        }
    }

    /**
     * null shows the ready text with no arrow and no click handling; location and GPS show their
     * prompt with a right arrow and route clicks to handlePermissionClick. Other types fall back
     * to the ready look.
     */
    private void updatePermissionState(PermissionType type) {
        if (permissionType != type) {
            permissionType = type;
            if (type == null) {
                actionText.setText(getResources().getString(ResIds.ss_1));
                actionText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                actionText.setOnClickListener(null);
            } else {
                switch (type) {
                    case TYPE_PERMISSION_LOCATION:
                        actionText.setText(getResources().getString(ResIds.action_l));
                        actionText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, DrawableRes.arrow_right, 0);
                        actionText.setOnClickListener(this);
                        break;
                    case TYPE_STATUS_GPS:
                        actionText.setText(getResources().getString(ResIds.action_g));
                        actionText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, DrawableRes.arrow_right, 0);
                        actionText.setOnClickListener(this);
                        break;
                    default:
                        actionText.setText(getResources().getString(ResIds.ss_1));
                        actionText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                        actionText.setOnClickListener(null);
                        break;
                }
            }
        }
    }

    private void handlePermissionClick() {
        if (permissionType == null) {
            return;
        }
        switch (permissionType) {
            case TYPE_PERMISSION_LOCATION:
                // When the store returns false, the system permission request is shown again; when
                // it returns true, the app's settings page opens instead, since a denial sets that
                // store value in onRequestPermissionsResult.
                boolean permissionDenied = PermissionStore.getInstance().isLocationPermissionGranted(this);
                if (!permissionDenied) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            10000);
                } else {
                    LocationPermissionUtil.openAppSettings(this);
                }
                break;
            case TYPE_STATUS_GPS:
                // Request code 10001 brings the user back to onActivityResult, which reruns the
                // GPS check.
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 10001);
                break;
        }
    }

    /**
     * Inflates its own view so the dismiss button can be found before show; the content is
     * attached to the window only after show, once the dialog has a window to fill.
     */
    private void showHelpDialog() {
        dismissDialog();
        dialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(LayoutRes.dialog_permission_ok, null);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        TextView dismissButton = view.findViewById(IdRes.helpDismissButton);
        dialog.show();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(view);

        dismissButton.setOnClickListener(view1 -> onPermissionDialogDismiss(view1));
    }

    /**
     * The field is cleared only when the dialog is showing, so a dialog that was never shown or is
     * already gone stays referenced until the next show method replaces it.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Explains setup for a hidden network; its settings button opens the top-level system settings
     * screen.
     */
    private void showSmartConfigTip() {
        dismissDialog();
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(LayoutRes.dialog_smart_tip);
        TextView dismissButton = window.findViewById(IdRes.smartConfigDismissButton);
        TextView gotoSettingsButton = window.findViewById(IdRes.smartConfigSettingsButton);

        dismissButton.setOnClickListener(view -> onHelpDismissClick(view));

        gotoSettingsButton.setOnClickListener(view -> onSettingsClick(view));
    }

    @Override
    public void onCommandSent(int command) {
        //DO nothing
    }

    @Override
    public void onStateChanged(int state) {
        //DO nothing
    }

    @Override
    public void onLocationStateChanged(boolean gpsEnabled) {
        // The returned type refreshes actionText, and the form is rebuilt since the location state
        // can change what the SSID read returns.
        PermissionType first = DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_STATUS_GPS, gpsEnabled);
        updatePermissionState(first);
        refreshWifiState();
    }

    @Override
    public void onWifiStateChanged(int mode) {
        // Any Wi-Fi mode change simply rebuilds the form; the mode value itself is not used.
        refreshWifiState();
    }

    /**
     * The hub listener is released before this screen finishes so the next screen can take the
     * slot.
     */
    private void startConfigActivity(String bssid, boolean locationGranted, String password, int nextScreen) {
        CallbackHub.getInstance().setStateListener(null);
        Intent intent;
        // nextScreen 0 goes to the waiting screen from Config Later; any other value goes to the help
        // screen from Config Now.
        if (nextScreen == 0) {
            intent = new Intent(context, WaitingSettingsActivity.class);
        } else {
            intent = new Intent(context, SmartConfigHelpActivity.class);
        }
        Bundle extra = new Bundle();

        // ssid is the value last set by refreshWifiState, the text watcher or onNextClick.
        extra.putString("apSsid", ssid);
        extra.putString("apPassword", password);
        // An empty or null BSSID is replaced by the fixed address string, so the extra is never
        // empty.
        extra.putString("apBssid", TextUtils.isEmpty(bssid) ? "70:3a:d8:41:2d:10" : bssid);
        extra.putBoolean("isPosition", locationGranted);
        extra.putInt("configType", 0);
        intent.putExtras(extra);
        startActivity(intent);
        // finish follows startActivity so back from the next screen does not return here.
        finish();
        overridePendingTransition(TransitionRes.slide_in_from_right, TransitionRes.slide_out_from_left);
    }

    /**
     * Steps: with no BSSID the no-Wi-Fi tip opens; a band other than 1 shows a toast; a password
     * of at least 8 characters continues; an empty one asks for confirmation (dialog 0); 1 to 7
     * characters show the short-password tip. For example, "abc" has length 3 and opens tip type
     * 1. The band is read again from wifiHelper, so manual mode also needs band 1.
     */
    private void onNextClick() {
        String currentBssid = wifiHelper.getBssid();
        if (currentBssid != null) {
            if (wifiHelper.getFrequencyBand() == 1) {

                // 再次校验密码长度
                String pwd = passwordEdit.getText().toString();
                int pwdLength = TextUtils.isEmpty(pwd) ? 0 : pwd.length();
                if (pwdLength > 7) {
                    // 点击下一步直接配网
                    if (wifiType == 4) {
                        ssid = ssidEdit.getText().toString().trim();
                    } else {
                        ssid = ssidText.getText().toString();
                    }
                    bssid = wifiHelper.getBssid();
                    // Nothing is saved while the name is still unreadable, so a placeholder entry
                    // is not stored.
                    if (!ssid.equalsIgnoreCase("<unknown ssid>")) {
                        if (rememberPassword) {
                            passwordStore.savePassword(bssid, pwd);
                        } else {
                            passwordStore.savePassword(bssid, "");
                        }
                    }
                    // The typed password is passed on as is, even when rememberPassword stored an
                    // empty string.
                    showConnectingDialog(bssid, pwd);
                } else {
                    if (pwdLength == 0) {
                        showPermissionDialog(0,
                                ResIds.ss_wifi_pw_title,
                                ResIds.ss_wifi_pw_tip,
                                ResIds.dl_refuse,
                                ResIds.ok);
                    } else {
                        showWifiTipDialog(1);
                    }
                }
            } else {
                ToastUtil.show(context, context.getString(ResIds.password_1));
            }
        } else {
            showWifiTipDialog(0);
        }
    }

    /**
     * nextScreen 1 sends the user to the help screen; the location flag tells the next screen
     * whether positioning is available.
     */
    private void onConfigNowClick(AnimationDrawable animationDrawable, String bssid, String pwd, View v) {
        animationDrawable.stop();
        dismissDialog();
        if (LocationPermissionUtil.hasLocationPermission(SmartSettingsActivity.this)) {
            startConfigActivity(bssid, true, pwd, 1);
        } else {
            startConfigActivity(bssid, false, pwd, 1);
        }
    }

    /**
     * Closes only the dialog; the user stays on the form with the entered values.
     */
    private void onDialogDismissClick(AnimationDrawable animationDrawable, View v) {
        animationDrawable.stop();
        dismissDialog();
    }

    /**
     * Same as Config Now except that nextScreen 0 goes to the waiting screen.
     */
    private void onConfigLaterClick(AnimationDrawable animationDrawable, String bssid, String pwd, View v) {
        animationDrawable.stop();
        dismissDialog();
        if (LocationPermissionUtil.hasLocationPermission(SmartSettingsActivity.this)) {
            startConfigActivity(bssid, true, pwd, 0);
        } else {
            startConfigActivity(bssid, false, pwd, 0);
        }
    }

    private void onWifiSettingsClick(int type, View v) {
        dismissDialog();
        // Only the no-Wi-Fi tip (type 0) leads to Wi-Fi settings; the short-password tip just
        // closes.
        if (type == 0) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    private void onDialogCancelClick(int actionId, View v) {
        handleDialogResult(actionId, false);
    }

    private void onDialogConfirmClick(int actionId, View v) {
        handleDialogResult(actionId, true);
    }

    private void onSettingsClick(View v) {
        dismissDialog();
        openSettings();
    }

    private void onPermissionDialogDismiss(View v) {
        dismissDialog();
    }

    private void onHelpDismissClick(View v) {
        dismissDialog();
    }

    /**
     * The dialog is closed before branching, so each case may open a new dialog or screen.
     * Confirming 0 stores an empty password and continues with a fixed password string instead of
     * the empty field; confirming 1 or 2 asks for location or opens location settings. Refusing 1
     * still moves on to the GPS check, and refusing 2 only updates actionText.
     */
    private void handleDialogResult(int actionId, boolean isOk) {
        dismissDialog();
        if (isOk) {
            switch (actionId) {
                case 0:
                    if (wifiType == 4) {
                        ssid = ssidEdit.getText().toString().trim();
                    } else {
                        ssid = ssidText.getText().toString();
                    }
                    bssid = wifiHelper.getBssid();
                    if (!ssid.equalsIgnoreCase("<unknown ssid>")) {
                        passwordStore.savePassword(bssid, "");
                    }
                    showConnectingDialog(bssid, "12345678");
                    break;
                case 1:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            10000);
                    break;
                case 2:
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 10001);
                    break;
            }
        } else {
            switch (actionId) {
                case 0:
                    break;
                case 1:
                    DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_PERMISSION_LOCATION, false);
                    checkGpsStatus();
                    break;
                case 2:
                    PermissionType first = DeviceListManager.getInstance().setPermissionGranted(PermissionType.TYPE_STATUS_GPS, false);
                    updatePermissionState(first);
                    break;
            }
        }
    }

    @Override
    int getTitleBarId() {
        // BaseActivity uses this id for the screen's title bar.
        return IdRes.titleBar;
    }

    @Override
    int getLayoutId() {
        // Content layout BaseActivity inflates; every IdRes lookup in initViews expects its views.
        return LayoutRes.activity_smart_settings;
    }
}
