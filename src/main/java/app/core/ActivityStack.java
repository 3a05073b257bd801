/*
 * Keeps a process-wide list of activities that callers register and unregister. It can finish
 * every registered activity, or only the first one whose class name matches. The single instance
 * is created when the class loads, and getInstance returns it. The list is a plain ArrayList with
 * no locking of its own, so every caller shares it unguarded.
 */
package app.core;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps track of open activities so they can be finished.
 * Singleton.
 */
public class ActivityStack {
    private static ActivityStack instance = new ActivityStack();
    private ArrayList activities = new ArrayList();

    public static ActivityStack getInstance() {
        if (instance == null) {
            synchronized (ActivityStack.class) {
                if (instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }

    public void finishAll() {
        if (activities.size() > 0) {
            // Activities that are already finishing are skipped, so finish is not requested twice.
            // The list is emptied in one clear after the loop, not through the iterator.
            Iterator it = activities.iterator();
            while (it.hasNext()) {
                Activity activity = (Activity) it.next();
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
            activities.clear();
        }
    }

    public void finishActivity(Class cls) {
        if (activities.size() > 0) {
            Iterator it = activities.iterator();
            while (it.hasNext()) {
                Activity activity = (Activity) it.next();
                // The activity's component class name is compared with cls.getName(). Only the
                // first match is finished and removed. Returning right after remove stops the
                // loop, so the iterator is never advanced over a list that was changed under it.
                if (activity.getComponentName().getClassName().equals(cls.getName())) {
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                    activities.remove(activity);
                    return;
                }
            }
        }
    }

    public void addActivity(Activity activity) {
        // Duplicates are not checked, so adding the same activity twice keeps two entries.
        // removeActivity drops only the first of them.
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
