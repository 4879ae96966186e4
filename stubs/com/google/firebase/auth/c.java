// Stand-in for Firebase Authentication's email credential maker (its shrunk name c).
package com.google.firebase.auth;

public class c {
    public static a a(String email, String password) {
        return new a(email, password);
    }
}
