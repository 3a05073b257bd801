/*
 * Checks and requests the fine and coarse location permissions, shows an explanation dialog, and
 * opens the app's system settings page. The permission request and the settings page both use
 * request code 10000, so the calling activity gets both results under that code. The dialog asks
 * again only when it was shown with that code and the retry flag set.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResIds;

public abstract class LocationPermissionUtil {

    public static boolean hasLocationPermission(Activity act) {
        // Below API 23 the check goes through PermissionChecker with the calling process and user
        // ids; from 23 on it uses the runtime permission check. Both permissions must be granted
        // for true.
        return Build.VERSION.SDK_INT < 23 ? PermissionChecker.checkPermission(act, Manifest.permission.ACCESS_FINE_LOCATION, Binder.getCallingPid(), Binder.getCallingUid(), act.getPackageName()) == PermissionChecker.PERMISSION_GRANTED
                && PermissionChecker.checkPermission(act, Manifest.permission.ACCESS_COARSE_LOCATION, Binder.getCallingPid(), Binder.getCallingUid(), act.getPackageName()) == PermissionChecker.PERMISSION_GRANTED :
                ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static void onPermissionDialogClick(AlertDialog dialog, boolean backupRequest, int permissionCode, Context context, View view) {
        dialog.cancel();
        // The dialog always closes. A new request follows only for code 10000 with backupRequest
        // set, and the context must then be an Activity for the cast.
        if (backupRequest && permissionCode == 10000) {
            requestLocationPermission((Activity) context);
        }
    }


    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 10000);
    }

    private static void showPermissionDialog(Context ctx,
                                             int resId,
                                             boolean backupRequest,
                                             int permissionCode) {
        // Not cancelable, so back and outside touches are ignored and only the confirm button
        // closes it.
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setCancelable(false)
                .create();

        dialog.show();

        Window window = dialog.getWindow();
        // The window content is replaced by the app's own layout, stretched to full screen over a
        // transparent background.
        window.setContentView(LayoutRes.permission_dialog);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setAttributes(window.getAttributes());

        ((TextView) window.findViewById(IdRes.dialog_content)).setText(resId);
        ((TextView) window.findViewById(IdRes.dialog_confirm)).setText(ctx.getResources().getString(ResIds.confirm));
        window.findViewById(IdRes.dialog_confirm).setOnClickListener(view -> {
            onPermissionDialogClick(dialog, backupRequest, permissionCode, ctx, view);
        });

    }

    /**
     * The context must be an Activity; the result returns with request code 10000, the same code
     * the permission request uses.
     */
    public static void openAppSettings(Context context) {
        Intent mIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        mIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        ((Activity) context).startActivityForResult(mIntent, 10000);
    }

    /**
     * Shows the location explanation with retry on, so confirming it asks for both permissions
     * again.
     */
    public static void showLocationDialog(Activity activity) {
        showPermissionDialog(activity, ResIds.location_permission_tip, true, 10000);
    }

}
