package com.google.firebase.b;

import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.c.wz;
import com.google.android.gms.c.xj;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.storage.StorageReference;

class k implements Runnable {
    private StorageReference a;
    private TaskCompletionSource<Void> b;
    private wz c_3;

    public k(StorageReference reference, TaskCompletionSource<Void> taskSource) {
        Preconditions.checkNotNull(reference);
        Preconditions.checkNotNull(taskSource);
        this.a = reference;
        this.b = taskSource;
        c_3 = new wz(this.a.getStorage().getApp(), this.a.getStorage().getMaxOperationRetryTimeMillis());
    }

    @Override
    public void run() {
        xj request;
        // No request exists after a RemoteException, so the error goes to b and run returns before
        // c_3 or the request is used.
        try {
            request = a.d().a(a.getPath());
        } catch (RemoteException e) {
            Log.e("DeleteStorageTask", "Unable to create Firebase Storage network request.", e);
            b.setException(f.a(e));
            return;
        }
        c_3.a(request);
        request.a(b, null);
    }
}
