// Stand-in for FirebaseAuthInvalidCredentialsException of Firebase Authentication (com.google.firebase:firebase-auth), not
// the real library. A phone verification id or code, a phone number or an e-mail address was not valid.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
