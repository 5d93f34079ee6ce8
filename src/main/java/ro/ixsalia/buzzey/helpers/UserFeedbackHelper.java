/*
 * Decides when to ask the user for an app-store review or for written feedback, shows the matching
 * dialog, and sends feedback and support requests to the server behind a waiting dialog. Each
 * public check first compares the last prompted app version, as stored, with the current one. Only
 * if they differ does it bump a stored counter, and only past that counter's threshold does it
 * schedule the prompt two seconds later on the main thread. Running the prompt stores the current
 * version, so the same version is not prompted twice. The three static dialog fields hold the open
 * dialog of each kind so the dismiss methods can close it.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.snackbar.Snackbar;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.Inactivable;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.UserSupportAPIHelper;
import ro.ixsalia.buzzey.views.UserFeedbackView;

public abstract class UserFeedbackHelper {
    /**
     * Each field is cleared when its dialog is dismissed through this class or when one of its
     * buttons runs, so a non-null value means a dialog may still be open.
     */
    private static AppCompatDialog confirmAppReviewDialog;
    private static AppCompatDialog sendAppFeedbackDialog;
    private static AppCompatDialog supportRequestDialog;

    /**
     * The class's string form is "class " plus its qualified name, which keeps these keys apart
     * from other keys in the same persistence store.
     */
    private static final String SHOW_REVIEW_APP_CONDITION_MET_COUNT_KEY = UserFeedbackHelper.class + ".SHOW_REVIEW_APP_CONDITION_MET_COUNT";
    private static final String LAST_APP_VERSION_PROMPTED_FOR_REVIEW_KEY = UserFeedbackHelper.class + ".LAST_APP_VERSION_PROMPTED_FOR_REVIEW";

    private static final String ASK_FOR_INITIAL_APP_FEEDBACK_CONDITION_MET_COUNT_KEY = UserFeedbackHelper.class + ".ASK_FOR_INITIAL_APP_FEEDBACK_CONDITION_MET_COUNT";
    private static final String LAST_APP_VERSION_PROMPTED_FOR_INITIAL_FEEDBACK_KEY = UserFeedbackHelper.class + ".LAST_APP_VERSION_PROMPTED_FOR_INITIAL_FEEDBACK";

    /**
     * Because of short-circuiting, the counter only grows on calls where the version check allows
     * a prompt. With a threshold of 15, the 16th such call schedules the review prompt.
     */
    public static void checkAskingForAppReview(AppCompatActivity activity) {
        AppVersionDetails appVersionDetails = checkCurrentAppVersionForReview(activity);
        if (appVersionDetails != null && appVersionDetails.actionAllowed && checkReviewAppConditionMet(activity)) {
            askForAppReviewAfterDelay(activity, appVersionDetails.currentAppVersion);
        }
    }

    /**
     * Works like the review check but with a threshold of 5, so the 6th allowed call schedules the
     * feedback prompt.
     */
    public static void checkAskingForInitialAppFeedback(AppCompatActivity activity) {
        AppVersionDetails appVersionDetails = checkCurrentAppVersionForInitialFeedback(activity);
        if (appVersionDetails != null && appVersionDetails.actionAllowed && checkInitialAppFeedbackConditionMet(activity)) {
            askForInitialAppFeedbackAfterDelay(activity, appVersionDetails.currentAppVersion);
        }
    }

    /**
     * Safe to call when nothing is open, and it always clears the field so a closed dialog is not
     * dismissed again later.
     */
    public static void dismissAppReviewDialog() {
        if (confirmAppReviewDialog != null && confirmAppReviewDialog.isShowing()) {
            confirmAppReviewDialog.dismiss();
        }
        confirmAppReviewDialog = null;
    }

    /**
     * The keyboard is hidden while the focused view still belongs to the dialog, before the dialog
     * is dismissed.
     */
    public static void dismissInitialAppFeedbackDialog() {
        if (sendAppFeedbackDialog != null) {
            View currentFocusView = sendAppFeedbackDialog.getCurrentFocus();
            if (currentFocusView != null) {
                KeyboardHelper.hideKeyboard(currentFocusView);
            }
            if (sendAppFeedbackDialog.isShowing()) {
                sendAppFeedbackDialog.dismiss();
            }
            sendAppFeedbackDialog = null;
        }
    }

    public static void dismissSupportRequestDialog() {
        if (supportRequestDialog != null && supportRequestDialog.isShowing()) {
            supportRequestDialog.dismiss();
        }
        supportRequestDialog = null;
    }

    /**
     * The waiting dialog is stored in the support field so the callback can close it first. The
     * callback then shows either an error dialog or a long Snackbar on the activity's content
     * view.
     */
    public static void sendSupportRequest(AppCompatActivity activity, String category, String message) {
        supportRequestDialog = DialogHelper.showWaitingDialog(activity, R.string.user_feedback_sending);
        UserSupportAPIHelper.sendSupportRequest(activity, category, message, (args, error) -> {
            dismissSupportRequestDialog();
            if (error != null) {
                DialogHelper.showErrorMessageDialog(activity, (builder) -> builder.setMessage(R.string.user_feedback_error_sending));
            }
            else {
                ViewGroup container = activity.findViewById(android.R.id.content);
                Snackbar.make(container, R.string.user_feedback_completed, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private static AppVersionDetails checkCurrentAppVersionForReview(Context context) {
        return checkCurrentAppVersion(context, LAST_APP_VERSION_PROMPTED_FOR_REVIEW_KEY);
    }

    private static boolean checkReviewAppConditionMet(Context context) {
        return checkConditionMet(context, SHOW_REVIEW_APP_CONDITION_MET_COUNT_KEY, 15);
    }

    /**
     * Any open review dialog is closed now, and askForAppReview closes it again when the delay
     * ends, in case one was opened in between.
     */
    private static void askForAppReviewAfterDelay(AppCompatActivity activity, String currentAppVersion) {
        dismissAppReviewDialog();
        askForOperationAfterDelay(LAST_APP_VERSION_PROMPTED_FOR_REVIEW_KEY, activity, currentAppVersion, () -> askForAppReview(activity));
    }

    private static void askForAppReview(AppCompatActivity activity) {
        dismissAppReviewDialog();

        String appName = activity.getString(R.string.app_name);
        UserFeedbackView userFeedbackView = new UserFeedbackView(activity,
                String.format(activity.getString(R.string.user_feedback_review_title), appName),
                activity.getString(R.string.user_feedback_review_message));

        // Both button actions only clear the stored reference and do not dismiss anything here.
        // The result may be null, which is checked before the symbol view is hidden.
        confirmAppReviewDialog = DialogHelper.showDialog(activity, (builder) ->
                builder.setTitle(null)
                .setMessage(null)
                .setDialogCustomSubview(userFeedbackView)
                .setDialogType(DialogHelper.DialogType.INFO)
                .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.user_feedback_review_button)
                        .setButtonAction(() -> {
                            NavigationHelper.navigateToAppMarketScreen(activity);
                            confirmAppReviewDialog = null;
                        })
                        .build())
                .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.cancel)
                        .setButtonAction(() -> {
                            confirmAppReviewDialog = null;
                        })
                        .build()));
        if (confirmAppReviewDialog != null) {
            hideDialogSymbolHolder(confirmAppReviewDialog);
        }
    }

    private static AppVersionDetails checkCurrentAppVersionForInitialFeedback(Context context) {
        return checkCurrentAppVersion(context, LAST_APP_VERSION_PROMPTED_FOR_INITIAL_FEEDBACK_KEY);
    }

    private static boolean checkInitialAppFeedbackConditionMet(Context context) {
        return checkConditionMet(context, ASK_FOR_INITIAL_APP_FEEDBACK_CONDITION_MET_COUNT_KEY, 5);
    }

    private static void askForInitialAppFeedbackAfterDelay(AppCompatActivity activity, String currentAppVersion) {
        dismissInitialAppFeedbackDialog();
        askForOperationAfterDelay(LAST_APP_VERSION_PROMPTED_FOR_INITIAL_FEEDBACK_KEY, activity, currentAppVersion, () -> askForAppFeedback(activity));
    }

    private static void askForAppFeedback(AppCompatActivity activity) {
        dismissInitialAppFeedbackDialog();

        UserFeedbackView userFeedbackView = new UserFeedbackView(activity, activity.getString(R.string.user_feedback_title));

        sendAppFeedbackDialog = DialogHelper.showDialog(activity, (builder) ->
                builder.setTitle(null)
                .setMessage(null)
                .setDialogCustomSubview(userFeedbackView)
                .setDialogType(DialogHelper.DialogType.INFO)
                .setDialogCancellable(true)
                .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.user_feedback_button)
                        .setButtonAction(() -> {
                            // The text listener is removed first, because the field it toggles is
                            // set to null just after.
                            userFeedbackView.setTextChangedRunnable(null);
                            KeyboardHelper.hideKeyboard(userFeedbackView);
                            // Feedback travels through the same support request path, tagged with
                            // the category "Feedback".
                            sendSupportRequest(activity, "Feedback", userFeedbackView.getMessage());
                            sendAppFeedbackDialog = null;
                        })
                        .build())
                .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.cancel)
                        .setButtonAction(() -> {
                            userFeedbackView.setTextChangedRunnable(null);
                            KeyboardHelper.hideKeyboard(userFeedbackView);
                            sendAppFeedbackDialog = null;
                        })
                        .build()));

        // Without a dialog there is no button to enable, so no listener is attached.
        if (sendAppFeedbackDialog == null) return;

        // The send button (index 0) is enabled only once the message is long enough
        Runnable runnable = () -> DialogHelper.toggleButton(sendAppFeedbackDialog, 0, userFeedbackView.getMessage().length() > 2);
        // The listener is run once right away so the button starts in the correct state, for
        // example disabled for "ab" and enabled for "abc".
        userFeedbackView.setTextChangedRunnable(runnable);
        runnable.run();

        hideDialogSymbolHolder(sendAppFeedbackDialog);
    }

    /**
     * Returns null when the app version is unknown, which blocks both prompts. A key that was
     * never stored reads as the empty default, so any non-empty current version differs from it
     * and allows the prompt.
     */
    private static AppVersionDetails checkCurrentAppVersion(Context context, String lastAppVersionPrompted) {
        String currentAppVersion = BuzzeyApplication.getAppVersion();
        if (currentAppVersion == null) return null;

        String lastAppVersion = (String) DataPersistenceHelper.getValue(context, lastAppVersionPrompted, "");
        boolean showReview = !(currentAppVersion.equals(lastAppVersion));

        return new AppVersionDetails(currentAppVersion, showReview);
    }

    /**
     * Reads the count with a default of 0, adds one, writes it back and compares it. With
     * conditionAfterX = 5, calls 1 to 5 return false and the 6th and every later call return true,
     * since nothing resets the count.
     */
    private static boolean checkConditionMet(Context context, String conditionMetCountKey, int conditionAfterX) {
        int conditionMetCount = (int) DataPersistenceHelper.getValue(context, conditionMetCountKey, 0) + 1;
        DataPersistenceHelper.setValue(context, conditionMetCountKey, conditionMetCount);
        return conditionMetCount > conditionAfterX;
    }

    /**
     * The version is saved only if the activity implements Inactivable and reports itself active
     * when the delay ends. Otherwise nothing is stored, so a later check can schedule the prompt
     * again.
     */
    private static void askForOperationAfterDelay(String dataPersistenceKey, AppCompatActivity activity, String value, Runnable operation) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity instanceof Inactivable) {
                Inactivable inactivable = (Inactivable) activity;
                if (inactivable.isActive()) {
                    if (operation != null) {
                        operation.run();
                    }

                    // Stored after the operation runs, even if the dialog could not be created.
                    DataPersistenceHelper.setValue(activity, dataPersistenceKey, value);
                }
            }
        }, 2000L);
    }

    /**
     * Hides the symbol area only when the dialog's layout contains one.
     */
    private static void hideDialogSymbolHolder(AppCompatDialog dialog) {
        View symbolHolder = dialog.findViewById(R.id.symbolHolder);
        if (symbolHolder != null) {
            symbolHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Carries the current version, which the delayed step stores, together with whether it differs
     * from the last prompted version.
     */
    private static class AppVersionDetails {
        private final String currentAppVersion;
        private final boolean actionAllowed;

        private AppVersionDetails(String currentAppVersion, boolean actionAllowed) {
            this.currentAppVersion = currentAppVersion;
            this.actionAllowed = actionAllowed;
        }
    }
}
