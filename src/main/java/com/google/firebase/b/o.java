package com.google.firebase.b;

import android.app.Activity;
import android.os.Build;

import com.google.android.gms.c.wx;
import com.google.android.gms.c.xd;
import com.google.android.gms.common.internal.Preconditions;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Listeners stay registered until removed. Each one is notified through its own executor whenever
 * the task state shares a bit with d.
 */
class o<TListenerType, TResult extends i.a> {
    private final Queue<TListenerType> a = new ConcurrentLinkedQueue<>();
    private final HashMap<TListenerType, xd> b = new HashMap<>();
    private i<TResult> c_3;
    private int d;
    private a<TListenerType, TResult> e;

    public o(i<TResult> task, int eventMask, a<TListenerType, TResult> notifier) {
        this.c_3 = task;
        this.d = eventMask;
        this.e = notifier;
    }

    // Dispatches the current result to every listener when the task state matches the mask
    public void a() {
        // This is a bitwise mask test: with d = 6 and state 4 the listeners fire, but with state 1
        // they do not.
        if ((c_3.k() & d) != 0) {
            final TResult result = c_3.m();
            for (final TListenerType listener : this.a) {
                // A listener removed after the loop reached it has no executor left, so it is
                // skipped.
                xd listenerExecutor = this.b.get(listener);
                if (listenerExecutor != null) {
                    listenerExecutor.a(new Runnable() {
                        @Override
                        public void run() {
                            o.this.e.a(listener, result);
                        }
                    });
                }
            }
        }
    }

    public void a(Activity activity, Executor executor, final TListenerType listener) {
        Preconditions.checkNotNull(listener);
        int matchesNow;
        // The state is read and the listener registered under c_3.l(), the same lock removal
        // takes, so the two cannot interleave.
        synchronized (c_3.l()) {
            matchesNow = (c_3.k() & d) != 0 ? 1 : 0;
            this.a.add(listener);
            b.put(listener, new xd(executor));
            if (activity != null) {
                if (Build.VERSION.SDK_INT >= 17) {
                    Preconditions.checkState(!activity.isDestroyed(),
                            "Activity is already destroyed!");
                }
                // Remove the listener automatically when the activity goes away
                wx.a().a(activity, listener, new Runnable() {
                    @Override
                    public void run() {
                        o.this.a(listener);
                    }
                });
            }
        }
        // A listener added after its state was already reached is called once at once, on this
        // thread rather than its executor, and outside the lock.
        if (matchesNow != 0) {
            e.a(listener, c_3.m());
        }
    }

    public void a(TListenerType listener) {
        Preconditions.checkNotNull(listener);
        synchronized (c_3.l()) {
            b.remove(listener);
            a.remove(listener);
            wx.a().a(listener);
        }
    }

    public interface a<TListenerType, TResult> {
        void a(TListenerType listener, TResult result);
    }
}
