// Stand-in for PhoneAuthProvider of Firebase Authentication (com.google.firebase:firebase-auth), not the real
// library. verifyPhoneNumber "sends" a random 6-digit code by SMS: the message is logged (System.out and
// android.util.Log tag "FirebaseAuthStandIn") and lastSentCode() reads it, as the phone would.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PhoneAuthProvider {

    private static final SecureRandom random = new SecureRandom();
    /** verification id -> {phone number, code sent} */
    private static final Map<String, String[]> sentCodes = new HashMap<>();
    private static String lastSentCode;

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        final String phoneNumber = options.phoneNumber == null ? "" : options.phoneNumber;
        final String digits = phoneNumber.startsWith("+") ? phoneNumber.substring(1) : "";
        final String problem = !digits.matches("[0-9]+") ? "INVALID" : digits.length() < 8 ? "TOO_SHORT" : digits.length() > 15 ? "TOO_LONG" : null;
        if (problem != null) {
            mainHandler.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect: " + problem)));
            return;
        }

        final String verificationId = FirebaseAuth.newId();
        final String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        synchronized (FirebaseAuth.getInstance()) {
            sentCodes.put(verificationId, new String[]{phoneNumber, code});
            lastSentCode = code;
        }
        final String sms = "SMS to " + phoneNumber + " (language " + FirebaseAuth.getInstance().getLanguageCode() + "): " + code + " is your verification code.";
        System.out.println("FirebaseAuthStandIn: " + sms);
        Log.i("FirebaseAuthStandIn", sms);
        mainHandler.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    /** Test hook: the code of the last SMS sent, or null. */
    public static String lastSentCode() {
        synchronized (FirebaseAuth.getInstance()) {
            return lastSentCode;
        }
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Returns the phone number the credential proves, or throws when its id or code is wrong. */
    static String checkCredential(PhoneAuthCredential credential) throws FirebaseAuthInvalidCredentialsException {
        final String[] sent;
        synchronized (FirebaseAuth.getInstance()) {
            sent = credential == null ? null : sentCodes.get(credential.verificationId);
        }
        if (sent == null) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID", "The verification ID is invalid.");
        }
        if (!sent[1].equals(credential.smsCode)) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE", "The SMS verification code is invalid.");
        }
        return sent[0];
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);
    }

    /** Handed over with onCodeSent; the app keeps no use for it. */
    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }
}
