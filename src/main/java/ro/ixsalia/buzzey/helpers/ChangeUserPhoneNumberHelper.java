/*
 * Drives a change of the user's phone number. It first gets a verification ID, either one already
 * stored on the user or a new one requested through Firebase. It then either gets a credential
 * back directly or asks for the code in a PIN prompt. Next it sends the ID and code to Firebase,
 * shows the result dialog, and finally updates the profile API. As in the email flow, each step
 * and callback rereads the shared weak activity reference and silently stops if the activity is
 * gone, and the User object carries the pending number and the verification state between steps.
 * Every path that abandons the change clears the pending number.
 */
package ro.ixsalia.buzzey.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.google.firebase.auth.PhoneAuthCredential;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.PINAlert;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientProfileAPIHelper;
import ro.ixsalia.buzzey.model.user.User;

public abstract class ChangeUserPhoneNumberHelper {

    /**
     * Latest result dialog, kept so a newer result replaces it rather than stacking on top.
     */
    private static AppCompatDialog changePhoneNumberResultDialog = null;

    /**
     * Empty until attachActivity runs, so earlier calls do nothing.
     */
    private static WeakReference<AppCompatActivity> attachedActivityReference = new WeakReference<>(null);

    public static void attachActivity(@NonNull AppCompatActivity activity) {
        attachedActivityReference = new WeakReference<>(activity);
    }

    /**
     * Resumes a number the user still holds as pending. Otherwise it reports completion at once,
     * provided an activity is attached.
     */
    public static void checkPendingPhoneNumberChange(@NonNull User user, @NonNull OneParameterRunnable completionHandler) {
        String pendingPhoneNumber = user.getNewPhoneNumber();
        if (pendingPhoneNumber != null) {
            changePhoneNumber(user, pendingPhoneNumber, completionHandler);
        }
        else {
            AppCompatActivity activity = attachedActivityReference.get();
            if (activity == null) return;

            completionHandler.run(activity);
        }
    }

    public static void changePhoneNumber(@NonNull User user, @NonNull String phoneNumber, @NonNull OneParameterRunnable completionHandler) {
        AppCompatActivity activity = attachedActivityReference.get();
        if (activity == null) return;

        // Stores the requested number as pending before any verification starts.
        user.userRequestedPhoneNumberChange(phoneNumber);

        String lastVerifiedPhoneNumber = user.getVerificationPhoneNumber();
        String lastVerificationID = user.getPhoneNumberVerificationID();
        // When a verification number and ID are both stored, no new code is requested. The PIN
        // prompt opens straight away for that stored number and ID, with no credential.
        if (lastVerifiedPhoneNumber != null && lastVerificationID != null) {
            verifyPhoneNumber(user, lastVerifiedPhoneNumber, lastVerificationID, null, completionHandler);
        }
        else {
            AppCompatDialog waitingDialog = DialogHelper.showWaitingDialog(activity, R.string.change_user_phone_verifying);

            // On an error, the pending number is cleared, the error is shown and the handler runs;
            // the return keeps the verification steps from running with a failed result.
            FirebaseHelper.requestVerification(phoneNumber, activity, (credential, verificationID, errorMessage) -> {
                AppCompatActivity currentActivity = attachedActivityReference.get();
                if (currentActivity == null) return;

                if (waitingDialog != null) waitingDialog.dismiss();

                if (errorMessage != null) {
                    user.userPhoneNumberChangeCompleted(null);
                    DialogHelper.showErrorMessageDialog(currentActivity, builder -> builder
                            .setTitle(R.string.phone_verification_error_title).setMessage(errorMessage));
                    completionHandler.run(currentActivity);
                    return;
                }

                // Saves the number and verification ID on the user so a later call can take the
                // stored-ID branch above.
                user.userRequestedPhoneNumberVerification(phoneNumber, verificationID);
                verifyPhoneNumber(user, phoneNumber, verificationID, credential, completionHandler);
            });
        }
    }

