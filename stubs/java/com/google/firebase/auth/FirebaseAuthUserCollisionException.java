// Stand-in for FirebaseAuthUserCollisionException of Firebase Authentication (com.google.firebase:firebase-auth), not
// the real library. The phone number or e-mail address belongs to another account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }
}
