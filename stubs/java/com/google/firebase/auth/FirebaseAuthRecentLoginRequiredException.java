// Stand-in for FirebaseAuthRecentLoginRequiredException of Firebase Authentication (com.google.firebase:firebase-auth), not
// the real library. The operation needs a recent sign-in.
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {

    public FirebaseAuthRecentLoginRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
