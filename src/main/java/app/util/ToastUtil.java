package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Short toasts, and the padding that keeps a bar clear of a translucent status bar.
 */
public class ToastUtil {

    /**
     * The application context of the last screen or toast seen here; a toast without a context
     * (SlipSwitch passes null) is shown with it.
     */
    private static Context appContext;

    public static void show(Context context, String message) {
        // A null context falls back to the last one remembered here.
        if (context == null) {
            context = appContext;
        } else {
            // Only the application context is kept, so a finished screen isn't held.
            appContext = context.getApplicationContext();
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as show.
     */
    public static void showToast(Context context, String message) {
        show(context, message);
    }

    /**
     * Pads the title bar by the status bar height when the layout draws under a translucent
     * status bar.
     */
    public static void setStatusBarTint(Activity activity, int titleBarId, boolean translucent) {
        padBelowStatusBar(activity, titleBarId, translucent);
    }

    /**
     * Pads the root view by the status bar height when the layout draws under a translucent
     * status bar.
     */
    public static void setStatusBarStyle(Activity activity, int rootId, boolean translucent) {
        padBelowStatusBar(activity, rootId, translucent);
    }

    private static void padBelowStatusBar(Activity activity, int viewId, boolean translucent) {
        // Remembered even when nothing is padded, so later toasts without a context still have
        // one.
        appContext = activity.getApplicationContext();
        if (!translucent) {
            return;
        }
        View bar = activity.findViewById(viewId);
        int statusBarHeight = SystemUtil.getStatusBarHeight();
        // Adds to the existing top padding, so a second call on the same view pads it twice.
        bar.setPadding(bar.getPaddingLeft(), bar.getPaddingTop() + statusBarHeight,
                bar.getPaddingRight(), bar.getPaddingBottom());
        // A bar of fixed height grows by the same amount, so its content keeps its room.
        ViewGroup.LayoutParams params = bar.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative and are left alone; a wrapping bar grows with
        // its padding anyway.
        if (params.height > 0) {
            params.height += statusBarHeight;
            bar.setLayoutParams(params);
        }
    }
}
