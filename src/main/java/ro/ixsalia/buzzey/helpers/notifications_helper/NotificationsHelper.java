/*
 * Posts notifications at once or schedules them through AlarmManager, after checking that
 * notifications are allowed. Scheduling also checks exact alarms from API 31. Showing and
 * scheduling both create the channel on API 26 and up. They then run checkNotificationsEnabled,
 * whose callback continues only on true; scheduling next runs checkSchedulingExactAlarmsEnabled
 * and uses an inexact alarm when exact ones are refused. With an AppCompatActivity, a missing
 * permission leads to a runtime request or a settings dialog, while any other Context just gets
 * false. A persisted id marks a scheduling request still waiting on the user, and one static field
 * tracks the prompt on screen.
 */
package ro.ixsalia.buzzey.helpers.notifications_helper;

import static android.os.Build.VERSION.SDK_INT;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.BitmapHelper;
import ro.ixsalia.buzzey.helpers.DataPersistenceHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.permissions_helper.PermissionsHelper;
import ro.ixsalia.buzzey.screens.onboarding.activity.OnboardingActivity;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.Setting;
import ro.ixsalia.buzzey.views.PermissionRequestView;

/**
 * Static helpers for posting, scheduling and cancelling local notifications. The channel id
 * "ro.ixsalia.buzzey.notifications" appears in three places and must stay identical in all of
 * them: the importance check, channel creation and the builder.
 */
public abstract class NotificationsHelper {

    /**
     * Persisted key for the id of a scheduling request still waiting on a prompt; reads fall back
     * to -1 when it is absent. String.valueOf on a Class returns its toString, so the key is
     * "class " plus the qualified class name plus the suffix.
     */
    private static final String NOTIFICATION_IDENTIFIER_PENDING_SCHEDULING_KEY = String.valueOf(NotificationsHelper.class) + ".NOTIFICATION_IDENTIFIER_PENDING_SCHEDULING";

    /**
     * The prompt this helper is showing now. Each new prompt dismisses the previous one first, so
     * the field tracks at most one dialog and keeps it reachable until it is dismissed and
     * cleared.
     */
    private static AppCompatDialog notificationsOrAlarmsNotEnabledDialog = null;

    /**
     * Extra keys put on the alarm intent by createNotificationAlarmIntent, built the same way as
     * the key above. The first four carry strings and IDENTIFIER carries the int id.
     */
    public static final String TICKER = String.valueOf(NotificationsHelper.class) + ".TICKER";
    public static final String CONTENT_TITLE = String.valueOf(NotificationsHelper.class) + ".CONTENT_TITLE";
    public static final String CONTENT_TEXT = String.valueOf(NotificationsHelper.class) + ".CONTENT_TEXT";
    public static final String CONTENT_INFO = String.valueOf(NotificationsHelper.class) + ".CONTENT_INFO";
    public static final String IDENTIFIER = String.valueOf(NotificationsHelper.class) + ".IDENTIFIER";

