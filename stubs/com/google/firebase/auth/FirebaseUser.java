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

    public String getUid() {
        return uid;
    }

    public boolean isEmailVerified() {
        return verified;
    }

    // Sends the verification mail
    public Task<Void> sendEmailVerification() {
        String code = UUID.randomUUID().toString();
        FirebaseAuth.codes.put(code, this);
        FirebaseAuth.outbox.add("verify:" + email + ":" + code);
        return FirebaseAuth.done(null, null);
    }

    // Reload: this object is the account itself, so it is always up to date.
    public Task<Void> reload() {
        return FirebaseAuth.done(null, null);
    }

    // Delete the account
    public Task<Void> delete() {
        if (email != null) {
            FirebaseAuth.accounts.remove(email);
        }
        if (FirebaseAuth.current == this) {
            FirebaseAuth.current = null;
        }
        return FirebaseAuth.done(null, null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (email == null || !email.equals(credential.email) || !password.equals(credential.password)) {
            return FirebaseAuth.done(null, new Exception("Invalid credential"));
        }
        return FirebaseAuth.done(null, null);
    }

    // Update the password
    public Task<Void> updatePassword(String newPassword) {
        password = newPassword;
        return FirebaseAuth.done(null, null);
    }
}
