/*
 * Tracks the app's open activities in a process-wide singleton stack, so any code can reach the
 * top activity, finish one or all of them, or end the process. push records activities in order,
 * and currentActivity reads the last one pushed. The finish methods remove entries and call finish
 * on activities not already finishing.
 */
package com.cydedex.library.base;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

public class ActivityStack {
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static ActivityStack instance = null;
    private Stack<Activity> activities = null;

    private ActivityStack() {

    }

    protected static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * Creates the stack before the first activity is pushed.
     */
    public static void init() {
        ActivityStack stack = getInstance();
        if (stack.activities == null) {
            stack.activities = new Stack<>();
        }
    }

    /**
     * Duplicates are kept; pushing an activity twice stores it twice.
     */
    protected void push(Activity activity) {
        if (activities == null) {
            activities = new Stack<>();
        }
        activities.add(activity);
    }

    public static Activity currentActivity() {
        return getInstance().getTopActivity();
    }

    /**
     * Returns null when no activity is on the stack.
     */
    protected Activity getTopActivity() {
        if (activities == null || activities.isEmpty()) {
            return null;
        }
        return activities.lastElement();
    }

    public static void finishActivity(Activity activity) {
        getInstance().removeAndFinishActivity(activity);
    }

    protected void removeAndFinishActivity(Activity activity) {
        if (activity != null && activities != null) {
            // Stack.remove drops only the first matching entry, and finish is still called if the
            // activity was not on the stack.
            activities.remove(activity);
            if (!activity.isFinishing()) {//注意，这个判断不能少，因为在stack里面的不一定是finishing状态
                activity.finish();
            }
        }
    }

    public static void finishAll() {
        getInstance().finishAllActivities();
    }

    protected synchronized void finishAllActivities() {
        if (activities != null) {
            try {
                int size = activities.size();
                // Finishes from the bottom of the stack upward, skipping null entries.
                for (int i = 0; i < size; i++) {
                    Activity activity = activities.get(i);
                    if (activity != null) {
                        if (!activity.isFinishing()) {//注意，这个判断不能少，因为在stack里面的不一定是finishing状态
                            activity.finish();
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // If an index goes out of range during the loop, the stack is still cleared.
                activities.clear();
            }
            activities.clear();
        }
    }

    public static void exitApp(Context context) {
        getInstance().terminateProcess(context);
    }

    protected void terminateProcess(Context context) {
        try {
            // Activities are finished before the process is killed, and any exception on the way
            // is swallowed.
            finishAllActivities();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } catch (Exception e) {
        }
    }
}
