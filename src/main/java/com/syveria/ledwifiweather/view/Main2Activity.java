/*
 * Main screen of the app. It shows one tab per device group in a pager, or an empty view with an
 * add button when there are no groups, and it has a sliding side menu with a unit switch, a
 * privacy entry and a rate button. onCreate reads preferences and builds the views; it binds the
 * click listeners right away only when the "privacy" preference is already true, and otherwise
 * waits until the user agrees in a dialog. DeviceListManager holds the shared device groups and
 * the pending device, and it calls back through onListChanged and onNewVersionAvailable. The
 * resumed flag makes pager rebuilds and the rate button wait from onPause until the next onResume.
 */
package com.syveria.ledwifiweather.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.syveria.ledwifiweather.adapter.DeviceFragmentPagerAdapter;
import com.syveria.ledwifiweather.customview.NoScrollViewPager;
import com.syveria.ledwifiweather.customview.SlidingMenu.SlidingMenu;
import com.syveria.ledwifiweather.customview.SlipSwitch;
import com.syveria.ledwifiweather.customview.tablayout.SlidingTabLayout;
import com.syveria.ledwifiweather.entity.BriteTecAddress;

import java.util.ArrayList;
import java.util.List;

import app.core.AppSettings;
import app.core.DeviceListManager;
import app.privacy.PrivacyLinkSpan;
import app.res.DimenRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResRegistry;
import app.res.ShadowRes;
import app.res.TransitionRes;
import app.util.Logger;
import app.util.SystemUtil;
import app.util.ToastUtil;

// 主页activity
public class Main2Activity extends FragmentActivity implements View.OnClickListener, DeviceListManager.ListListener, SlidingMenu.OnOpenedListener {
    /**
     * Set once by onNewVersionAvailable and never cleared; the rate button appears only once this
     * is true and the activity is resumed.
     */
    private boolean updateAvailable = false;
    /**
     * Found inside the inflated empty view, so it stays null until the group list is first seen
     * empty. updateEmptyState touches it only after that inflation.
     */
    private View addButton;
    private ImageButton menuButton, settingsButton, rateButton;
    private Context context;
    private LinearLayout deviceContainer;
    /**
     * Root of the inflated empty-state stub. It is kept because a ViewStub can be inflated only
     * once, so later empty lists just make this view visible again.
     */
    private View emptyStubView;
    private SlidingMenu slidingMenu;
    private SlipSwitch unitSwitch;
    private SharedPreferences prefs;
    /**
     * Starts true so the refreshPager call reached from onCreate still builds the pager before the
     * first onResume. onPause clears it and onResume sets it again.
     */
    private boolean resumed = true;

    /**
     * Called by the unit switch. On maps to 1 and off to 0, and the value goes both to the
     * "appunit" preference and to the field. The pager gets the new unit only at its next
     * refreshPager, which passes it to the adapter.
     */
    private void setUnit(boolean isOn) {
        SharedPreferences.Editor editor = prefs.edit();
        if (isOn) {
            editor.putInt("appunit", 1);
            unit = 1;
        } else {
            editor.putInt("appunit", 0);
            unit = 0;
        }
        editor.apply();
    }

    private NoScrollViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private DeviceFragmentPagerAdapter pagerAdapter;
    /**
     * Unit code, 1 or 0, read from "appunit" with 1 as the default. onOpened copies it into the
     * switch each time the menu opens.
     */
    private int unit;

    // 用户同意隐私协议
    private void onPrivacyAgreed(AlertDialog alertDialog, View view) {
        alertDialog.cancel();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("privacy", true);
        editor.apply();
        bindListeners();
    }

    // 用户拒绝隐私协议
    private void onPrivacyDeclined(AlertDialog alertDialog, View view) {
        alertDialog.cancel();
        finish();
        System.exit(0);
    }

    /**
     * Shows the rate button inside the menu and also swaps the title bar's menu icon for its badge
     * selector.
     */
    private void showRateButton() {
        rateButton.setVisibility(View.VISIBLE);
        menuButton.setImageResource(DrawableRes.selector_menubadge);
    }

    /**
     * Wires the title bar, menu and unit switch handlers. Until this runs those controls ignore
     * taps, so it runs only from checkPrivacy or after the user agrees.
     */
    private void bindListeners() {
        menuButton.setOnClickListener(this);
        slidingMenu.findViewById(IdRes.menuCloseArea).setOnClickListener(this);
        slidingMenu.findViewById(IdRes.menuPrivacy).setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        slidingMenu.setOnOpenedListener(this);
        unitSwitch.setOnSwitchListener(this::setUnit);
    }

