// Stand-in for Firebase Authentication's FirebaseUser: one account of the in-memory stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseUser {
    final String email;
    String password;
    boolean verified;
    private final String uid = UUID.randomUUID().toString().replace("-", "");

    FirebaseUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String e() {
        return uid;
    }

    public String getUid() {
        return uid;
    }

    public boolean c() {
        return verified;
    }

    public boolean isEmailVerified() {
        return verified;
    }

    // Sends the verification mail
    public Task<Void> m() {
        String code = UUID.randomUUID().toString();
        FirebaseAuth.codes.put(code, this);
        FirebaseAuth.outbox.add("verify:" + email + ":" + code);
        return FirebaseAuth.done(null, null);
    }

    // Reload: this object is the account itself, so it is always up to date.
    public Task<Void> k() {
        return FirebaseAuth.done(null, null);
    }

    // Delete the account
    public Task<Void> l() {
        if (email != null) {
            FirebaseAuth.accounts.remove(email);
        }
        if (FirebaseAuth.current == this) {
            FirebaseAuth.current = null;
        }
        return FirebaseAuth.done(null, null);
    }

    // Re-authenticate
    public Task<Void> a(a credential) {
        if (email == null || !email.equals(credential.a) || !password.equals(credential.b)) {
            return FirebaseAuth.done(null, new Exception("Invalid credential"));
        }
        return FirebaseAuth.done(null, null);
    }

    // Update the password
    public Task<Void> b(String newPassword) {
        password = newPassword;
        return FirebaseAuth.done(null, null);
    }
}
