// Stand-in for Firebase Storage's StorageException.
package com.google.firebase.storage;

class StorageException extends Exception {
    private StorageException(Throwable cause) {
        super("The storage request could not be made", cause);
    }

    // The error a task fails with when its request could not be made
    static StorageException fromException(Throwable cause) {
        return new StorageException(cause);
    }
}
