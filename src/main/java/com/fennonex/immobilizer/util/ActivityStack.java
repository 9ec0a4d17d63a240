/*
 * Holds one process-wide stack of open activities behind a lazily created singleton; every change
 * to the stack is synchronized on that instance, and finish is called only on activities not
 * already finishing.
 */
package com.fennonex.immobilizer.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The app's stack of open activities. Screens add themselves on create and leave through
 * finishActivity, so that finishAllActivities can close whatever is still open.
 */
public class ActivityStack {
    private static ActivityStack instance;
    private final Stack<Activity> activities = new Stack<Activity>();

    private ActivityStack() {
    }

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Removes the activity from the stack and finishes it unless it is finishing already, so it
     * may also be called from onDestroy.
     */
    public synchronized void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        // Removing an activity that is not on the stack does nothing, so a second call changes
        // nothing.
        activities.remove(activity);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Finishes every activity on the stack and empties it. The stack is emptied first, because a
     * finished activity may call finishActivity again from onDestroy.
     */
    public synchronized void finishAllActivities() {
        List<Activity> open = new ArrayList<Activity>(activities);
        activities.clear();
        for (Activity activity : open) {
            // An activity already finishing is left alone, so finish is not called on it twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Leaves the app by finishing all its activities. The process is not killed.
     */
    public void exitApp() {
        finishAllActivities();
    }
}
