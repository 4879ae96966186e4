// Stand-in for Firebase Storage's task base class (its shrunk name i): only what k, m and o call.
package com.google.firebase.b;

import com.google.firebase.storage.StorageReference;

abstract class i<TResult extends i.a> {
    // The place the task works on
    abstract StorageReference f();

    // The state, one bit per state
    abstract int k();

    // The lock guarding state and listeners
    abstract Object l();

    // The current result
    abstract TResult m();

    interface a {
    }
}
