/*
 * Android helpers for device traits, the locale, restarting the process, and starting or returning
 * from activities with an optional extra and transition. The start and result helpers each build
 * an explicit intent to the given class. They add the extra only when a key is given, and apply
 * the transition only when either animation id is non-zero. Every branch casts the context to
 * Activity, except startActivityWithIntExtra, startActivityWithStringExtra and
 * startActivityWithEntity when neither an animation nor finish is requested.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Process;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.syveria.ledwifiweather.entity.Entity;

import java.util.Locale;

import app.core.ActivityStack;

public abstract class SystemUtil {


    /**
     * True only when the device reports neither a permanent menu key nor a back key; either key
     * makes it false.
     */
    public static boolean hasNoMenuKey(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context)
                .hasPermanentMenuKey();

        boolean hasBackKey = KeyCharacterMap
                .deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (hasMenuKey || hasBackKey) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the platform's own status_bar_height dimension, not the app's. A missing resource
     * gives id 0, which getDimensionPixelSize rejects with a NotFoundException.
     */
    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen",
                "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Returns only the language code of the configuration's primary locale, such as "en", with no
     * region.
     */
    public static String getLanguage(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;
        return locale.getLanguage();
    }


    /**
     * Finishes every activity on the stack before killing the process; System.exit runs only if
     * killProcess has not already ended it.
     */
    private static void killApp() {
        ActivityStack.getInstance().finishAll();
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

    /**
     * Starts the package's launch activity with CLEAR_TOP and a fade, then kills this process. The
     * context must be an Activity for the transition cast.
     */
    private static void restartApp(Context ctx) {
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(
                ctx.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
        ((Activity) ctx).overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        killApp();
    }

    /**
     * Any font scale other than exactly 1.0, such as 1.15, leads to restartApp, which starts the
     * launch activity and then kills the process.
     */
    public static void restartIfFontScaled(Context ctx) {
        Configuration configuration = ctx.getResources().getConfiguration();
        Logger.info("SystemTools", "fontScale:" + configuration.fontScale);
        if (configuration.fontScale != 1.0F) {
            restartApp(ctx);
        }
    }


    /**
     * Both branches build the same intent and differ only in the overridePendingTransition call.
     * value is added only when key is non-null, so a null key starts the activity with no extra.
     */
    public static void startActivityWithIntExtra(Context context, Class cls, int animatorIn, int animatorOut, int value, String key, boolean isFinish) {
        // Zero for both ids means no custom transition. A single non-zero id still goes through
        // overridePendingTransition, where 0 means no animation for that side.
        if (animatorIn == 0 && animatorOut == 0) {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, value);
            }
            context.startActivity(intent);
            if (isFinish) {
                ((Activity) context).finish();
            }
        } else {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, value);
            }
            context.startActivity(intent);
            // The transition is set after both startActivity and finish, so it covers the new
            // activity opening and, when asked for, this one closing.
            if (isFinish) {
                ((Activity) context).finish();
            }
            ((Activity) context).overridePendingTransition(animatorIn, animatorOut);
        }
    }

    /**
     * Same flow as the int variant; a null value with a non-null key is still added as a null
     * string extra.
     */
    public static void startActivityWithStringExtra(Context context, Class cls, int animatorIn, int animatorOut, String value, String key, boolean isFinish) {
        if (animatorIn == 0 && animatorOut == 0) {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, value);
            }
            context.startActivity(intent);
            if (isFinish) {
                ((Activity) context).finish();
            }
        } else {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, value);
            }
            context.startActivity(intent);
            if (isFinish) {
                ((Activity) context).finish();
            }
            ((Activity) context).overridePendingTransition(animatorIn, animatorOut);
        }
    }

    /**
     * Same flow again. Passing Entity to putExtra compiles only if Entity is Parcelable or
     * Serializable.
     */
    public static void startActivityWithEntity(Context context, Class cls, int animatorIn, int animatorOut, Entity e, String key, boolean isFinish) {
        if (animatorIn == 0 && animatorOut == 0) {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, e);
            }
            context.startActivity(intent);
            if (isFinish) {
                ((Activity) context).finish();
            }
        } else {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, e);
            }
            context.startActivity(intent);
            if (isFinish) {
                ((Activity) context).finish();
            }
            ((Activity) context).overridePendingTransition(animatorIn, animatorOut);
        }
    }

    /**
     * Always casts to Activity, because startActivityForResult belongs to Activity. REQUEST comes
     * back in the caller's onActivityResult, and the caller is never finished here since it waits
     * for the result.
     */
    public static void startActivityForResultWithIntExtra(Context context, Class cls, int animatorIn, int animatorOut, int value, String key, int REQUEST) {
        if (animatorIn == 0 && animatorOut == 0) {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, value);
            }
            ((Activity) context).startActivityForResult(intent, REQUEST);
        } else {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, value);
            }
            ((Activity) context).startActivityForResult(intent, REQUEST);
            ((Activity) context).overridePendingTransition(animatorIn, animatorOut);
        }
    }

    /**
     * Entity counterpart of startActivityForResultWithIntExtra, with the same cast and the same
     * REQUEST handling.
     */
    public static void startActivityForResultWithEntity(Context context, Class cls, int animatorIn, int animatorOut, Entity e, String key, int REQUEST) {
        if (animatorIn == 0 && animatorOut == 0) {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, e);
            }
            ((Activity) context).startActivityForResult(intent, REQUEST);
        } else {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, e);
            }
            ((Activity) context).startActivityForResult(intent, REQUEST);
            ((Activity) context).overridePendingTransition(animatorIn, animatorOut);
        }
    }

    /**
     * cls only becomes the intent's component and nothing is launched. The intent goes to
     * setResult and reaches the starting activity's onActivityResult when this activity finishes,
     * here or later.
     */
    public static void setResultWithIntExtra(Context context, Class cls, int animatorIn, int animatorOut, int value, String key, int RESULT, boolean isFinish) {
        if (animatorIn == 0 && animatorOut == 0) {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, value);
            }
            ((Activity) context).setResult(RESULT, intent);
            if (isFinish) {
                ((Activity) context).finish();
            }
        } else {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, value);
            }
            ((Activity) context).setResult(RESULT, intent);
            if (isFinish) {
                ((Activity) context).finish();
            }
            ((Activity) context).overridePendingTransition(animatorIn, animatorOut);
        }
    }

    /**
     * Entity version of setResultWithIntExtra; the result is delivered once this activity
     * finishes.
     */
    public static void setResultWithEntity(Context context, Class cls, int animatorIn, int animatorOut, Entity e, String key, int RESULT, boolean isFinish) {
        if (animatorIn == 0 && animatorOut == 0) {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, e);
            }
            ((Activity) context).setResult(RESULT, intent);
            if (isFinish) {
                ((Activity) context).finish();
            }
        } else {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, e);
            }
            ((Activity) context).setResult(RESULT, intent);
            if (isFinish) {
                ((Activity) context).finish();
            }
            ((Activity) context).overridePendingTransition(animatorIn, animatorOut);
        }
    }

    /**
     * String version of setResultWithIntExtra; as with the start helpers, a null key leaves the
     * result intent without an extra.
     */
    public static void setResultWithStringExtra(Context context, Class cls, int animatorIn, int animatorOut, String value, String key, int RESULT, boolean isFinish) {
        if (animatorIn == 0 && animatorOut == 0) {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, value);
            }
            ((Activity) context).setResult(RESULT, intent);
            if (isFinish) {
                ((Activity) context).finish();
            }
        } else {
            Intent intent = new Intent(context, cls);
            if (key != null) {
                intent.putExtra(key, value);
            }
            ((Activity) context).setResult(RESULT, intent);
            if (isFinish) {
                ((Activity) context).finish();
            }
            ((Activity) context).overridePendingTransition(animatorIn, animatorOut);
        }
    }


}
