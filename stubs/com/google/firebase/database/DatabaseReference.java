// Stand-in for Firebase Realtime Database's DatabaseReference: one place in the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(List<String> path) {
        super(path);
    }

    public DatabaseReference child(String child) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(child));
        return new DatabaseReference(childPath);
    }

    // Setting null deletes
    public void setValue(Object value) {
        FirebaseDatabase.write(path, value);
    }

    public void removeValue() {
        FirebaseDatabase.write(path, null);
    }

    public Query d() {
        return this;
    }

    public Query e() {
        return this;
    }
}
