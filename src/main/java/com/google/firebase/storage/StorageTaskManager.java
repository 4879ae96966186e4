/*
 * Keeps a process-wide map from each storage location's string form to the task last registered
 * there, held weakly so the map does not keep tasks alive; one lock guards every access.
 */
package com.google.firebase.storage;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class StorageTaskManager {
    private static final StorageTaskManager instance = new StorageTaskManager();
    private final Map<String, WeakReference<StorageTask>> tasks = new HashMap<>();
    private final Object lock = new Object();

    static StorageTaskManager getInstance() {
        return instance;
    }

    public void ensureRegistered(StorageTask task) {
        synchronized (lock) {
            // Registering a second task for the same location replaces the first one's entry.
            tasks.put(task.getStorage().toString(), new WeakReference<>(task));
        }
    }

    public void unRegister(StorageTask task) {
        synchronized (lock) {
            String key = task.getStorage().toString();
            WeakReference<StorageTask> reference = tasks.get(key);
            StorageTask current;
            if (reference != null) {
                // Null here means the task was already garbage collected.
                current = reference.get();
            } else {
                current = null;
            }
            // Only drop the entry when it is stale or still belongs to this task
            if (current == null || current == task) {
                tasks.remove(key);
            }
        }
    }
}
