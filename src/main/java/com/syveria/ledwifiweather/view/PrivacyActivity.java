/*
 * Shows the privacy policy in a WebView under a title bar. It loads the AppSettings policy URL
 * with a localized type string appended, and the cache is turned off. A progress bar follows the
 * load and is hidden when progress reaches 100. The title bar button and the back key both go
 * through closePage, which destroys the WebView before finishing with a pop transition.
 */
package com.syveria.ledwifiweather.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.AppSettings;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResRegistry;
import app.res.TransitionRes;
import app.util.SystemUtil;
import app.util.ToastUtil;

// 隐私协议界面
public class PrivacyActivity extends Activity {
    private View titleBar;
    private ProgressBar progressBar;
    private WebView webView;

    /**
     * Clears the chrome client and destroys the WebView before finishing. The null check covers a
     * call made before initViews has set it.
     */
    private void closePage() {
        if (null != webView) {
            webView.setWebChromeClient(null);
            webView.destroy();
        }
        finish();
        overridePendingTransition(TransitionRes.popEnter, TransitionRes.popExit);
    }

    private void bindListeners() {
        View back = titleBar.findViewById(IdRes.titleBarButton);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePage();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                super.onProgressChanged(webView, progress);
                progressBar.setProgress(progress);
                // Nothing makes the bar visible again, so later page loads show no progress.
                if (progress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void initViews() {
        titleBar = findViewById(IdRes.privacyTitleBar);
        TextView titleText = titleBar.findViewById(IdRes.titleText);
        titleText.setText(getResources().getString(ResRegistry.privacyTitle));
        webView = findViewById(IdRes.privacyWebView);
        progressBar = findViewById(IdRes.privacyProgressBar);
        WebSettings webSettings = webView.getSettings();
        // With LOAD_NO_CACHE, each time the screen opens it fetches the page from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(AppSettings.privacyPolicyUrl + getResources().getString(ResRegistry.privacyType));
    }

    @Override
    public Resources getResources() {
        Resources result = super.getResources();
        Configuration config = result.getConfiguration();
        DisplayMetrics metrics = result.getDisplayMetrics();
        // Same font scale pin as the main screen: the scale is forced to 1.0 and scaledDensity is
        // set to density. For example, density 2.0 gives 2.0 whatever the system scale is.
        if (config.fontScale != 1.0F) {
            config.fontScale = 1.0F;
            result = createConfigurationContext(config).getResources();
            metrics.scaledDensity = metrics.density * config.fontScale;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean translucentStatus = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            translucentStatus = true;
        }
        setContentView(LayoutRes.activity_privacy);
        ToastUtil.setStatusBarStyle(this, IdRes.privacyRootView, translucentStatus);
        // initViews must run first, because bindListeners uses the title bar and WebView it finds.
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        SystemUtil.restartIfFontScaled(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closePage();
        }
        // Every key returns true, so keys other than back are ignored.
        return true;
    }
}
