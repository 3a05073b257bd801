/*
 * Reads and writes permission-related flags in the app's private preferences file, through one
 * instance held in a nested class. A boolean records whether location permission was granted. An
 * int bitmask records which prompts were requested: bit 0 for location permission and bit 1 for
 * GPS status. Each setter writes back with apply.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.syveria.ledwifiweather.tools.PermissionType;

/**
 * Permission state store backed by shared preferences.
 * Singleton implementation.
 */
public class PermissionStore {

    /**
     * Returns false until a value has been stored.
     */
    public boolean isLocationPermissionGranted(Context context) {
        // All keys live in the "wifLED" preferences file, opened in private mode.
        return context.getSharedPreferences("wifLED", Context.MODE_PRIVATE).getBoolean("locationPermission", false);
    }

    public void setLocationPermission(Context context, boolean granted) {
        SharedPreferences.Editor editor = context.getSharedPreferences("wifLED", Context.MODE_PRIVATE).edit();
        editor.putBoolean("locationPermission", granted);
        editor.apply();
    }

    public boolean isPermissionRequested(Context context, PermissionType type) {
        boolean result = false;
        // A missing key reads as 0, so at first nothing counts as requested.
        int flags = context.getSharedPreferences("wifLED", Context.MODE_PRIVATE).getInt("requestPermission", 0);
        switch (type) {
            case TYPE_PERMISSION_LOCATION:
                if ((flags & 1) == 1) {
                    result = true;
                }
                break;
            case TYPE_STATUS_GPS:
                // Bit 1 is shifted down to 0 or 1 before the compare. Types other than these two
                // fall through and report false.
                if (((flags & 2) >> 1) == 1) {
                    result = true;
                }
                break;
        }
        return result;
    }

    public void setPermissionRequested(Context context, PermissionType type, boolean requested) {
        SharedPreferences store = context.getSharedPreferences("wifLED", Context.MODE_PRIVATE);
        int flags = store.getInt("requestPermission", 0);
        switch (type) {
            case TYPE_PERMISSION_LOCATION:
                // Flags only accumulate: passing false ORs in 0 and leaves any stored bit as it
                // was.
                flags |= requested ? 1 : 0;
                break;
            case TYPE_STATUS_GPS:
                flags |= requested ? 2 : 0;
                break;
        }
        // apply updates the in-memory copy at once and the file later, so a read right after this
        // already sees the new flags.
        SharedPreferences.Editor editor = store.edit();
        editor.putInt("requestPermission", flags);
        editor.apply();
    }

    public static PermissionStore getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * INSTANCE is built when this class is first initialized, which happens on the first
     * getInstance call and runs only once.
     */
    private static abstract class SingletonHolder {
        private static final PermissionStore INSTANCE = new PermissionStore();

        static PermissionStore getInstance() {
            return INSTANCE;
        }
    }
}
