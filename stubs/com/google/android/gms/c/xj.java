// Stand-in for a Firebase Storage network request (its shrunk name xj): deleting what is stored
// at one path.
package com.google.android.gms.c;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class xj {
    private final Map<String, byte[]> a;
    private final String b;
    private boolean c;

    public xj(Map<String, byte[]> files, String path) {
        this.a = files;
        this.b = path;
    }

    // Runs the request
    void a() {
        c = a.remove(b) != null;
    }

    // Completes the task with result, or fails it when nothing was stored there
    public <T> void a(TaskCompletionSource<T> source, T result) {
        if (c) {
            source.setResult(result);
        } else {
            source.setException(new Exception("Nothing is stored at " + b));
        }
    }
}
