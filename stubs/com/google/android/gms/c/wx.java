// Stand-in for Firebase Storage's activity-scoped listener registry (its shrunk name wx): runs a
// listener's callback when its activity is destroyed.
package com.google.android.gms.c;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class wx implements Application.ActivityLifecycleCallbacks {
    private static final wx a = new wx();
    private final Map<Object, Activity> b = new HashMap<>();
    private final Map<Object, Runnable> c = new HashMap<>();

    public static wx a() {
        return a;
    }

    public synchronized void a(Activity activity, Object listener, Runnable onGone) {
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        b.put(listener, activity);
        c.put(listener, onGone);
    }

    public synchronized void a(Object listener) {
        b.remove(listener);
        c.remove(listener);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ArrayList<Runnable> gone = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Object, Activity> entry : b.entrySet()) {
                if (entry.getValue() == activity) {
                    gone.add(c.get(entry.getKey()));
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
