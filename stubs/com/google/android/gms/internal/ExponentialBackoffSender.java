// Stand-in for Firebase Storage's request runner. The store is in memory,
// so a request runs once, at once, and the app and retry time are not needed.
package com.google.android.gms.internal;

import com.google.firebase.FirebaseApp;

public class ExponentialBackoffSender {
    public ExponentialBackoffSender(FirebaseApp app, long retryMillis) {
    }

    public void sendWithExponentialBackoff(NetworkRequest request) {
        request.performRequest();
    }
}