    /**
     * Returns true only if the app-wide switch is on and, on API 26 and up, the app channel's
     * importance is not IMPORTANCE_NONE. A user can silence a single channel while app
     * notifications stay on, and the first check alone would miss that. The channel lookup relies
     * on createNotificationChannel having run first, which both public callers do.
     */
    private static boolean areNotificationsEnabled(Context context) {
        boolean areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (areNotificationsEnabled && SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                areNotificationsEnabled = notificationManager.getNotificationChannel("ro.ixsalia.buzzey.notifications").getImportance() != NotificationManager.IMPORTANCE_NONE;
            }
        }
        return areNotificationsEnabled;
    }

    /**
     * Reports through onDone instead of returning, because with an activity the answer may come
     * only after a prompt. An enabled state answers true at once, and a Context that is not an
     * activity cannot show UI, so it gets false at once.
     */
    private static void checkNotificationsEnabled(Context context, @NonNull OneParameterRunnable<Boolean> onDone) {
        if (areNotificationsEnabled(context)) {
            onDone.run(true);
            return;
        }

        if (!(context instanceof AppCompatActivity)) {
            onDone.run(false);
            return;
        }

        AppCompatActivity activityContext = (AppCompatActivity) context;

        // From API 33, POST_NOTIFICATIONS is a runtime permission the app can request; on earlier
        // versions the only remedy is the system settings screen.
        if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            askForNotificationsPermission(activityContext, onDone);
        } else {
            askForNotificationsActivation(activityContext, onDone);
        }
    }

    /**
     * Registers the activity with PermissionsHelper before the request, then turns the response
     * into a boolean. Any response other than GRANTED counts as a refusal.
     */
    @TargetApi(33)
    private static void askForNotificationsPermission(AppCompatActivity context, @NonNull OneParameterRunnable<Boolean> onDone) {
        PermissionsHelper.attachActivity(context);
        PermissionsHelper.requestPermission(Manifest.permission.POST_NOTIFICATIONS, context.getString(R.string.notifications_name),
                context.getString(R.string.notifications_disabled_message),
                (activity, permissionResponse) -> {
                    boolean isGranted = permissionResponse == PermissionsHelper.PermissionResponse.GRANTED;
                    // A refusal ends the pending scheduling request, so a later call with the same
                    // id is not ignored.
                    if (!isGranted) {
                        DataPersistenceHelper.clearValue(activity, NOTIFICATION_IDENTIFIER_PENDING_SCHEDULING_KEY);
                    }
                    onDone.run(isGranted);
                });
    }

    /**
     * Shows a dialog saying notifications are off, with a settings button and a cancel button.
     * Cancel reports false through onDone.
     */
    private static void askForNotificationsActivation(AppCompatActivity context, @NonNull OneParameterRunnable<Boolean> onDone) {
        PermissionRequestView view = new PermissionRequestView(context, context.getString(R.string.notifications_name), PermissionsHelper.PermissionStatus.DENIED, context.getString(R.string.notifications_disabled_message));
        // Replaces any prompt already on screen, so two dialogs never stack.
        dismissNotificationsOrAlarmsNotEnabledDialog();
        notificationsOrAlarmsNotEnabledDialog = DialogHelper.showDialog(context, builder -> builder
                .setTitle(null)
                .setMessage(null)
                .setDialogCustomSubview(view)
                .setDialogType(DialogHelper.DialogType.INFO)
                .setDialogCancellable(true)
                .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.permission_open_settings)
                        .setButtonAction(() -> {
                            // The pending id is cleared before leaving the app, so the same id can
                            // be scheduled again after the user returns.
                            DataPersistenceHelper.clearValue(context, NOTIFICATION_IDENTIFIER_PENDING_SCHEDULING_KEY);
                            openNotificationSettings(context);
                        })
                        .build())
                .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.cancel)
                        .setButtonAction(() -> onDone.run(false))
                        .build()));
    }

    /**
     * API 26 and up use EXTRA_APP_PACKAGE. API 21–25 use the "app_package" and "app_uid" extras.
     * Earlier versions open the general app details screen, addressed by a package: URI.
     */
    private static void openNotificationSettings(Context context) {
        Intent intent = new Intent();

        String packageName = context.getPackageName();
        String action;
        String packageNamesExtra;
        if (SDK_INT >= Build.VERSION_CODES.O) {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS;
            packageNamesExtra = Settings.EXTRA_APP_PACKAGE;
        } else if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS;
            packageNamesExtra = "app_package";
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
            packageNamesExtra = null;
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.fromParts("package", packageName, null));
        }

        intent.setAction(action);
        // NEW_TASK lets startActivity work from any Context, not only from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (packageName != null) {
            intent.putExtra(packageNamesExtra, packageName);
        }

        context.startActivity(intent);
    }

    /**
     * Follows the same pattern as checkNotificationsEnabled, but for exact alarms. Below API 31
     * there is no such permission, so the answer is true; otherwise canScheduleExactAlarms
     * decides. When it refuses, an activity gets a dialog and any other Context gets false. Both
     * dialog buttons report false, so the caller sets an inexact alarm right away even if the user
     * grants the permission in settings afterwards.
     */
    private static void checkSchedulingExactAlarmsEnabled(Context context, AlarmManager alarmManager, @NonNull OneParameterRunnable<Boolean> onDone) {
        if (SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            onDone.run(true);
            return;
        }

        if (!(context instanceof AppCompatActivity)) {
            onDone.run(false);
            return;
        }

        PermissionRequestView view = new PermissionRequestView(context, context.getString(R.string.alarms_name), PermissionsHelper.PermissionStatus.DENIED, context.getString(R.string.alarms_disabled_message));
        dismissNotificationsOrAlarmsNotEnabledDialog();
        notificationsOrAlarmsNotEnabledDialog = DialogHelper.showDialog(context, builder -> builder
                .setTitle(null)
                .setMessage(null)
                .setDialogCustomSubview(view)
                .setDialogType(DialogHelper.DialogType.INFO)
                .setDialogCancellable(true)
                .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.permission_open_settings)
                        .setButtonAction(() -> {
                            // Clears the pending id before opening settings and reporting false,
                            // matching the notification dialog.
                            DataPersistenceHelper.clearValue(context, NOTIFICATION_IDENTIFIER_PENDING_SCHEDULING_KEY);
                            openExactAlarmSettings(context);
                            onDone.run(false);
                        })
                        .build())
                .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.cancel)
                        .setButtonAction(() -> onDone.run(false))
                        .build()));
    }

    /**
     * Opens the system screen for granting exact alarms to this app; it returns at once below API
     * 31, where the action does not exist.
     */
    @TargetApi(31)
    private static void openExactAlarmSettings(Context context) {
        if (SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // It starts an activity only after resolveActivity finds one, so a device with no screen
        // for the action gets no ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            return;
        }

        // Fall back to any activity handling the action
        intent.setPackage(null);
        // If even the unrestricted intent resolves to nothing, the method ends silently.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Forwards to the persistence delegate, which stores the details of a scheduled notification
     * under its id.
     */
    private static void persistNotificationDetails(Context context, int id, String ticker, String contentTitle, String contentText, String contentInfo, int timeDifference) {
        NotificationsHelper_DataPersistenceDelegate.persistNotificationDetails(context, id, ticker, contentTitle, contentText, contentInfo, timeDifference);
    }

    /**
     * Forwards to the delegate to drop the stored details for id.
     */
    private static void clearPersistedNotificationDetails(Context context, int id) {
        NotificationsHelper_DataPersistenceDelegate.clearPersistedNotificationDetails(context, id);
    }

    /**
     * Package-private forwarder that asks the delegate to restore the notifications it persisted.
     */
    static void restorePersistedNotifications(Context context) {
        NotificationsHelper_DataPersistenceDelegate.restorePersistedNotifications(context);
    }

    /**
     * Runs before every show or schedule on API 26 and up. Creating a channel whose id already
     * exists does not reset the user's changes to it, so repeating the call is harmless. The name
     * and description are format strings filled with the app name.
     */
    private static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        String appName = context.getString(R.string.app_name);
        CharSequence name = String.format(context.getString(R.string.notifications_channel_name), appName);
        String description = String.format(context.getString(R.string.notifications_channel_description), appName);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel("ro.ixsalia.buzzey.notifications", name, importance);
        channel.setDescription(description);
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(ContextCompat.getColor(context, R.color.backgroundPurple));
        channel.setImportance(importance);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Builds the broadcast the alarm fires, carrying the content as extras. The id is the request
     * code, so each id maps to one PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of
     * an existing one. On API 23 and up, FLAG_IMMUTABLE stops the receiver's side from changing
     * the intent.
     */
    private static PendingIntent createNotificationAlarmIntent(Context context, int id, String ticker, String contentTitle, String contentText, String contentInfo, int timeDifference) {
        Intent alarmIntent = new Intent(context, NotificationAlarmBroadcastReceiver.class);
        alarmIntent.putExtra(TICKER, ticker);
        alarmIntent.putExtra(CONTENT_TITLE, contentTitle);
        alarmIntent.putExtra(CONTENT_TEXT, contentText);
        alarmIntent.putExtra(CONTENT_INFO, contentInfo);
        alarmIntent.putExtra(IDENTIFIER, id);
        return PendingIntent.getBroadcast(context, id, alarmIntent, SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Base overload: the caller's configuration fills the builder and must set a small icon, which
     * Android requires before it will post. When a check fails nothing is posted and no error is
     * reported. The same id replaces an earlier notification that is still shown.
     */
    public static void showNotification(Context context, int id, @NonNull OneParameterRunnable<NotificationCompat.Builder> configuration) {
        if (SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }
        checkNotificationsEnabled(context, notificationsEnabled -> {
            if (!notificationsEnabled) {
                return;
            }

            // The channel id must match the one created and checked above, or the notification
            // goes to a channel that does not exist.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ro.ixsalia.buzzey.notifications");
            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            // Runs after the defaults, so the configuration can override the priority.
            configuration.run(builder);

            // Checks POST_NOTIFICATIONS again right before posting on API 33 and up; older
            // versions have no such permission.
            if (SDK_INT < Build.VERSION_CODES.TIRAMISU || PermissionsHelper.isPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
                NotificationManagerCompat.from(context).notify(id, builder.build());
            }
        });
    }

    /**
     * Builds a standard notification. Tapping it opens OnboardingActivity in a fresh task with the
     * action APP_NOTIFICATION, and null text fields are left unset.
     */
    public static void showNotification(Context context, int id, String ticker, String contentTitle, String contentText, String contentInfo) {
        showNotification(context, id, builder -> {
            Intent intent = new Intent(context, OnboardingActivity.class);
            intent.setAction("APP_NOTIFICATION");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 with UPDATE_CURRENT means every notification shares one content
            // PendingIntent, and each call refreshes it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

            if (ticker != null) {
                builder.setTicker(ticker);
            }

            if (contentTitle != null) {
                builder.setContentTitle(contentTitle);
            }

            if (contentText != null) {
                builder.setContentText(contentText);
            }

            if (contentInfo != null) {
                builder.setContentInfo(contentInfo);
            }

            builder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setLargeIcon(BitmapHelper.createBitmapFromResource(context, R.mipmap.ic_launcher))
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setContentIntent(pendingIntent);

            // With the setting on, the launcher icon is used as is; otherwise a monochrome
            // drawable is tinted with the app colour.
            boolean useFullColorIcon = Setting.isSettingActive(context, Setting.PersistenceKeys.USE_FULL_COLOR_NOTIFICATION_ICONS);
            if (useFullColorIcon) {
                builder.setSmallIcon(R.mipmap.ic_launcher);
            } else {
                builder.setSmallIcon(R.drawable.ic_notifications)
                        .setColor(ContextCompat.getColor(context, R.color.backgroundPurple));
            }
        });
    }

    /**
     * Convenience overload with a fixed id. Each call therefore replaces the notification from the
     * previous call while that one is still shown.
     */
    public static void showNotification(Context context, String ticker, String contentTitle, String contentText, String contentInfo) {
        showNotification(context, 799, ticker, contentTitle, contentText, contentInfo);
    }

    /**
     * The pending key guards against re-entry: while a request for id is unresolved, another call
     * with the same id does nothing. A call with a different id overwrites the key. For example,
     * calling twice with id 5 while the permission dialog is up schedules only once. Prompts may
     * appear before the alarm is set.
     */
    public static void scheduleNotification(Context context, int id, String ticker, String contentTitle, String contentText, String contentInfo, int delaySeconds) {
        // A request for this identifier is already waiting on the user's answer
        int pendingRequestedNotification = (int) DataPersistenceHelper.getValue(context, NOTIFICATION_IDENTIFIER_PENDING_SCHEDULING_KEY, -1);
        if (pendingRequestedNotification == id) {
            return;
        }
        DataPersistenceHelper.setValue(context, NOTIFICATION_IDENTIFIER_PENDING_SCHEDULING_KEY, id);

        if (SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }

        checkNotificationsEnabled(context, notificationsEnabled -> {
            if (!notificationsEnabled) {
                // A refusal clears the key so that a later call can ask again.
                DataPersistenceHelper.clearValue(context, NOTIFICATION_IDENTIFIER_PENDING_SCHEDULING_KEY);
                return;
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }

            checkSchedulingExactAlarmsEnabled(context, alarmManager, exactAlarmsEnabled -> {
                // The key is cleared whatever the exact-alarm answer, because false still leads to
                // an inexact alarm being set.
                DataPersistenceHelper.clearValue(context, NOTIFICATION_IDENTIFIER_PENDING_SCHEDULING_KEY);
                scheduleNotification(context, alarmManager, exactAlarmsEnabled, id, ticker, contentTitle, contentText, contentInfo, delaySeconds);
            });
        });
    }

    /**
     * Resource overload: the title string also serves as the ticker, and the content info stays
     * null.
     */
    public static void scheduleNotification(Context context, int id, int contentTitleRes, int contentTextRes, int delaySeconds) {
        String title = context.getString(contentTitleRes);
        String text = context.getString(contentTextRes);
        scheduleNotification(context, id, title, title, text, null, delaySeconds);
    }

    /**
     * First cancels any alarm for the same PendingIntent, then sets a new one on the
     * elapsed-realtime clock. That clock counts sleep and ignores wall-clock changes, and WAKEUP
     * wakes the device. Finally it stores the details through the delegate.
     */
    private static void scheduleNotification(Context context, AlarmManager alarmManager, boolean exactAlarmsEnabled, int id, String ticker, String contentTitle, String contentText, String contentInfo, int delaySeconds) {
        PendingIntent alarmIntent = createNotificationAlarmIntent(context, id, ticker, contentTitle, contentText, contentInfo, delaySeconds);

        alarmManager.cancel(alarmIntent);

        // Example: a delaySeconds of 90 adds 90000 ms. The 1000L multiplier forces long
        // arithmetic, so large delays do not overflow an int.
        long triggerAtMillis = SystemClock.elapsedRealtime() + (delaySeconds * 1000L);
        // An exact alarm fires on time even in Doze. Without the permission, setAndAllowWhileIdle
        // on API 23 and up may be deferred but still runs in Doze, and plain set is used before
        // API 23.
        if (exactAlarmsEnabled) {
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, alarmIntent);
        } else {
            if (SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, alarmIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, alarmIntent);
            }
        }

        persistNotificationDetails(context, id, ticker, contentTitle, contentText, contentInfo, delaySeconds);
    }

    /**
     * Removes every trace of id: the pending key, the alarm, any posted notification and the
     * persisted details. The PendingIntent built with null extras still matches the scheduled one,
     * because matching compares the request code and the intent but ignores extras.
     */
    public static void cancelNotification(Context context, int id) {
        DataPersistenceHelper.clearValue(context, NOTIFICATION_IDENTIFIER_PENDING_SCHEDULING_KEY);

        PendingIntent alarmIntent = createNotificationAlarmIntent(context, id, null, null, null, null, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }
        NotificationManagerCompat.from(context).cancel(id);
        clearPersistedNotificationDetails(context, id);
    }

    /**
     * Dismisses the tracked dialog only if it is showing, then always clears the field so the
     * static reference to the dialog is dropped.
     */
    public static void dismissNotificationsOrAlarmsNotEnabledDialog() {
        if (notificationsOrAlarmsNotEnabledDialog != null && notificationsOrAlarmsNotEnabledDialog.isShowing()) {
            notificationsOrAlarmsNotEnabledDialog.dismiss();
        }
        notificationsOrAlarmsNotEnabledDialog = null;
    }

}
