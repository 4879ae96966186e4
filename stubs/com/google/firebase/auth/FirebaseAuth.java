// Stand-in for Firebase Authentication: accounts kept in memory; mails go to the outbox.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    /** Mails sent, as "verify:<email>:<code>" or "reset:<email>:<code>". */
    public static final List<String> outbox = new ArrayList<>();
    static final Map<String, FirebaseUser> accounts = new HashMap<>();
    static final Map<String, FirebaseUser> codes = new HashMap<>();
    static FirebaseUser current;
    private static final FirebaseAuth instance = new FirebaseAuth();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    /**
     * Succeeds with the FirebaseUser itself as the result, where Firebase gives an AuthResult;
     * failures here are plain Exceptions, not FirebaseAuthException subclasses.
     */
    public Task<Object> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null || !user.password.equals(password)) {
            return done(null, new Exception("Invalid email or password"));
        }
        current = user;
        return done((Object) user, null);
    }

    // Create an account and sign it in
    public Task<Object> createUserWithEmailAndPassword(String email, String password) {
        // No email format or password length check is made here, while Firebase rejects passwords
        // shorter than six characters.
        if (accounts.containsKey(email)) {
            return done(null, new Exception("The email address is already in use"));
        }
        current = new FirebaseUser(email, password);
        accounts.put(email, current);
        return done((Object) current, null);
    }

    public Task<Object> signInAnonymously() {
        current = new FirebaseUser(null, null);
        return done((Object) current, null);
    }

    // No listener is ever added, so there is none to remove.
    public void removeAuthStateListener(AuthStateListener listener) {
    }

    public void signOut() {
        current = null;
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) {
            return done(null, new Exception("No user with this email"));
        }
        outbox.add("reset:" + email + ":" + UUID.randomUUID());
        return done(null, null);
    }

    /** Plays the user's click on the link of a verification mail. */
    public Task<Void> applyActionCode(String code) {
        FirebaseUser user = codes.remove(code);
        if (user == null) {
            return done(null, new Exception("Invalid action code"));
        }
        user.verified = true;
        return done(null, null);
    }

    public static void resetForTests() {
        outbox.clear();
        accounts.clear();
        codes.clear();
        current = null;
    }

    // A task that completes on the main thread, after the call has returned.
    static <T> Task<T> done(final T result, final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    source.setException(error);
                } else {
                    source.setResult(result);
                }
            }
        });
        return source.getTask();
    }
}
