// Stand-in for Firebase Storage's exception maker (its shrunk name f).
package com.google.firebase.b;

class f {
    // The error a task fails with when its request could not be made
    static Exception a(Throwable cause) {
        return new Exception("The storage request could not be made", cause);
    }
}
