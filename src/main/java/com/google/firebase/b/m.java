package com.google.firebase.b;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class m {
    private static final m a = new m();
    /**
     * Weak references let registered tasks be collected; a cleared reference counts as a stale
     * entry.
     */
    private final Map<String, WeakReference<i>> b = new HashMap<>();
    private final Object c = new Object();

    static m a() {
        return a;
    }

    public void a(i task) {
        synchronized (c) {
            // A later task with the same key replaces the earlier entry.
            b.put(task.f().toString(), new WeakReference<>(task));
        }
    }

    /**
     * A task removes only its own entry, so an older task finishing never drops a newer one stored
     * under the same key.
     */
    public void b(i task) {
        synchronized (c) {
            String key = task.f().toString();
            WeakReference<i> reference = b.get(key);
            i current;
            if (reference != null) {
                current = reference.get();
            } else {
                current = null;
            }
            // Only drop the entry when it is stale or still belongs to this task
            if (current == null || current == task) {
                b.remove(key);
            }
        }
    }
}
