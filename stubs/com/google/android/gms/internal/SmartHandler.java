// Stand-in for Firebase Storage's listener executor: runs work on its
// executor, or on the main thread when it has none.
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class SmartHandler {
    private final Executor executor;

    public SmartHandler(Executor executor) {
        this.executor = executor;
    }

    public void callBack(Runnable work) {
        if (executor != null) {
            executor.execute(work);
        } else {
            new Handler(Looper.getMainLooper()).post(work);
        }
    }
}
