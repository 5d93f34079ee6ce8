// Stand-in for FirebaseAuthException of Firebase Authentication (com.google.firebase:firebase-auth), not the
// real library. The error code names the cause, e.g. "ERROR_USER_NOT_FOUND".
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
