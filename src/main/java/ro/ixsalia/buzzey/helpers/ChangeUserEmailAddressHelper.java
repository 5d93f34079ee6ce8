/*
 * Drives a change of the user's email address in two remote steps: a Firebase change request, then
 * an update through the profile API, with a waiting dialog around each step and a result dialog
 * between them. Every step and callback rereads one shared weak reference to the attached activity
 * and stops silently if it is gone, so attachActivity must run before any change starts.
 * checkPendingEmailChange resumes an address the User still holds as pending, and each failure
 * path clears that pending state before handing control back.
 */
package ro.ixsalia.buzzey.helpers;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import java.lang.ref.WeakReference;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientProfileAPIHelper;
import ro.ixsalia.buzzey.model.user.User;

public abstract class ChangeUserEmailAddressHelper {

    /**
     * Keeps the latest result dialog so a new result replaces it instead of stacking a second
     * dialog over it.
     */
    private static AppCompatDialog changeEmailResultDialog = null;

    /**
     * Starts empty, so any call made before attachActivity returns without doing anything. The
     * reference is weak, so the helper does not keep a destroyed activity reachable.
     */
    private static WeakReference<AppCompatActivity> attachedActivityReference = new WeakReference<>(null);

    public static void attachActivity(@NonNull AppCompatActivity activity) {
        attachedActivityReference = new WeakReference<>(activity);
    }

    /**
     * With no pending address the completion handler runs at once; with no attached activity
     * nothing runs, not even the handler.
     */
    public static void checkPendingEmailChange(@NonNull User user, @NonNull OneParameterRunnable completionHandler) {
        String pendingEmailAddress = user.getNewEmailAddress();
        if (pendingEmailAddress != null) {
            changeEmailAddress(user, pendingEmailAddress, completionHandler);
        }
        else {
            AppCompatActivity activity = attachedActivityReference.get();
            if (activity == null) return;

            completionHandler.run(activity);
        }
    }

    public static void changeEmailAddress(@NonNull User user, @NonNull String emailAddress, @NonNull OneParameterRunnable completionHandler) {
        AppCompatActivity activity = attachedActivityReference.get();
        if (activity == null) return;

        // Records the requested address on the user before the network call; the failure paths
        // below undo it with userEmailAddressChangeCompleted(null).
        user.userRequestedEmailAddressChange(emailAddress);

        AppCompatDialog waitingDialog = DialogHelper.showWaitingDialog(activity, R.string.change_user_email_requesting);

        // The callback fetches the activity again because the one captured above may have been
        // destroyed while the request was running.
        FirebaseHelper.changeEmailAddress(emailAddress, activity, (errorMessage, failed, completed, closeAccount) -> {
            AppCompatActivity currentActivity = attachedActivityReference.get();
            if (currentActivity == null) return;

            if (waitingDialog != null) waitingDialog.dismiss();

            DialogHelper.DialogType dialogType;
            int dialogTitle, dialogButtonTitle;
            // Picks the dialog style and button label. For example, failed with closeAccount gives
            // an ERROR dialog with the error title and a sign-out button, while success without
            // closeAccount gives an INFO dialog with an OK button.
            if (failed) {
                dialogType = DialogHelper.DialogType.ERROR;
                dialogTitle = R.string.change_user_email_requesting_error_title;
                if (!closeAccount) dialogButtonTitle = R.string.close;
                else dialogButtonTitle = R.string.side_menu_sign_out;
            }
            else {
                dialogType = DialogHelper.DialogType.INFO;
                dialogTitle = R.string.change_user_email_requesting_action_title;
                if (!closeAccount) dialogButtonTitle = R.string.ok;
                else dialogButtonTitle = R.string.side_menu_sign_out;
            }

            // Closes any result dialog still open from an earlier request before showing the new
            // one.
            dismissChangeEmailResultDialog();

            changeEmailResultDialog = DialogHelper.showMessageDialog(currentActivity, builder -> builder
                    .setTitle(dialogTitle).setMessage(errorMessage).setDialogType(dialogType)
                    .setDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                            .setTitle(dialogButtonTitle).setButtonAction(() -> {
                                AppCompatActivity attachedActivity = attachedActivityReference.get();
                                if (attachedActivity == null) return;

                                // closeAccount takes priority and signs out whether or not the
                                // request failed. Otherwise a failure clears the pending address
                                // and ends the flow, and a success moves on to the profile update.
                                if (closeAccount) {
                                    NavigationHelper.signOut(attachedActivity);
                                }
                                else if (failed) {
                                    user.userEmailAddressChangeCompleted(null);
                                    completionHandler.run(attachedActivity);
                                }
                                else updateEmailAddress(user, emailAddress, completionHandler);
                            }).build()));
        });
    }

    /**
     * Second step, reached only after Firebase accepted the change. The completion handler runs on
     * both success and error. Only an error clears the pending address here.
     */
    private static void updateEmailAddress(@NonNull User user, @NonNull String newEmailAddress, @NonNull OneParameterRunnable completionHandler) {
        AppCompatActivity activity = attachedActivityReference.get();
        if (activity == null) return;

        AppCompatDialog waitingDialog = DialogHelper.showWaitingDialog(activity, R.string.change_user_email_updating);

        ClientProfileAPIHelper.updateEmailAddress(activity, newEmailAddress, error -> {
            AppCompatActivity attachedActivity = attachedActivityReference.get();
            if (attachedActivity == null) return;

            if (waitingDialog != null) waitingDialog.dismiss();

            if (error != null) {
                user.userEmailAddressChangeCompleted(null);
                DialogHelper.showErrorMessageDialog(attachedActivity, builder -> builder
                        .setMessage(R.string.change_user_email_updating_error));
            }

            completionHandler.run(attachedActivity);
        });
    }

    /**
     * Clears the field even when the dialog was already closed, so a stale reference is never
     * dismissed later.
     */
    private static void dismissChangeEmailResultDialog() {
        if (changeEmailResultDialog != null && changeEmailResultDialog.isShowing()) changeEmailResultDialog.dismiss();
        changeEmailResultDialog = null;
    }

}
