// Stand-in for Firebase Storage's request runner (its shrunk name wz). The store is in memory,
// so a request runs once, at once, and the app and retry time are not needed.
package com.google.android.gms.c;

import com.google.firebase.FirebaseApp;

public class wz {
    public wz(FirebaseApp app, long retryMillis) {
    }

    public void a(xj request) {
        request.a();
    }
}
