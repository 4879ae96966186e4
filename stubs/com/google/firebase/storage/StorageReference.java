// Stand-in for Firebase Storage's StorageReference: one path of the in-memory store.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String child) {
        String joined = "";
        for (String part : (path + "/" + child).split("/")) {
            if (!part.isEmpty()) {
                joined = joined.isEmpty() ? part : joined + "/" + part;
            }
        }
        return new StorageReference(joined);
    }

    // Reads the Uri through the app's ContentResolver and keeps the bytes
    public Task<Void> putFile(final Uri uri) {
        // Completes as a plain Task<Void>, where Firebase's putFile gives an UploadTask with
        // progress and a TaskSnapshot result.
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = context().getContentResolver().openInputStream(uri);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                    in.close();
                    FirebaseStorage.files.put(path, bytes.toByteArray());
                    source.setResult(null);
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    // The download URL: a file Uri of a copy in the app's cache
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = FirebaseStorage.files.get(path);
                // A missing object fails with a plain Exception here, where Firebase fails with a
                // StorageException.
                if (bytes == null) {
                    source.setException(new Exception("Nothing is stored at " + path));
                    return;
                }
                try {
                    File file = new File(context().getCacheDir(), path);
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    out.write(bytes);
                    out.close();
                    source.setResult(Uri.fromFile(file));
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    public FirebaseStorage getStorage() {
        return FirebaseStorage.getInstance();
    }

    /**
     * Gives the path with no leading slash, e.g. images/a.jpg, where Firebase's getPath gives
     * /images/a.jpg.
     */
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }

    private static Context context() {
        return FirebaseApp.getInstance().getApplicationContext();
    }
}
