// Stand-in for Firebase Authentication's email credential (its shrunk name a).
package com.google.firebase.auth;

public class a {
    final String a;
    final String b;

    a(String email, String password) {
        this.a = email;
        this.b = password;
    }
}
