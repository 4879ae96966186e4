// Stand-in for Firebase Storage: the stored bytes live in memory, under their normalised paths.
package com.google.firebase.storage;

import android.os.RemoteException;

import com.google.android.gms.internal.NetworkRequest;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;

public class FirebaseStorage {
    static final HashMap<String, byte[]> files = new HashMap<>();
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public FirebaseApp getApp() {
        return FirebaseApp.getInstance();
    }

    // How long a request may be retried, in milliseconds
    public long getMaxOperationRetryTimeMillis() {
        return 600000;
    }

    // The request that deletes what is stored at path
    public NetworkRequest newDeleteRequest(String path) throws RemoteException {
        return new NetworkRequest(files, path);
    }

    public static void resetForTests() {
        files.clear();
    }
}
