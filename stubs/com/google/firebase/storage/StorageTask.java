// Stand-in for Firebase Storage's task base class: only what DeleteStorageTask, StorageTaskManager and
// TaskListenerImpl call.
package com.google.firebase.storage;

abstract class StorageTask<TResult extends StorageTask.ProvideError> {
    // The place the task works on
    abstract StorageReference getStorage();

    // The state, one bit per state
    abstract int getInternalState();

    // The lock guarding state and listeners
    abstract Object getSyncObject();

    // The current result
    abstract TResult getSnapshot();

    interface ProvideError {
    }
}
