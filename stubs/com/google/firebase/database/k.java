// Stand-in for Firebase Realtime Database's Query (its shrunk name k): listeners on one place.
package com.google.firebase.database;

import java.util.List;

public class k {
    final List<String> path;

    k(List<String> path) {
        this.path = path;
    }

    public void a(ValueEventListener listener) {
        FirebaseDatabase.watch(new FirebaseDatabase.Watch(path, listener, null, false));
    }

    public void addValueEventListener(ValueEventListener listener) {
        a(listener);
    }

    // One event only
    public void b(ValueEventListener listener) {
        FirebaseDatabase.watch(new FirebaseDatabase.Watch(path, listener, null, true));
    }

    public void a(ChildEventListener listener) {
        FirebaseDatabase.watch(new FirebaseDatabase.Watch(path, null, listener, false));
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unwatch(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unwatch(path, listener);
    }
}
