package com.google.firebase.storage;

import android.app.Activity;
import android.os.Build;

import com.google.android.gms.internal.ActivityLifecycleListener;
import com.google.android.gms.internal.SmartHandler;
import com.google.android.gms.common.internal.Preconditions;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Listeners stay registered until removed. Each one is notified through its own executor whenever
 * the task state shares a bit with targetStates.
 */
class TaskListenerImpl<TListenerType, TResult extends StorageTask.ProvideError> {
    private final Queue<TListenerType> listenerQueue = new ConcurrentLinkedQueue<>();
    private final HashMap<TListenerType, SmartHandler> handlerMap = new HashMap<>();
    private StorageTask<TResult> task;
    private int targetStates;
    private OnRaise<TListenerType, TResult> onRaise;

    public TaskListenerImpl(StorageTask<TResult> task, int eventMask, OnRaise<TListenerType, TResult> notifier) {
        this.task = task;
        this.targetStates = eventMask;
        this.onRaise = notifier;
    }

    // Dispatches the current result to every listener when the task state matches the mask
    public void onInternalStateChanged() {
        // This is a bitwise mask test: with targetStates = 6 and state 4 the listeners fire, but with state 1
        // they do not.
        if ((task.getInternalState() & targetStates) != 0) {
            final TResult result = task.getSnapshot();
            for (final TListenerType listener : this.listenerQueue) {
                // A listener removed after the loop reached it has no executor left, so it is
                // skipped.
                SmartHandler listenerExecutor = this.handlerMap.get(listener);
                if (listenerExecutor != null) {
                    listenerExecutor.callBack(new Runnable() {
                        @Override
                        public void run() {
                            TaskListenerImpl.this.onRaise.raise(listener, result);
                        }
                    });
                }
            }
        }
    }

    public void addListener(Activity activity, Executor executor, final TListenerType listener) {
        Preconditions.checkNotNull(listener);
        int matchesNow;
        // The state is read and the listener registered under task.getSyncObject(), the same lock removal
        // takes, so the two cannot interleave.
        synchronized (task.getSyncObject()) {
            matchesNow = (task.getInternalState() & targetStates) != 0 ? 1 : 0;
            this.listenerQueue.add(listener);
            handlerMap.put(listener, new SmartHandler(executor));
            if (activity != null) {
                if (Build.VERSION.SDK_INT >= 17) {
                    Preconditions.checkState(!activity.isDestroyed(),
                            "Activity is already destroyed!");
                }
                // Remove the listener automatically when the activity goes away
                ActivityLifecycleListener.getInstance().runOnActivityDestroyed(activity, listener, new Runnable() {
                    @Override
                    public void run() {
                        TaskListenerImpl.this.removeListener(listener);
                    }
                });
            }
        }
        // A listener added after its state was already reached is called once at once, on this
        // thread rather than its executor, and outside the lock.
        if (matchesNow != 0) {
            onRaise.raise(listener, task.getSnapshot());
        }
    }

    public void removeListener(TListenerType listener) {
        Preconditions.checkNotNull(listener);
        synchronized (task.getSyncObject()) {
            handlerMap.remove(listener);
            listenerQueue.remove(listener);
            ActivityLifecycleListener.getInstance().removeCookie(listener);
        }
    }

    public interface OnRaise<TListenerType, TResult> {
        void raise(TListenerType listener, TResult result);
    }
}
