// Stand-in for FirebaseAuthInvalidUserException of Firebase Authentication (com.google.firebase:firebase-auth), not
// the real library. The user was not found or can no longer sign in.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}
