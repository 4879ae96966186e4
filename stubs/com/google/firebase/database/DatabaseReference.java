// Stand-in for Firebase Realtime Database's DatabaseReference: one place in the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends k {
    DatabaseReference(List<String> path) {
        super(path);
    }

    public DatabaseReference a(String child) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(child));
        return new DatabaseReference(childPath);
    }

    public DatabaseReference child(String child) {
        return a(child);
    }

    // Setting null deletes
    public void a(Object value) {
        FirebaseDatabase.write(path, value);
    }

    public void setValue(Object value) {
        a(value);
    }

    // Remove
    public void a() {
        FirebaseDatabase.write(path, null);
    }

    public k d() {
        return this;
    }

    public k e() {
        return this;
    }
}
