// Stand-in for Firebase Storage's listener executor (its shrunk name xd): runs work on its
// executor, or on the main thread when it has none.
package com.google.android.gms.c;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class xd {
    private final Executor a;

    public xd(Executor executor) {
        this.a = executor;
    }

    public void a(Runnable work) {
        if (a != null) {
            a.execute(work);
        } else {
            new Handler(Looper.getMainLooper()).post(work);
        }
    }
}
