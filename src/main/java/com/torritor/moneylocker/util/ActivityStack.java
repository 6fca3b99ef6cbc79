/*
 * Process-wide list of live screens, held by a lazily created singleton and used to close them all
 * at once or to exit. Screens must add and remove themselves. Only getInstance is synchronized;
 * the list itself has no locking.
 */
package com.torritor.moneylocker.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面栈：every BaseActivity adds itself on create and removes itself on destroy.
 */
public class ActivityStack {
    private static ActivityStack instance;
    private final List<Activity> activities = new ArrayList<>();

    private ActivityStack() {
    }

    /**
     * Synchronized so that two threads calling it at once cannot create two instances.
     */
    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void add(Activity activity) {
        activities.add(activity);
    }

    public void remove(Activity activity) {
        // Removing a screen that is not in the list does nothing.
        activities.remove(activity);
    }

    /**
     * Finishes every registered screen; the list is copied first because finishing removes them.
     */
    public void finishAll() {
        for (Activity activity : new ArrayList<>(activities)) {
            // Screens that are already finishing are skipped, so finish is not called on them a
            // second time.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared afterwards, so the list is empty even for screens whose own remove has not run
        // yet.
        activities.clear();
    }

    /**
     * 退出应用：finishes every screen and ends the process.
     */
    public void exit() {
        finishAll();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