    /**
     * The menu is created first because the switch and the rate button live in its layout. The
     * final updateEmptyState needs deviceContainer, tabLayout and viewPager, which are found above
     * it.
     */
    private void initViews() {
        slidingMenu = createMenu(context);
        unitSwitch = slidingMenu.findViewById(IdRes.menuUnitSwitch);
        rateButton = slidingMenu.findViewById(IdRes.menuRateButton);
        View titleBar = findViewById(IdRes.titleBar);
        TextView titleBarText = titleBar.findViewById(IdRes.titleBarText);
        titleBarText.setText(context.getResources().getString(ResRegistry.mainTitle));
        menuButton = titleBar.findViewById(IdRes.menuButton);
        settingsButton = titleBar.findViewById(IdRes.settingsIcon);
        deviceContainer = findViewById(IdRes.deviceContainer);
        tabLayout = findViewById(IdRes.tabLayout);
        viewPager = findViewById(IdRes.viewPager);
        // The extra view is inflated only when SystemUtil reports that the device has no hardware
        // menu key.
        if (SystemUtil.hasNoMenuKey(this)) {
            ViewStub menuKeyStub = findViewById(IdRes.noMenuKeyStub);
            menuKeyStub.inflate();
        }
        updateEmptyState(DeviceListManager.getInstance().getGroups());
    }

