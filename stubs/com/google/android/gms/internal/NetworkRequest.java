// Stand-in for a Firebase Storage network request: deleting what is stored
// at one path.
package com.google.android.gms.internal;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class NetworkRequest {
    private final Map<String, byte[]> files;
    private final String path;
    private boolean deleted;

    public NetworkRequest(Map<String, byte[]> files, String path) {
        this.files = files;
        this.path = path;
    }

    // Runs the request
    void performRequest() {
        deleted = files.remove(path) != null;
    }

    // Completes the task with result, or fails it when nothing was stored there
    public <T> void completeTask(TaskCompletionSource<T> source, T result) {
        if (deleted) {
            source.setResult(result);
        } else {
            source.setException(new Exception("Nothing is stored at " + path));
        }
    }
}
