// Stand-in for Firebase Realtime Database's DataSnapshot: a key and a copy of the value there.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object a() {
        return value;
    }

    public Object getValue() {
        return value;
    }

    public String c() {
        return key;
    }

    // Whether the child at this path exists
    public boolean a(String path) {
        return FirebaseDatabase.walk(value, FirebaseDatabase.split(path)) != null;
    }
}