    /**
     * When Firebase returns a credential, any open PIN prompt is hidden and the verification state
     * is cleared. The flow then goes straight to updatePhoneNumber and skips the Firebase change
     * request. Without a credential, the user must type the code.
     */
    private static void verifyPhoneNumber(@NonNull User user, @NonNull String phoneNumber, @NonNull String verificationID, @Nullable PhoneAuthCredential credential, @NonNull OneParameterRunnable completionHandler) {
        AppCompatActivity activity = attachedActivityReference.get();
        if (activity == null) return;

        if (credential != null) {
            PINAlert.hide();
            user.userPhoneNumberVerificationCompleted();
            updatePhoneNumber(user, phoneNumber, completionHandler);
            return;
        }

        // The PIN prompt has three exits. An entered code clears the verification state and is
        // sent on to requestingPhoneNumberChange. Cancelling clears both the verification state
        // and the pending number, then runs the handler. The send-again button clears the
        // verification state and passes the number back to User.changePhoneNumber.
        PINAlert.show(activity,
                R.string.change_user_phone_verification_code_title,
                R.string.change_user_phone_verification_code_message,
                6,
                PINCode -> {
                    user.userPhoneNumberVerificationCompleted();
                    requestingPhoneNumberChange(user, phoneNumber, verificationID, PINCode, completionHandler);
                },
                () -> {
                    AppCompatActivity currentActivity = attachedActivityReference.get();
                    if (currentActivity == null) return;

                    user.userPhoneNumberVerificationCompleted();
                    user.userPhoneNumberChangeCompleted(null);
                    completionHandler.run(currentActivity);
                },
                new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.change_user_phone_verification_code_send_again)
                        .setButtonAction(() -> {
                            user.userPhoneNumberVerificationCompleted();
                            user.changePhoneNumber(phoneNumber, completionHandler);
                        })
                        .build());
    }

    /**
     * Sends the verification ID and the typed code to Firebase, then shows a result dialog whose
     * buttons decide the next step.
     */
    private static void requestingPhoneNumberChange(@NonNull User user, @NonNull String phoneNumber, @NonNull String verificationID, @NonNull String verificationCode, @NonNull OneParameterRunnable completionHandler) {
        AppCompatActivity activity = attachedActivityReference.get();
        if (activity == null) return;

        AppCompatDialog waitingDialog = DialogHelper.showWaitingDialog(activity, R.string.change_user_phone_requesting);

        FirebaseHelper.changePhoneNumber(verificationID, verificationCode, activity, (errorMessage, failed, completed, retry, closeAccount) -> {
            AppCompatActivity currentActivity = attachedActivityReference.get();
            if (currentActivity == null) return;

            if (waitingDialog != null) waitingDialog.dismiss();

            DialogHelper.DialogType dialogType;
            int dialogTitle, dialogOKTitle;
            // Chooses the dialog style and main button label in the same way as the email flow;
            // closeAccount always turns the main button into sign-out.
            if (failed) {
                dialogType = DialogHelper.DialogType.ERROR;
                dialogTitle = R.string.change_user_phone_requesting_error;
                if (!closeAccount) dialogOKTitle = R.string.close;
                else dialogOKTitle = R.string.side_menu_sign_out;
            }
            else {
                dialogType = DialogHelper.DialogType.INFO;
                dialogTitle = R.string.change_user_phone_requesting_title;
                if (!closeAccount) dialogOKTitle = R.string.ok;
                else dialogOKTitle = R.string.side_menu_sign_out;
            }

            dismissChangePhoneNumberResultDialog();

            List<DialogHelper.DialogButtonOption> buttonOptions = new ArrayList<>();
            // When Firebase reports the change completed and does not force a sign-out, an extra
            // sign-out button is added ahead of the main one; it clears the pending number before
            // signing out.
            if (completed && !closeAccount)
                buttonOptions.add(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.side_menu_sign_out).setButtonAction(() -> {
                            AppCompatActivity attachedActivity = attachedActivityReference.get();
                            if (attachedActivity == null) return;

                            user.userPhoneNumberChangeCompleted(null);
                            NavigationHelper.signOut(attachedActivity);
                        }).build());

            // Main button. If closeAccount is set, it signs out, clearing the pending number only
            // on failure. On a plain failure it clears the pending number and runs the handler. On
            // success it continues to the profile update. For example, failed=false,
            // completed=true, closeAccount=false gives two buttons: sign out, then OK, which goes
            // on to the update.
            buttonOptions.add(new DialogHelper.DialogButtonOptionBuilder()
                    .setTitle(dialogOKTitle).setButtonAction(() -> {
                        AppCompatActivity attachedActivity = attachedActivityReference.get();
                        if (attachedActivity == null) return;

                        if (closeAccount) {
                            if (failed) user.userPhoneNumberChangeCompleted(null);
                            NavigationHelper.signOut(attachedActivity);
                        }
                        else if (failed) {
                            user.userPhoneNumberChangeCompleted(null);
                            completionHandler.run(attachedActivity);
                        }
                        else updatePhoneNumber(user, phoneNumber, completionHandler);
                    }).build());

            // Buttons are passed in list order, so the optional sign-out button comes before the
            // main one.
            changePhoneNumberResultDialog = DialogHelper.showMessageDialog(currentActivity, builder -> builder
                    .setTitle(dialogTitle).setMessage(errorMessage).setDialogType(dialogType)
                    .setDialogButtonOptions(buttonOptions.toArray(new DialogHelper.DialogButtonOption[0])));
        });
    }

    /**
     * Final step: pushes the new number to the profile API and shows the returned error as the
     * message. The handler runs on both outcomes, and only an error clears the pending number.
     */
    private static void updatePhoneNumber(@NonNull User user, @NonNull String newPhoneNumber, @NonNull OneParameterRunnable completionHandler) {
        AppCompatActivity activity = attachedActivityReference.get();
        if (activity == null) return;

        AppCompatDialog waitingDialog = DialogHelper.showWaitingDialog(activity, R.string.change_user_phone_updating);

        ClientProfileAPIHelper.updatePhoneNumber(activity, newPhoneNumber, error -> {
            AppCompatActivity attachedActivity = attachedActivityReference.get();
            if (attachedActivity == null) return;

            if (waitingDialog != null) waitingDialog.dismiss();

            if (error != null) {
                user.userPhoneNumberChangeCompleted(null);
                DialogHelper.showErrorMessageDialog(attachedActivity, builder -> builder
                        .setTitle(R.string.change_user_phone_updating_error)
                        .setMessage(error));
            }

            completionHandler.run(attachedActivity);
        });
    }

    /**
     * Resets the field even if the dialog had already closed.
     */
    private static void dismissChangePhoneNumberResultDialog() {
        if (changePhoneNumberResultDialog != null && changePhoneNumberResultDialog.isShowing()) changePhoneNumberResultDialog.dismiss();
        changePhoneNumberResultDialog = null;
    }

}
