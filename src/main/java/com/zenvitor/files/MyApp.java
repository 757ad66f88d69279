/*
 * The Application object records itself as the static instance in onCreate. It then follows
 * activity lifecycles to remember the front activity. An activity becomes current when created or
 * resumed, and current is cleared only when that same activity is destroyed. getInstance is null
 * before onCreate, and getCurrentAct may be null.
 */
package com.zenvitor.files;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class MyApp extends Application implements Application.ActivityLifecycleCallbacks {

    private static MyApp instance;
    private Activity currentAct;

    public static MyApp getInstance() {
        return instance;
    }

    /** The activity in front. */
    public Activity getCurrentAct() {
        return currentAct;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity exists, so getInstance already works when the first activity
        // starts.
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentAct = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Finishing B over A runs A's resume before B's destroy, so current becomes A, and the
        // check below keeps it.
        currentAct = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Without the comparison, a late destroy of a background activity would clear the front
        // one.
        if (currentAct == activity) {
            currentAct = null;
        }
    }
}
