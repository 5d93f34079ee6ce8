// Stand-in for FirebaseAuth of Firebase Authentication (com.google.firebase:firebase-auth), not the real
// library, which Maven Central does not serve. Users live in this process only: phone users are kept by
// number (the same number signs in to the same uid), the current user stays until signOut.
// Results are Play Services tasks; their listeners run on the main looper, as on a device.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    private static final SecureRandom random = new SecureRandom();
    static final Map<String, FirebaseUser> usersByPhoneNumber = new HashMap<>();
    static FirebaseUser currentUser;

    private String languageCode;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Language of the SMS and e-mail messages sent afterwards. */
    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    String getLanguageCode() {
        return languageCode;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser(newId(), "");
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public synchronized Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        final String phoneNumber;
        try {
            phoneNumber = PhoneAuthProvider.checkCredential(credential);
        } catch (FirebaseAuthInvalidCredentialsException exception) {
            return Tasks.forException(exception);
        }
        FirebaseUser user = usersByPhoneNumber.get(phoneNumber);
        if (user == null) {
            user = new FirebaseUser(newId(), phoneNumber);
            usersByPhoneNumber.put(phoneNumber, user);
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** A random id of 28 letters and digits (uids and verification ids). */
    static String newId() {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        final StringBuilder id = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            id.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return id.toString();
    }
}
