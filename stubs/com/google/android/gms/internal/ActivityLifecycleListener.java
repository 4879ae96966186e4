// Stand-in for Firebase Storage's activity-scoped listener registry: runs a
// listener's callback when its activity is destroyed.
package com.google.android.gms.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    private static final ActivityLifecycleListener instance = new ActivityLifecycleListener();
    private final Map<Object, Activity> activities = new HashMap<>();
    private final Map<Object, Runnable> callbacks = new HashMap<>();

    public static ActivityLifecycleListener getInstance() {
        return instance;
    }

    public synchronized void runOnActivityDestroyed(Activity activity, Object listener, Runnable onGone) {
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        activities.put(listener, activity);
        callbacks.put(listener, onGone);
    }

    public synchronized void removeCookie(Object listener) {
        activities.remove(listener);
        callbacks.remove(listener);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ArrayList<Runnable> gone = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Object, Activity> entry : activities.entrySet()) {
                if (entry.getValue() == activity) {
                    gone.add(callbacks.get(entry.getKey()));
                }
            }
        }
        for (Runnable runnable : gone) {
            runnable.run();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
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
}
