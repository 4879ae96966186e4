// Stand-in for Firebase Realtime Database's Query: listeners on one place.
package com.google.firebase.database;

import java.util.List;

/**
 * No ordering, limiting or filtering methods exist here, unlike Firebase's Query.
 */
public class Query {
    final List<String> path;

    Query(List<String> path) {
        this.path = path;
    }

    public void addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.watch(new FirebaseDatabase.Watch(path, listener, null, false));
    }

    // One event only
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.watch(new FirebaseDatabase.Watch(path, listener, null, true));
    }

    public void addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.watch(new FirebaseDatabase.Watch(path, null, listener, false));
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unwatch(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unwatch(path, listener);
    }
}
