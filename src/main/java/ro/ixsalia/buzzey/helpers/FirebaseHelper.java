/*
 * Wraps Firebase Authentication calls for phone verification, phone sign-in, anonymous sign-in,
 * ID-token refresh, user reload, email and phone changes, account deletion and sign-out. Each
 * asynchronous method registers a completion listener bound to the given Activity and hands the
 * outcome to a caller-supplied runnable as a localized message plus boolean flags. On failure it
 * logs the exception, picks a message, and reports that message through CrashlyticsHelper before
 * calling the handler. The private handleCommonExceptions supplies the shared messages for
 * invalid-user and network errors, and several callers test their own exception types after it. No
 * state is kept here; the signed-in user lives in the FirebaseAuth singleton.
 */
package ro.ixsalia.buzzey.helpers;

import android.app.Activity;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApiNotAvailableException;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.runnables.FiveParametersRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.FourParametersRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.ThreeParametersRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.components.operations.When;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.LanguageSetting;

/**
 * Declared abstract and holds only static members, so callers use it without creating an instance.
 */
public abstract class FirebaseHelper {

    /**
     * Returns a message and an invalid-user flag for exceptions that several operations share, or
     * null so the caller can go on to test its own exception types. The flag is true only for
     * FirebaseAuthInvalidUserException with one of the three listed codes; a network error gives a
     * message with the flag false. An invalid-user exception with any other code leaves the
     * message null, so the whole result is null and the flag is dropped. disabledAccountMessageId
     * lets each caller pick its own wording for a disabled account.
     */
    private static Pair<String, Boolean> handleCommonExceptions(final Activity activity, final Exception exception, final int disabledAccountMessageId) {
        String message = null;
        boolean isInvalidUser = false;
        if (exception instanceof FirebaseAuthInvalidUserException) {
            final FirebaseAuthInvalidUserException firebaseAuthInvalidUserException = (FirebaseAuthInvalidUserException) exception;
            // The three codes below are the string codes Firebase reports for this exception type;
            // each maps to its own resource.
            final String codeError = firebaseAuthInvalidUserException.getErrorCode();
            switch (codeError) {
                case "ERROR_USER_DISABLED":
                    message = activity.getString(disabledAccountMessageId);
                    break;

                case "ERROR_USER_TOKEN_EXPIRED":
                    message = activity.getString(R.string.firebase_error_account_authentication_details_changed);
                    break;

                case "ERROR_USER_NOT_FOUND":
                    message = activity.getString(R.string.firebase_error_no_account);
                    break;
                    
                default:
                    break;
            }

            // Every invalid user error is flagged, not only disabled accounts
            isInvalidUser = true;
        } else if (exception instanceof FirebaseNetworkException) {
            message = activity.getString(R.string.firebase_error_network_error);
        }
        // The flag is returned only together with a message, so a null result always means that no
        // common case applied.
        if (message != null) {
            return new Pair<>(message, isInvalidUser);
        } else {
            return null;
        }
    }
    
