/*
 * Base screen for the app's activities. It fixes the text scale at 1 whatever the system font
 * size, and makes the status bar translucent on KitKat and later. onCreate calls the subclass
 * hooks in a fixed order: layout, data, status bar tint, views, then listeners. While a screen is
 * resumed it is the single command listener of DeviceListManager, and it releases that role when
 * it is destroyed.
 */
package com.syveria.ledwifiweather.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.core.DeviceListManager;

import app.util.SystemUtil;
import app.util.ToastUtil;

public abstract class BaseActivity extends AppCompatActivity implements DeviceListManager.CommandCallback {

    /**
     * Set in onCreate and passed to ToastUtil.setStatusBarTint, so the tint matches whether the
     * translucent flag was actually added.
     */
    private boolean translucentStatus = true;

    /**
     * When the system font scale is not 1, for example 1.3, the configuration is forced to 1 and
     * resources are rebuilt from a configuration context. scaledDensity is then reset to density ×
     * 1, so sp-sized text keeps the same size at any system font setting.
     */
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        if (config.fontScale != 1)//非默认值
        {
            config.fontScale = 1;
            res = createConfigurationContext(config).getResources();
            dm.scaledDensity = dm.density * config.fontScale;
        }
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            translucentStatus = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            translucentStatus = false;
        }
        // The order matters to subclasses: initData runs before initViews, so views can read
        // loaded data, and initViews runs before bindListeners, so the listeners find views that
        // are already looked up.
        setContentView(getLayoutId());
        initData(savedInstanceState);
        applyStatusBarTint(this, getTitleBarId());
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // A destroyed screen that is still the command listener lets go of it.
        if (DeviceListManager.getInstance().getCommandListener() == this) DeviceListManager.getInstance().setCommandListener(null);
        SystemUtil.restartIfFontScaled(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The most recently resumed screen replaces any earlier listener, so command and state
        // callbacks reach the visible screen.
        DeviceListManager.getInstance().setCommandListener(this);
        super.onResume();
    }

    private void applyStatusBarTint(Activity activity, int titleBarId) {
        if (titleBarId != 0) {
            ToastUtil.setStatusBarTint(this, titleBarId, translucentStatus);
        }
    }

    abstract int getTitleBarId();

    abstract int getLayoutId();

    abstract void initData(Bundle savedInstanceState);

    abstract void bindListeners();

    abstract void initViews();
}