    private void showPrivacyDialog() {
        // The dialog is not cancelable, so back and outside taps cannot dismiss it; only the two
        // buttons close it.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(false).create();
        // The dialog is shown before its window gets the custom layout, and the views below are
        // then looked up in that window.
        alertDialog.show();
        Window window = alertDialog.getWindow();
        if (null != window) {
            window.setContentView(LayoutRes.privacy_dialog_layout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            // With MATCH_PARENT the transparent window fills the screen and the layout draws
            // its own frame.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            TextView dialogTitle = window.findViewById(IdRes.dialogTitle);
            TextView dialogContent = window.findViewById(IdRes.dialogContent);
            TextView dialogAgreeButton = window.findViewById(IdRes.dialogAgreeButton);
            TextView dialogDeclineButton = window.findViewById(IdRes.dialogDeclineButton);
            dialogTitle.setText(getResources().getString(ResRegistry.privacyTitle));
            String first = getResources().getString(ResRegistry.privacyTextStart);
            String second = getResources().getString(ResRegistry.privacyFirstLink);
            String third = getResources().getString(ResRegistry.privacyTextMiddle);
            String fourth = getResources().getString(ResRegistry.privacySecondLink);
            String fifth = getResources().getString(ResRegistry.privacyTextEnd);
            SpannableString secondPart = new SpannableString(second);
            SpannableString fourthPart = new SpannableString(fourth);
            // Each span covers its whole string, from 0 to the string's length, and receives the
            // same text it covers, so the full link text is clickable.
            PrivacyLinkSpan privacyLinkSpan = new PrivacyLinkSpan(this, second);
            PrivacyLinkSpan termsLinkSpan = new PrivacyLinkSpan(this, fourth);
            secondPart.setSpan(privacyLinkSpan, 0, second.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fourthPart.setSpan(termsLinkSpan, 0, fourth.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            dialogContent.setText(first);
            dialogContent.append(secondPart);
            dialogContent.append(third);
            dialogContent.append(fourthPart);
            dialogContent.append(fifth);
            // Without LinkMovementMethod, taps would not reach the link spans.
            dialogContent.setMovementMethod(LinkMovementMethod.getInstance());
            // setText here takes string resource ids, not loaded strings.
            dialogAgreeButton.setText(ResRegistry.agree);
            dialogAgreeButton.setOnClickListener(view -> onPrivacyAgreed(alertDialog, view));
            dialogDeclineButton.setVisibility(View.VISIBLE);
            dialogDeclineButton.setText(ResRegistry.disagree);
            dialogDeclineButton.setOnClickListener(view -> onPrivacyDeclined(alertDialog, view));
        }
    }

    // 刷新设备列表
    private void updateEmptyState(List groups) {
        // With a non-empty list, the empty view is hidden if it was ever inflated and the add
        // button loses its listener. The pager is then rebuilt, jumping to the pending device if
        // one is set.
        if (groups.size() > 0) {
            deviceContainer.setVisibility(View.VISIBLE);
            if (null != emptyStubView) {
                addButton.setOnClickListener(null);
                emptyStubView.setVisibility(View.GONE);
            }
            refreshPager(DeviceListManager.getInstance().getPendingDevice());
        } else {
            deviceContainer.setVisibility(View.GONE);
            // The first empty list inflates the stub and finds the add button. After that the kept
            // view is shown again, because the stub is no longer in the layout once inflated.
            if (null == emptyStubView) {
                ViewStub emptyViewStub = findViewById(IdRes.emptyStubId);
                emptyStubView = emptyViewStub.inflate();
                addButton = emptyStubView.findViewById(IdRes.addIcon);
            } else {
                emptyStubView.setVisibility(View.VISIBLE);
            }
            // The add button goes through onClick, which opens settings just as the settings icon
            // does.
            addButton.setOnClickListener(this);
        }
    }

    /**
     * Tries the store app's market link first. If starting it throws, the same intent is retried
     * with the web link from AppSettings, and a second failure is only printed.
     */
    private void openAppStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(intent);
        } catch (Exception e) {
            try {
                intent.setData(Uri.parse(AppSettings.appStoreWebUrl));
                startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Needs both a reported update and a resumed screen. onNewVersionAvailable and onResume each
     * call it, so whichever comes last shows the button; the view change runs on the UI thread.
     */
    private void maybeShowRateButton() {
        if (resumed && this.updateAvailable) {
            runOnUiThread(this::showRateButton);
        }
    }

    private void checkPrivacy() {
        if (prefs.getBoolean("privacy", false)) {
            bindListeners();
        } else {
            showPrivacyDialog();
        }
    }

    /**
     * Runs before initViews: the manager's listener and context, the prefs and the unit must be
     * set before updateEmptyState can rebuild the pager.
     */
    private void initData() {
        context = this;
        Logger.enabled = false;
        DeviceListManager.getInstance().setListener(this);
        DeviceListManager.getInstance().setContext(this);
        prefs = context.getSharedPreferences("ledwifiapp", Context.MODE_PRIVATE);
        unit = prefs.getInt("appunit", 1);
    }

    /**
     * Rebuilds the tabs from the manager's groups. The tab selected is the group whose first BSSID
     * equals the given device's; for example, first BSSIDs A, B, C and a device with B give
     * position 1, while a null or unmatched device gives 0. Does nothing while paused.
     */
    private void refreshPager(BriteTecAddress device) {
        if (resumed) {
            viewPager.removeAllViews();
            int size = DeviceListManager.getInstance().getGroups().size();
            String[] names = new String[size];
            String[] bssids = new String[size];
            int position = 0;
            for (int i = 0; i < DeviceListManager.getInstance().getGroups().size(); i++) {
                // Each group must hold at least one address, since element 0 supplies the tab's
                // name and BSSID.
                BriteTecAddress item = (BriteTecAddress) ((ArrayList) DeviceListManager.getInstance().getGroups().get(i)).get(0);
                names[i] = item.getName();
                bssids[i] = item.getmBSSID();
                // If two groups share a BSSID, the later one wins, because the loop keeps
                // overwriting position.
                if (null != device && device.getmBSSID().equals(bssids[i])) {
                    position = i;
                }
            }
            // The first call creates the adapter, jumps to the tab without animation and clears
            // the pending device. Later calls reuse it, and only a non-null device moves the tab
            // and clears the pending device.
            if (null == pagerAdapter) {
                pagerAdapter = new DeviceFragmentPagerAdapter(getSupportFragmentManager(), DeviceListManager.getInstance().getGroups(), names, bssids, unit);
                viewPager.setAdapter(pagerAdapter);
                this.tabLayout.setViewPager(viewPager);
                tabLayout.setCurrentTab(position);
                DeviceListManager.getInstance().setPendingDevice(null);
            } else {
                pagerAdapter.update(DeviceListManager.getInstance().getGroups(), names, bssids, unit);
                tabLayout.setViewPager(viewPager);
                if (null != device) {
                    DeviceListManager.getInstance().setPendingDevice(null);
                    tabLayout.setCurrentTab(position, true);
                    tabLayout.refreshTabs();
                }
            }
        }
    }

    /**
     * The menu is attached to this activity before it is returned, so initViews can look up the
     * menu's child views at once.
     */
    private SlidingMenu createMenu(Context context) {
        SlidingMenu mMenu = new SlidingMenu(context);
        mMenu.setMode(0);
        mMenu.setShadowWidthRes(DimenRes.shadowWidth);
        mMenu.setShadowDrawable(ShadowRes.menuShadow);
        mMenu.setBehindOffsetRes(DimenRes.behindOffset);
        mMenu.setFadeDegree(0.35f);
        mMenu.setOffsetFadeDegree(0.80f);
        mMenu.setTouchModeAbove(1);
        mMenu.setMenu(LayoutRes.slidingMenuLayout);
        mMenu.attachToActivity(this, 0);
        return mMenu;
    }

    /**
     * Acts only on the first report, because updateAvailable is never reset.
     */
    @Override
    public void onNewVersionAvailable() {
        if (!this.updateAvailable) {
            this.updateAvailable = true;
            maybeShowRateButton();
        }
    }

    /**
     * Pins the font scale at 1.0 so the system font size setting does not resize text. When the
     * scale differs, the configuration is set to 1.0, resources are rebuilt from it, and
     * scaledDensity becomes density times 1.0. For example, with density 3.0 and scale 1.3 it ends
     * at 3.0 instead of 3.9.
     */
    @Override
    public Resources getResources() {
        Resources result = super.getResources();
        Configuration config = result.getConfiguration();
        DisplayMetrics metrics = result.getDisplayMetrics();
        if (config.fontScale != 1.0F) {
            config.fontScale = 1.0F;
            result = createConfigurationContext(config).getResources();
            metrics.scaledDensity = metrics.density * config.fontScale;
        }
        return result;
    }

    /**
     * Skipped once the activity is finishing. Otherwise the refresh runs on the UI thread: at once
     * if already there, and posted if not.
     */
    @Override
    public void onListChanged() {
        if (!isFinishing()) {
            runOnUiThread(this::refreshDeviceList);
        }
    }

    // 菜单界面点击事件
    @Override
    public void onClick(View view) {
        // The add icon and the settings icon both open settings. The close area hides the menu
        // only if it is showing.
        int id = view.getId();
        if (id == IdRes.menuButton) {
            slidingMenu.toggle();
        } else if (id == IdRes.settingsIcon || id == IdRes.addIcon) {
            openSettings();
        } else if (id == IdRes.menuCloseArea) {
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.hideMenu();
            }
        } else if (id == IdRes.menuPrivacy) {
            SystemUtil.startActivityWithIntExtra(this, PrivacyActivity.class, TransitionRes.pushEnter, TransitionRes.pushExit, 0, null, false);
        } else if (id == IdRes.menuRateButton) {
            openAppStore();
        }
    }

    /**
     * Order matters here. The layout is set before any lookup, initData runs before initViews
     * because view setup reads context, prefs and unit, and checkPrivacy comes last so listeners
     * are bound only after the views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean translucentStatus = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            translucentStatus = true;
        }
        setContentView(LayoutRes.activity_main2);
        initData();
        ToastUtil.setStatusBarStyle(this, IdRes.mainRootView, translucentStatus);
        initViews();
        DeviceListManager.getInstance().checkForUpdates();
        checkPrivacy();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SystemUtil.restartIfFontScaled(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open menu. Otherwise it starts the home screen through a HOME
        // intent, so this activity is left in place rather than finished.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingMenu != null && slidingMenu.isMenuShowing()) {
                slidingMenu.hideMenu(true);
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                context.startActivity(intent);
            }
        }
        // Returns true for every key code, so no key gets the default handling.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until onResume, refreshPager and maybeShowRateButton do nothing.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Refreshes the pager when the manager's poll count is exactly 1, a version is flagged as
        // loaded, or a pending device is waiting. The version flag is cleared first so it triggers
        // only one refresh.
        if (DeviceListManager.getInstance().getPollCount() == 1 || DeviceListManager.getInstance().isVersionLoaded() || null != DeviceListManager.getInstance().getPendingDevice()) {
            DeviceListManager.getInstance().setVersionLoaded(
                    false);
            refreshPager(DeviceListManager.getInstance().getPendingDevice());
        }
        // Shows the rate button if an update was reported while paused.
        maybeShowRateButton();
        DeviceListManager.getInstance().startPolling();
    }

    private void openSettings() {
        SystemUtil.startActivityWithIntExtra(context,
                SmartSettingsActivity.class, TransitionRes.slideEnter, TransitionRes.slideExit, 0, null, false);
    }

    private void refreshDeviceList() {
        updateEmptyState(DeviceListManager.getInstance().getGroups());
    }

    /**
     * Sets the switch to on exactly when the stored unit is 1, each time the menu opens.
     */
    @Override
    public void onOpened() {
        unitSwitch.setOn(unit == 1);
    }
}
