/*
 * Deletes the object at a storage reference's path and reports the outcome through a
 * TaskCompletionSource, on whatever thread runs it. The constructor builds a backoff sender
 * limited by the storage's maximum operation retry time. run then builds the delete request, sends
 * it with backoff and completes the task from that request.
 */
package com.google.firebase.storage;

import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.internal.ExponentialBackoffSender;
import com.google.android.gms.internal.NetworkRequest;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.TaskCompletionSource;

class DeleteStorageTask implements Runnable {
    private StorageReference reference;
    private TaskCompletionSource<Void> taskSource;
    private ExponentialBackoffSender sender;

    public DeleteStorageTask(StorageReference reference, TaskCompletionSource<Void> taskSource) {
        Preconditions.checkNotNull(reference);
        Preconditions.checkNotNull(taskSource);
        this.reference = reference;
        this.taskSource = taskSource;
        // The retry limit is read once here, so a later change to the storage's retry time does
        // not reach a task already built.
        sender = new ExponentialBackoffSender(this.reference.getStorage().getApp(), this.reference.getStorage().getMaxOperationRetryTimeMillis());
    }

    @Override
    public void run() {
        NetworkRequest request;
        // No request exists after a RemoteException, so the error goes to taskSource and run returns before
        // sender or the request is used.
        try {
            request = reference.getStorage().newDeleteRequest(reference.getPath());
        } catch (RemoteException e) {
            Log.e("DeleteStorageTask", "Unable to create Firebase Storage network request.", e);
            taskSource.setException(StorageException.fromException(e));
            return;
        }
        sender.sendWithExponentialBackoff(request);
        // Runs only after sendWithExponentialBackoff has returned, so the task is settled from the
        // request as it stands when sending ends.
        request.completeTask(taskSource, null);
    }
}
