package ro.ixsalia.buzzey.screens.session.component;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import java.lang.ref.WeakReference;
import java.util.Collections;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.MessageDialogBuilder;

/**
 * Holds one app-upgrade dialog at a time for the attached activity. The weak reference keeps this
 * static holder from keeping a finished activity alive.
 */
public abstract class AppUpgradeAlert {

    private static WeakReference attachedActivityReference = new WeakReference(null);

    private static AppCompatDialog appUpgradeDialog;

    public static void attachActivity(AppCompatActivity activity) {
        attachedActivityReference = new WeakReference(activity);
    }

    /**
     * Returns true only when the dialog was shown. It returns false when no activity is attached
     * or no upgrade is needed.
     */
    public static boolean showIfRequired(String latestAppVersion, final OneParameterRunnable<AppCompatActivity> onUpgradeButtonPressedRunnable) {
        AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();
        if (activity == null) {
            return false;
        }

        if (shouldUpdateApp(latestAppVersion) == false) {
            return false;
        }

        // Any earlier dialog is dismissed first, so at most one stays open.
        dismissAppUpgradeDialog();
        appUpgradeDialog = DialogHelper.showMessageDialog(
                activity,
                (builder) -> {
                    MessageDialogBuilder dialog = (MessageDialogBuilder) builder;
                    return dialog
                            .setTitle(R.string.app_upgrade_title)
                            .setMessage(String.format(activity.getString(R.string.app_upgrade_message), activity.getString(R.string.app_name)))
                            .setDialogType(DialogHelper.DialogType.WARNING)
                            .setDialogCancellable(false)
                            .setDialogButtonOptions(
                                    new DialogHelper.DialogButtonOptionBuilder()
                                            .setTitle(R.string.app_upgrade_title)
                                            .setButtonAction(() -> {
                                                // The reference is read again at tap time, because
                                                // another activity may have been attached since the
                                                // dialog was shown.
                                                AppCompatActivity currentActivity = (AppCompatActivity) attachedActivityReference.get();
                                                if (currentActivity == null) {
                                                    return;
                                                }

                                                NavigationHelper.navigateToAppMarketScreen(currentActivity);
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
        appUpgradeDialog = null;
    }

    /**
     * Null for either version means no upgrade. A part that is not a number makes parseInt throw
     * NumberFormatException.
     */
    private static boolean shouldUpdateApp(String latestAppVersion) {
        if (latestAppVersion == null) {
            return false;
        }

        String currentAppVersion = BuzzeyApplication.getAppVersion();
        if (currentAppVersion == null) {
            return false;
        }

        // The dots are removed, the shorter string is padded on the right with zeros, and both are
        // compared as integers. For example, current "1.2.10" gives 1210 and latest "1.3" gives
        // "13", padded to 1300. Since 1210 < 1300, an upgrade is due.
        String strippedLatestAppVersion = latestAppVersion.replaceAll("\\.", "");
        String strippedCurrentAppVersion = currentAppVersion.replaceAll("\\.", "");
        int maxLength = Math.max(strippedLatestAppVersion.length(), strippedCurrentAppVersion.length());

        String zeroes = TextUtils.join("", Collections.nCopies(maxLength - strippedLatestAppVersion.length(), "0"));
        String expandedLatestAppVersion = strippedLatestAppVersion + zeroes;

        zeroes = TextUtils.join("", Collections.nCopies(maxLength - strippedCurrentAppVersion.length(), "0"));
        String expandedCurrentAppVersion = strippedCurrentAppVersion + zeroes;

        return Integer.parseInt(expandedCurrentAppVersion) < Integer.parseInt(expandedLatestAppVersion);
    }
}
