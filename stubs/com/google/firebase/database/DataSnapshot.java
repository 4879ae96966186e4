// Stand-in for Firebase Realtime Database's DataSnapshot: a key and a copy of the value there.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    // Whether the child at this path exists
    public boolean hasChild(String path) {
        return FirebaseDatabase.walk(value, FirebaseDatabase.split(path)) != null;
    }
}