    // New phone number verification
    public static void requestVerification(@NonNull final String phoneNumber, @NonNull final Activity activity, @NonNull final ThreeParametersRunnable<PhoneAuthCredential, String, String> handler) {
        // Sets the SDK language from the app's language setting before the request, so the SMS
        // text follows the user's chosen language.
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.setLanguageCode(LanguageSetting.getSettingValue(activity));
        // The builder binds the callbacks to the activity, and the 60-second timeout bounds how
        // long automatic SMS retrieval is attempted.
        final PhoneAuthOptions phoneAuthOptions = PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(phoneNumber)       // Phone number to verify
                .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                .setActivity(activity)             // Activity (for callback binding)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                                  @Override
                                  public void onCodeSent(@NonNull final String verificationId, @NonNull final PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                                      // The handler receives exactly one non-null argument per
                                      // callback: the verification id here, to be combined later
                                      // with the typed code.
                                      handler.run(null, verificationId, null);
                                  }

                                  @Override
                                  public void onVerificationCompleted(@NonNull final PhoneAuthCredential credential) {
                                      // Called when Firebase verifies the number without manual
                                      // code entry; the ready credential can go straight to
                                      // signIn.
                                      handler.run(credential, null, null);
                                  }

                                  @Override
                                  public void onVerificationFailed(@NonNull final FirebaseException exception) {
                                      // Failure path: the third handler argument carries the
                                      // user-facing message, while crashlyticsMessage may hold a
                                      // separate, more technical text.
                                      DebugLog.error("--Error requesting phone verification! " + exception);

                                      // Generate error message
                                      String message = activity.getString(R.string.phone_verification_error_could_not_send_verification_code);
                                      // crashlyticsMessage starts equal to the generic message, so
                                      // the report has text even when no branch below matches.
                                      String crashlyticsMessage = message;
                                      // FirebaseAuthInvalidCredentialsException is a subclass of
                                      // FirebaseAuthException, so it must be tested before the
                                      // general FirebaseAuthException branch or that branch would
                                      // catch it. The When chain is keyed on substrings of the
                                      // exception message, and its result is cast to Integer and
                                      // used as a string resource id.
                                      if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                                          // Invalid phone number
                                          message = activity.getString((Integer) new When(exception.getMessage())
                                                  .contains("TOO_SHORT", R.string.phone_verification_error_phone_number_too_short)
                                                  .contains("TOO_LONG", R.string.phone_verification_error_phone_number_too_long)
                                                  .contains("INVALID_LENGTH", R.string.phone_verification_error_phone_number_invalid_length)
                                                  .otherwise(R.string.phone_verification_error_phone_number_invalid)
                                                  .apply());
                                          crashlyticsMessage = message;
                                      } else if (exception instanceof FirebaseTooManyRequestsException) {
                                          // Quota exceeded
                                          message = activity.getString(R.string.phone_verification_error_quota_exceeded);
                                          crashlyticsMessage = message;
                                      } else if (exception instanceof FirebaseAuthException) {
                                          // For these two cases the user still sees the generic
                                          // message; only the Crashlytics text and the debug log
                                          // become specific.
                                          crashlyticsMessage = "App might not have been authorized to use Firebase Authentication!";
                                          DebugLog.error(crashlyticsMessage);
                                      } else if (exception instanceof FirebaseApiNotAvailableException) {
                                          crashlyticsMessage = "API might have been called on a device the does not have Google Play Services!";
                                          DebugLog.error(crashlyticsMessage);
                                      } else if (exception instanceof FirebaseNetworkException) {
                                          message = activity.getString(R.string.firebase_error_network_error);
                                          crashlyticsMessage = message;
                                      }

                                      // Report error to Crashlytics
                                      CrashlyticsHelper.logCustomError("Firebase Phone Number Verification Error", String.format("%1$s (%2$s)", crashlyticsMessage, phoneNumber));

                                      // Notify handler
                                      handler.run(null, null, message);
                                  }
                              }
                )
                .build();

        // Execute request
        PhoneAuthProvider.verifyPhoneNumber(phoneAuthOptions);
    }

    // Signing in (phone number)
    public static void signIn(@NonNull final PhoneAuthCredential credential, @NonNull final Activity activity, @NonNull final FourParametersRunnable<FirebaseUser, String, Boolean, Boolean> handler) {
        // The handler receives the user, an error message, an account-invalid flag and a
        // code-expired flag; on success only the user is non-null.
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(activity, task -> {

                    // Set default error message
                    String message = activity.getString(R.string.authentication_validation_code_verification_error_could_not_verify);

                    // Skip further checks if call is successful
                    if (task.isSuccessful()) {
                        final AuthResult result = task.getResult();
                        // A successful task with a null result is treated as a failure and gets
                        // the default message with both flags false.
                        if (result == null) {
                            CrashlyticsHelper.logCustomError("Firebase Phone Number Sign In Error", message);
                            handler.run(null, message, false, false);
                        } else {
                            final FirebaseUser user = result.getUser();
                            handler.run(user, null, false, false);
                        }
                        return;
                    }

                    // Try to gather error details
                    final Exception exception = task.getException();
                    DebugLog.error("--Error signing in! " + exception);

                    // Handle common exceptions
                    boolean isAccountDisabled = false, isVerificationCodeExpired = false;
                    // Common exceptions take priority; if one applies, the invalid-credentials
                    // branch is skipped even though its type would also match.
                    final Pair<String, Boolean> commonExceptionMessageAndFlag = handleCommonExceptions(activity, exception, R.string.authentication_validation_code_verification_error_account_disabled);
                    if (commonExceptionMessageAndFlag != null) {
                        // Message found
                        message = commonExceptionMessageAndFlag.first;
                        // The flag is true for any recognized invalid-user code (disabled, token
                        // expired or not found), not only for a disabled account.
                        isAccountDisabled = commonExceptionMessageAndFlag.second;
                    } else if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                        // Invalid verification code
                        final FirebaseAuthInvalidCredentialsException firebaseAuthInvalidCredentialsException = (FirebaseAuthInvalidCredentialsException) exception;
                        // Only ERROR_SESSION_EXPIRED changes the outcome; any other
                        // invalid-credentials code keeps the default could-not-verify message with
                        // both flags false.
                        final String codeError = firebaseAuthInvalidCredentialsException.getErrorCode();
                        DebugLog.error("Invalid verification code! " + codeError);

                        // Override message for invalid verification (i.e., expired code)
                        if (codeError.equals("ERROR_SESSION_EXPIRED")) {
                            message = activity.getString(R.string.authentication_validation_code_verification_error_code_expired);
                            isVerificationCodeExpired = true;
                        }
                    }

                    // Report error to Crashlytics
                    CrashlyticsHelper.logCustomError("Firebase Phone Number Sign In Error", message);

                    // Notify handler
                    handler.run(null, message, isAccountDisabled, isVerificationCodeExpired);
                });
    }

    // Changing phone number
    public static void changePhoneNumber(@NonNull final String verificationId, @NonNull final String validationCode, @NonNull final Activity activity, @NonNull final FiveParametersRunnable<String, Boolean, Boolean, Boolean, Boolean> handler) {
        // Without a signed-in user there is nothing to update, so the handler is called at once
        // with reportError, disableEverything and processReAuthentication all true.
        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            final String message = activity.getString(R.string.firebase_error_no_account);
            CrashlyticsHelper.logCustomError("Firebase Change Phone Number Error", message);
            handler.run(message, true, false, true, true);
            return;
        }

        // Attempt phone change
        final PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, validationCode);
        // The verification id from requestVerification and the code the user typed are combined
        // into the credential used for the update.
        currentUser.updatePhoneNumber(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull final Task<Void> task) {
                        // Set default confirmation message
                        String message = activity.getString(R.string.change_user_phone_confirmation_message);

                        // Settings flags to default values
                        boolean reportError = !task.isSuccessful();
                        
                        // Flags passed to the handler, in order after the message: reportError,
                        // isPhoneNumberInUse, disableEverything, processReAuthentication.
                        boolean isPhoneNumberInUse = false;
                        boolean disableEverything = false;
                        boolean processReAuthentication = false;

                        // The Crashlytics call after this block runs only when the change failed.
                        if (reportError) {
                            // Try to gather error details
                            final Exception exception = task.getException();
                            message = activity.getString(R.string.change_user_phone_error);
                            DebugLog.error("--Error requesting phone number change! " + exception);

                            // Handle common exceptions
                            final Pair<String, Boolean> commonExceptionMessageAndFlag = handleCommonExceptions(activity, exception, R.string.change_user_phone_error_account_disabled);
                            if (commonExceptionMessageAndFlag != null) {
                                // Message found
                                message = commonExceptionMessageAndFlag.first;

                                // Updating flags
                                processReAuthentication = commonExceptionMessageAndFlag.second;
                                // An invalid-user result both blocks further actions and asks for
                                // re-authentication, since the account state no longer matches the
                                // session.
                                disableEverything = processReAuthentication;
                            } else if (exception instanceof FirebaseAuthUserCollisionException) {
                                // Update flags
                                isPhoneNumberInUse = true;

                                // Phone number already in use
                                message = activity.getString(R.string.change_user_phone_error_phone_already_in_use);
                            } else if (exception instanceof FirebaseAuthRecentLoginRequiredException) {
                                // Update flags
                                reportError = false;
                                // Clearing reportError tells the caller this is an expected
                                // re-login prompt rather than an error; the Crashlytics check
                                // below still reports it because it tests the task, not
                                // reportError.
                                processReAuthentication = true;

                                // Requires recent login
                                message = activity.getString(R.string.change_user_phone_error_sign_in_again);
                            }
                        }

                        // Report error to Crashlytics
                        if (!task.isSuccessful()) {
                            CrashlyticsHelper.logCustomError("Firebase Change Phone Number Error", message);
                        }

                        // Notify handler
                        handler.run(message, reportError, isPhoneNumberInUse, disableEverything, processReAuthentication);
                    }
                });
    }

    // Signing in anonymously
    public static void signInAnonymously(@NonNull final Activity activity, @NonNull final TwoParametersRunnable<FirebaseUser, String> handler) {
        // The handler receives either the new anonymous user or an error message, never both.
        FirebaseAuth.getInstance().signInAnonymously()
                .addOnCompleteListener(activity, task -> {

                    // Set default error message
                    String message = activity.getString(R.string.authentication_validation_sign_in_error_account_error);

                    // Skip further checks if call was successful
                    if (task.isSuccessful()) {
                        final AuthResult result = task.getResult();
                        // A successful task without a result is reported and passed on as the
                        // default account-error message.
                        if (result == null) {
                            CrashlyticsHelper.logCustomError("Firebase Anonymous Sign In Error", message);
                            handler.run(null, message);
                        } else {
                            final FirebaseUser user = result.getUser();
                            handler.run(user, null);
                        }
                        return;
                    }

                    // Try to gather error details
                    final Exception exception = task.getException();
                    DebugLog.error("--Error signing in! " + exception);

                    // Network failures are the only exception type given a specific message here;
                    // every other failure keeps the default.
                    if (exception instanceof FirebaseNetworkException) {
                        message = activity.getString(R.string.firebase_error_network_error);
                    }

                    // Report error to Crashlytics
                    CrashlyticsHelper.logCustomError("Firebase Anonymous Sign In Error", message);

                    // Notify handler
                    handler.run(null, message);
                });
    }

    // Request new id token for current user
    public static void getNewIdTokenForCurrentUser(@NonNull final Activity activity, @NonNull final ThreeParametersRunnable<String, String, Boolean> handler) {
        // The handler receives the token, an error message and an account-invalid flag; with no
        // signed-in user that flag is true.
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        final FirebaseUser currentUser = auth.getCurrentUser();
        if (currentUser == null) {
            final String message = activity.getString(R.string.firebase_error_no_account);
            CrashlyticsHelper.logCustomError("Firebase User Account Id Token Error", message);
            handler.run(null, message, true);
            return;
        }

        // Request new token
        currentUser.getIdToken(true).addOnCompleteListener(activity,
                task -> {
                    // Set default confirmation message
                    String message = activity.getString(R.string.authentication_validation_sign_in_error_account_error);

                    // Skip further processing if everything worked fine
                    if (task.isSuccessful()) {
                        final GetTokenResult result = task.getResult();
                        if (result == null) {
                            CrashlyticsHelper.logCustomError("Firebase User Account Id Token Error", message);
                            handler.run(null, message, false);
                        } else {
                            final String newIdToken = result.getToken();
                            handler.run(newIdToken, null, false);
                        }
                        return;
                    }
                    
                    // Try to gather error details
                    final Exception exception = task.getException();
                    DebugLog.error("--Error obtaining token! " + exception);

                    // Handle common exceptions
                    boolean isAccountDisabled = false;
                    final Pair<String, Boolean> commonExceptionMessageAndFlag = handleCommonExceptions(activity, exception, R.string.authentication_validation_code_verification_error_account_disabled);
                    if (commonExceptionMessageAndFlag != null) {
                        // Message found
                        message = commonExceptionMessageAndFlag.first;
                        // Only handleCommonExceptions is consulted here, so any other failure
                        // keeps the default message with the flag false.
                        isAccountDisabled = commonExceptionMessageAndFlag.second;
                    }

                    // Report error to Crashlytics
                    CrashlyticsHelper.logCustomError("Firebase User Account Id Token Error", message);

                    // Notify handler
                    handler.run(null, message, isAccountDisabled);
                });
    }

    // Signing out
    public static void signOut() {
        // Any exception from sign-out is caught and reported; a null exception message is sent as
        // "-" so the report always carries text.
        try {
            FirebaseAuth.getInstance().signOut();
        } catch (Exception exception) {
            final String errorMessage = exception.getMessage();
            CrashlyticsHelper.logCustomError("Firebase User Sign Out Error", errorMessage == null ? "-" : errorMessage);
            DebugLog.error("--Error signing out: " + exception);
        }
    }

    // Verify if current user's email address is confirmed
    public static boolean isCurrentUserEmailAddressConfirmed() {
        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Reads the cached user, so the result can be out of date until reloadCurrentUser has
        // refreshed it; with no signed-in user it is false.
        return currentUser != null && currentUser.isEmailVerified();
    }
    
    // Reload current user
    public static void reloadCurrentUser(@NonNull final Activity activity, @NonNull final TwoParametersRunnable<String, Boolean> handler) {
        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            final String message = activity.getString(R.string.firebase_error_no_account);
            CrashlyticsHelper.logCustomError("Firebase Reload User Account Error", message);
            // The handler takes a message and an account-invalid flag; the missing-user case
            // reports true.
            handler.run(message, true);
            return;
        }
        
        // Request account reload
        currentUser.reload()
                .addOnCompleteListener(activity, task -> {
                    
                    // Skip further checks if call was successful
                    if (task.isSuccessful()) {
                        // Success carries a null message and a false flag, so the caller can tell
                        // success apart by the null message.
                        handler.run(null, false);
                        return;
                    }
                    
                    // Try to gather error details
                    final Exception exception = task.getException();

                    // Set default error message
                    String message = activity.getString(R.string.profile_details_loading_account_details_error);
                    DebugLog.error("--Error reloading user! " + exception);

                    // Handle common exceptions
                    boolean isAccountDisabled = false;
                    final Pair<String, Boolean> commonExceptionMessageAndFlag = handleCommonExceptions(activity, exception, R.string.profile_details_loading_account_details_error_account_disabled);
                    if (commonExceptionMessageAndFlag != null) {
                        // Message found
                        message = commonExceptionMessageAndFlag.first;
                        isAccountDisabled = commonExceptionMessageAndFlag.second;
                    }

                    // Report error to Crashlytics
                    CrashlyticsHelper.logCustomError("Firebase Reload User Account Error", message);

                    // Notify handler
                    handler.run(message, isAccountDisabled);
                });
    }
    
    // Changing email address
    public static void changeEmailAddress(@NonNull final String newEmailAddress, @NonNull final Activity activity, @NonNull final FourParametersRunnable<String, Boolean, Boolean, Boolean> handler) {
        // The handler receives a message followed by reportError, disableEverything and
        // processReAuthentication; with no signed-in user all three are true.
        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            final String message = activity.getString(R.string.firebase_error_no_account);
            CrashlyticsHelper.logCustomError("Firebase Change Email Address Error", message);
            handler.run(message, true, true, true);
            return;
        }

        // Set the selected language
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        // Sets the SDK language before the request so the verification email follows the user's
        // chosen language.
        auth.setLanguageCode(LanguageSetting.getSettingValue(activity));
        
        // Attempt email address change
        currentUser.verifyBeforeUpdateEmail(newEmailAddress)
                .addOnCompleteListener(activity,
                        task -> {
                            // Set default confirmation message
                            final String message = String.format(activity.getString(R.string.change_user_email_confirmation_message), activity.getString(R.string.app_name));

                            // Settings flags to default values
                            boolean reportError = !task.isSuccessful();

                            boolean disableEverything = false;
                            boolean processReAuthentication = false;

                            if (reportError) {
                                // Try to gather error details
                                final Exception exception = task.getException();

                                // Set default error message
                                String errorMessage = activity.getString(R.string.change_user_email_error);
                                DebugLog.error("--Error requesting email address change! " + exception);

                                // Handle common exceptions
                                final Pair<String, Boolean> commonExceptionMessageAndFlag = handleCommonExceptions(activity, exception, R.string.change_user_email_error_account_disabled);
                                // Common exceptions win; otherwise an invalid address, an address
                                // already in use and a required recent login each get their own
                                // message.
                                if (commonExceptionMessageAndFlag != null) {
                                    // Message found
                                    errorMessage = commonExceptionMessageAndFlag.first;

                                    // Updating flags
                                    processReAuthentication = commonExceptionMessageAndFlag.second;
                                    disableEverything = processReAuthentication;
                                } else if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                                    errorMessage = activity.getString(R.string.change_user_email_error_invalid_email_address);
                                } else if (exception instanceof FirebaseAuthUserCollisionException) {
                                    errorMessage = activity.getString(R.string.change_user_email_error_email_address_already_in_use);
                                } else if (exception instanceof FirebaseAuthRecentLoginRequiredException) {
                                    errorMessage = activity.getString(R.string.change_user_email_error_sign_in_again);
                                    // Clearing reportError marks the re-login case as expected for
                                    // the caller, but the Crashlytics call below still runs for
                                    // every failure in this branch.
                                    reportError = false;
                                    processReAuthentication = true;
                                }

                                // Report error to Crashlytics
                                CrashlyticsHelper.logCustomError("Firebase Change Email Address Error", errorMessage);

                                // Notify handler
                                handler.run(errorMessage, reportError, disableEverything, processReAuthentication);
                            } else {
                                // Notify handler
                                handler.run(message, false, false, false);
                            }
                        });
        
    }

    // Deleting account
    public static void deleteCurrentUser(@NonNull final Activity activity, @NonNull final FourParametersRunnable<String, Boolean, Boolean, Boolean> handler) {
        // Same handler shape as changeEmailAddress: message, reportError, disableEverything,
        // processReAuthentication.
        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            final String message = activity.getString(R.string.firebase_error_no_account);
            CrashlyticsHelper.logCustomError("Firebase Delete Account Error", message);
            handler.run(message, true, true, true);
            return;
        }

        // Request account deletion
        currentUser.delete()
                .addOnCompleteListener(activity,
                        task -> {

                            // Set default confirmation message
                            final String message = activity.getString(R.string.delete_user_account_confirmation_message);

                            // Skip further checks if everything worked fine
                            if (task.isSuccessful()) {
                                // A success has every flag false; the caller tells it apart from
                                // the re-login case, which also clears reportError, by
                                // processReAuthentication staying false.
                                handler.run(message, false, false, false);
                                return;
                            }

                            // Try to gather error details
                            final Exception exception = task.getException();

                            // Set default error message
                            String errorMessage = activity.getString(R.string.delete_user_account_error);
                            DebugLog.error("--Error deleting current user! " + exception);
                            
                            // Settings flags to default values
                            boolean reportError = true;

                            boolean disableEverything = false;
                            boolean processReAuthentication = false;

                            // Handle common exceptions
                            final Pair<String, Boolean> commonExceptionMessageAndFlag = handleCommonExceptions(activity, exception, R.string.delete_user_account_error_account_disabled);
                            if (commonExceptionMessageAndFlag != null) {
                                // Message found
                                errorMessage = commonExceptionMessageAndFlag.first;

                                // Updating flags
                                disableEverything = commonExceptionMessageAndFlag.second;
                                // A recognized invalid-user error sets both disableEverything and
                                // processReAuthentication, mirroring the email and phone change
                                // paths.
                                processReAuthentication = disableEverything;
                            } else if (exception instanceof FirebaseAuthRecentLoginRequiredException) {
                                errorMessage = activity.getString(R.string.delete_user_account_error_sign_in_again);
                                // A required recent login is not treated as an error for the
                                // caller, but it is still reported to Crashlytics below.
                                reportError = false;
                                processReAuthentication = true;
                            }

                            // Report error to Crashlytics
                            CrashlyticsHelper.logCustomError("Firebase Delete Account Error", errorMessage);
                            
                            // Notify handler
                            handler.run(errorMessage, reportError, disableEverything, processReAuthentication);
                        });
    }

}
