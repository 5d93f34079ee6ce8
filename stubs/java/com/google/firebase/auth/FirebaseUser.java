// Stand-in for FirebaseUser of Firebase Authentication (com.google.firebase:firebase-auth), not the real
// library. A user made by the FirebaseAuth stand-in: uid, phone number ("" when anonymous) and e-mail state.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private String phoneNumber;
    private boolean deleted;
    private String pendingEmail;
    private boolean emailVerifiedOnServer;
    private boolean emailVerified;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    /** The cached flag; reload() refreshes it after the verification link was opened. */
    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> reload() {
        synchronized (FirebaseAuth.getInstance()) {
            if (deleted) return userNotFound();
            emailVerified = emailVerifiedOnServer;
            return Tasks.forResult(null);
        }
    }

    public Task<Void> delete() {
        synchronized (FirebaseAuth.getInstance()) {
            if (deleted) return userNotFound();
            deleted = true;
            FirebaseAuth.usersByPhoneNumber.remove(phoneNumber);
            if (FirebaseAuth.currentUser == this) FirebaseAuth.currentUser = null;
            return Tasks.forResult(null);
        }
    }

    /** Sends a verification link to the new address; the address counts as verified once the link is opened. */
    public Task<Void> verifyBeforeUpdateEmail(String newEmail) {
        synchronized (FirebaseAuth.getInstance()) {
            if (deleted) return userNotFound();
            if (newEmail == null || !newEmail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
            }
            for (FirebaseUser user : FirebaseAuth.usersByPhoneNumber.values()) {
                if (user != this && newEmail.equalsIgnoreCase(user.pendingEmail)) {
                    return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
                }
            }
            pendingEmail = newEmail;
            emailVerifiedOnServer = false;
            // No e-mail is sent; the link is only logged, and it counts as opened only through
            // openEmailVerificationLink, a hook the real class does not have.
            final String message = "Verification link for " + newEmail + " (user " + uid + ", language " + FirebaseAuth.getInstance().getLanguageCode() + ")";
            System.out.println("FirebaseAuthStandIn: " + message);
            Log.i("FirebaseAuthStandIn", message);
            return Tasks.forResult(null);
        }
    }

    /** Test hook: the user opens the link sent by verifyBeforeUpdateEmail. */
    public void openEmailVerificationLink() {
        synchronized (FirebaseAuth.getInstance()) {
            if (pendingEmail != null) emailVerifiedOnServer = true;
        }
    }

    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        synchronized (FirebaseAuth.getInstance()) {
            if (deleted) return userNotFound();
            final String newPhoneNumber;
            try {
                newPhoneNumber = PhoneAuthProvider.checkCredential(credential);
            } catch (FirebaseAuthInvalidCredentialsException exception) {
                return Tasks.forException(exception);
            }
            final FirebaseUser holder = FirebaseAuth.usersByPhoneNumber.get(newPhoneNumber);
            if (holder != null && holder != this) {
                return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE", "This phone number is already linked to another account."));
            }
            FirebaseAuth.usersByPhoneNumber.remove(phoneNumber);
            phoneNumber = newPhoneNumber;
            FirebaseAuth.usersByPhoneNumber.put(phoneNumber, this);
            return Tasks.forResult(null);
        }
    }

    /** The replacement server accepts tokens of the form "stub-id-token:<uid>:<phoneNumber>". */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        synchronized (FirebaseAuth.getInstance()) {
            if (deleted) return userNotFound();
            // forceRefresh is ignored, and the token is a plain string holding the uid and phone
            // number rather than the signed JWT the real library returns.
            return Tasks.forResult(new GetTokenResult("stub-id-token:" + uid + ":" + phoneNumber));
        }
    }

    private static <T> Task<T> userNotFound() {
        return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
    }
}
