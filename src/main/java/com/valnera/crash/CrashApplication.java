/*
 * Initializes ToastUtils at startup and keeps a list of live activities that CrashBaseActivity
 * adds and removes. isExist uses the list to test for a class, and clearAllActivity uses it to
 * close them all.
 */
package com.valnera.crash;

import android.app.Activity;
import android.app.Application;

import com.hjq.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class CrashApplication extends Application {

    private final List<Activity> mActivityList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        ToastUtils.init(this);
    }

    public void addActivity(Activity activity) {
        mActivityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivityList.remove(activity);
    }

    public boolean isExist(Class<?> activityClass) {
        for (Activity activity : mActivityList) {
            // Matches only the exact runtime class, so a subclass of activityClass does not count.
            if (activity.getClass().equals(activityClass)) {
                return true;
            }
        }
        return false;
    }

    public void clearAllActivity() {
        // Loops over a copy so removeActivity calls cannot change the list while it is being
        // iterated; the list is then emptied.
        for (Activity activity : new ArrayList<>(mActivityList)) {
            activity.finish();
        }
        mActivityList.clear();
    }
}
