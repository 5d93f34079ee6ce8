/*
 * Shows a non-cancellable warning dialog asking the user to upgrade when the running app version
 * is lower than a given latest version. Activities register through attachActivity. The reference
 * is weak, so once the activity is gone showIfRequired returns false instead of keeping it alive.
 * The shown dialog is kept in a static field, so the next call or dismissAppUpgradeDialog closes
 * the earlier one.
 */
package ro.ixsalia.buzzey.screens.session.component;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import java.lang.ref.WeakReference;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;

public abstract class AppUpgradeAlert {

    /**
     * Replaced on each attachActivity call; only the most recently attached activity is used.
     */
    private static WeakReference attachedActivityReference = new WeakReference(null);

    private static AppCompatDialog appUpgradeDialog;

    public static void attachActivity(AppCompatActivity activity) {
        attachedActivityReference = new WeakReference(activity);
    }

    /**
     * Returns true only when a dialog was shown. It returns false when no activity is attached or
     * no upgrade is due.
     */
    public static boolean showIfRequired(String latestAppVersion, final OneParameterRunnable<AppCompatActivity> onUpgradeButtonPressedRunnable) {
        AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();
        if (activity == null) {
            return false;
        }

        if (shouldUpdateApp(latestAppVersion) == false) {
            return false;
        }

        // Closes any earlier upgrade dialog first, so only the newest one stays referenced.
        dismissAppUpgradeDialog();
        appUpgradeDialog = DialogHelper.showMessageDialog(
                activity,
                (dialog) -> {
                    return dialog
                            .setTitle(R.string.app_upgrade_title)
                            .setMessage(String.format(activity.getString(R.string.app_upgrade_message), activity.getString(R.string.app_name)))
                            .setDialogType(DialogHelper.DialogType.WARNING)
                            .setDialogCancellable(false)
                            .setDialogButtonOptions(
                                    new DialogHelper.DialogButtonOptionBuilder()
                                            .setTitle(R.string.app_upgrade_title)
                                            .setButtonAction(() -> {
                                                // Read again at tap time, because the attached
                                                // activity may have changed or gone since the dialog
                                                // was built; if it is gone, the tap does nothing.
                                                AppCompatActivity currentActivity = (AppCompatActivity) attachedActivityReference.get();
                                                if (currentActivity == null) {
                                                    return;
                                                }

                                                NavigationHelper.navigateToAppMarketScreen(currentActivity);
                                                // The store screen opens before the caller's
                                                // callback runs.
                                                onUpgradeButtonPressedRunnable.run(currentActivity);
                                            })
                                            .build()
                            );
                });

        return true;
    }

    public static void dismissAppUpgradeDialog() {
        if (appUpgradeDialog != null && appUpgradeDialog.isShowing()) {
            appUpgradeDialog.dismiss();
        }
        // Cleared even when the dialog is not showing, so a closed dialog is not held.
        appUpgradeDialog = null;
    }

    /**
     * Null for either version, or an empty latest version, means no upgrade. A part that is not a number makes parseInt throw
     * NumberFormatException.
     */
    private static boolean shouldUpdateApp(String latestAppVersion) {
        if (latestAppVersion == null || latestAppVersion.isEmpty()) {
            return false;
        }

        String currentAppVersion = BuzzeyApplication.getAppVersion();
        if (currentAppVersion == null) {
            return false;
        }

        // Both versions are split on the dots and compared part by part as integers, a missing
        // part counting as zero. For example, current "1.2.10" against latest "1.3" compares the
        // second parts, 2 < 3, so an upgrade is due.
        String[] latestParts = latestAppVersion.split("\\.");
        String[] currentParts = currentAppVersion.split("\\.");
        int maxLength = Math.max(latestParts.length, currentParts.length);

        for (int i = 0; i < maxLength; i++) {
            int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if (currentPart != latestPart) {
                // The first differing part decides. Equal versions, including "1.2" against
                // "1.2.0", fall through to false.
                return currentPart < latestPart;
            }
        }

        return false;
    }
}
