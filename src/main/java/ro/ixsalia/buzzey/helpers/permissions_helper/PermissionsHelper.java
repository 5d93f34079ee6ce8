/*
 * Runs a permission flow on a weakly held activity: explanatory dialogs first, then the system
 * request, then one callback with per-permission responses. The multi-title path walks the
 * permissions one index at a time. It skips granted ones and shows a dialog for each other one,
 * whose "Allow access" button records the permission as asked and moves on. Past the last index
 * the handler is stored in a static field and RequestPermissionsActivity is launched. That
 * activity calls respondedToPermissionsRequest, which folds the map into one overall response,
 * runs the stored handler and clears it. The dialog, the pending handler and the activity
 * reference are static state shared by all callers.
 */
package ro.ixsalia.buzzey.helpers.permissions_helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.PermissionChecker;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.ThreeParametersRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.helpers.DataPersistenceHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.views.PermissionRequestView;

public abstract class PermissionsHelper {
    /**
     * Held weakly so this static field does not keep a finished activity alive; the public request
     * methods and the response delivery return without acting when it is empty.
     */
    private static WeakReference<AppCompatActivity> attachedActivityReference = new WeakReference<>(null);

    @Nullable
    private static AppCompatDialog permissionRequestDialog = null;

    @Nullable
    private static ThreeParametersRunnable<AppCompatActivity, Map<String, PermissionResponse>, PermissionResponse> permissionsRequestResponded = null;

    /**
     * NOT_DETERMINED means the permission was never asked through the dialog walk, while DENIED
     * means it was asked before or is not granted; DENIED is what adds the "Open settings" button.
     */
    public enum PermissionStatus {
        NOT_DETERMINED,
        GRANTED,
        DENIED
    }
    public enum PermissionResponse {
        CANCELED,
        DENIED,
        TO_ENABLE_IN_SETTINGS,
        GRANTED
    }

    /**
     * RequestPermissionsActivity passes null here when it finishes, and its result delivery waits
     * until a non-null activity is attached again.
     */
    public static void attachActivity(AppCompatActivity activity) {
        attachedActivityReference = new WeakReference<>(activity);
    }

    public static boolean hasActivityAttached() {
        return attachedActivityReference.get() != null;
    }

    public static void requestPermissions(List<String> permissions,
                                          List<String> titles,
                                          List<String> messages,
                                          ThreeParametersRunnable<AppCompatActivity, Map<String, PermissionResponse>, PermissionResponse> permissionHandler) {
        AppCompatActivity activity = attachedActivityReference.get();
        if (activity == null) return;

        // When all are already granted no dialog appears, and the handler receives every
        // permission mapped to GRANTED right away.
        if (arePermissionsGranted(activity, permissions.toArray(new String[]{}))) {
            permissionHandler.run(activity, createSinglePermissionResponseMap(permissions, PermissionResponse.GRANTED), PermissionResponse.GRANTED);
            return;
        }

        // Starts the dialog walk at index 0; titles and messages are read at the same index as
        // permissions, so they must be at least as long.
        handlePermissionOperationAlert(activity, permissions, titles, messages, 0, permissionHandler);
    }

    public static void requestPermissions(List<String> permissions,
                                          String title,
                                          String message,
                                          ThreeParametersRunnable<AppCompatActivity, Map<String, PermissionResponse>, PermissionResponse> permissionHandler) {
        AppCompatActivity activity = attachedActivityReference.get();
        if (activity == null) return;

        // This variant never yields NOT_DETERMINED: anything short of all granted counts as
        // DENIED, so its dialog always includes the "Open settings" button.
        PermissionStatus permissionStatus = arePermissionsGranted(activity, permissions.toArray(new String[]{})) ? PermissionStatus.GRANTED : PermissionStatus.DENIED;
        if (permissionStatus == PermissionStatus.GRANTED) {
            permissionHandler.run(activity, createSinglePermissionResponseMap(permissions, PermissionResponse.GRANTED), PermissionResponse.GRANTED);
            return;
        }

        dismissPermissionRequestDialog();

        // One dialog covers every permission; here "Allow access" goes straight to the system
        // request and stores no already-requested flag.
        showPermissionRequestDialog(activity, permissions, title, permissionStatus, message, () -> requestPermissions(activity, permissions, permissionHandler), permissionHandler);
    }

    public static void requestPermission(String permission,
                                         String title,
                                         String message,
                                         TwoParametersRunnable<AppCompatActivity, PermissionResponse> permissionHandler) {
        // Wraps the single permission, title and message in one-element lists and adapts the
        // handler by dropping the response map.
        requestPermissions(Collections.singletonList(permission), Collections.singletonList(title), Collections.singletonList(message), ((activity, permissionResponseMap, permissionResponse) -> permissionHandler.run(activity, permissionResponse)));
    }

    public static boolean isShowingPermissionState() {
        return permissionRequestDialog != null && permissionRequestDialog.isShowing();
    }

    public static void cancelPermissionRequestDialog() {
        if (isShowingPermissionState() && permissionRequestDialog != null) {
            // Cancel is the last button; "Open settings" comes before it in the DENIED state.
            DialogHelper.tapButton(permissionRequestDialog, ((ViewGroup) permissionRequestDialog.findViewById(R.id.buttonsContainer)).getChildCount() - 1);
        }
        permissionRequestDialog = null;

        Activity activity = attachedActivityReference.get();
        // If the attached activity is already destroyed, the pending system-request handler is
        // dropped so it is not run for that activity later.
        if (activity != null && activity.isDestroyed()) {
            permissionsRequestResponded = null;
        }
    }

    static void respondedToPermissionsRequest(@Nullable Map<String, PermissionResponse> responseMap) {
        AppCompatActivity activity = attachedActivityReference.get();
        if (activity == null || permissionsRequestResponded == null) return;

        if (responseMap == null) {
            // With no map, as when RequestPermissionsActivity could not read its request, a
            // one-entry map keyed by an empty string with DENIED is used so the handler still gets
            // a DENIED answer.
            responseMap = createSinglePermissionResponseMap(Collections.singletonList(""), PermissionResponse.DENIED);
        }

        // The overall response is GRANTED only if every entry is; otherwise it is the first
        // non-GRANTED value met in the map's iteration order, e.g. {CAMERA: GRANTED, MIC: DENIED}
        // gives DENIED. An empty map yields GRANTED.
        PermissionResponse response = PermissionResponse.GRANTED;
        Set<String> keys = responseMap.keySet();
        for (String key : keys.toArray(new String[]{})) {
            response = responseMap.get(key);
            if (response != PermissionResponse.GRANTED) {
                break;
            }
        }

        permissionsRequestResponded.run(activity, responseMap, response);
        // Cleared after running, so a later delivery finds no handler and returns early.
        permissionsRequestResponded = null;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first permission that is not granted; an empty array gives true.
     */
    public static boolean arePermissionsGranted(@NonNull Context context, String[] permissions) {
        boolean isGranted = true;
        for (String permission : permissions) {
            isGranted = isGranted && isPermissionGranted(context, permission);
            if (!isGranted) break;
        }

        return isGranted;
    }

    private static void handlePermissionOperationAlert(AppCompatActivity activity,
                                                       List<String> permissions,
                                                       List<String> titles,
                                                       List<String> messages,
                                                       int currentOperation,
                                                       ThreeParametersRunnable<AppCompatActivity, Map<String, PermissionResponse>, PermissionResponse> permissionHandler) {
        // Past the last index every dialog has been handled, so the system request is made for the
        // whole list, granted ones included.
        if (currentOperation >= permissions.size()) {
            requestPermissions(activity, permissions, permissionHandler);
            return;
        }

        String permission = permissions.get(currentOperation);

        PermissionStatus permissionStatus;
        // Per-permission flag kept in persistent storage; it is set only when the user taps "Allow
        // access" in this walk, which is how a later visit tells DENIED from NOT_DETERMINED.
        String alreadyRequestedKey = PermissionsHelper.class + ".PERMISSION_REQUESTED." + permission;
        boolean wasRequested = (boolean) DataPersistenceHelper.getValue(activity, alreadyRequestedKey, Boolean.FALSE);

        if (isPermissionGranted(activity, permission)) {
            permissionStatus = PermissionStatus.GRANTED;
        } else if (wasRequested) {
            permissionStatus = PermissionStatus.DENIED;
        } else {
            permissionStatus = PermissionStatus.NOT_DETERMINED;
        }

        if (permissionStatus == PermissionStatus.GRANTED) {
            // Granted permissions get no dialog; the walk moves straight to the next index.
            handlePermissionOperationAlert(activity, permissions, titles, messages, currentOperation + 1, permissionHandler);
            return;
        }

        int operations = permissions.size();

        String title = titles.get(currentOperation);
        if (operations > 1) {
            // With several permissions the title shows the position, e.g. "Camera" at index 0 of 2
            // becomes "Camera (1/2)"; Locale.US keeps the numbers in ASCII digits whatever the
            // device locale.
            title = String.format(Locale.US, "%1$s (%2$d/%3$d)", title, currentOperation + 1, operations);
        }

        // Closes any dialog still tracked so that only the new one is held in the field.
        dismissPermissionRequestDialog();

        showPermissionRequestDialog(activity, permissions, title, permissionStatus, messages.get(currentOperation), () -> {
            DataPersistenceHelper.setValue(activity, alreadyRequestedKey, Boolean.TRUE);
            handlePermissionOperationAlert(activity, permissions, titles, messages, currentOperation + 1, permissionHandler);
        }, permissionHandler);
    }

    private static void showPermissionRequestDialog(AppCompatActivity activity,
                                                    List<String> permissions,
                                                    String title,
                                                    PermissionStatus permissionStatus,
                                                    String message,
                                                    Runnable allowAccessAction,
                                                    ThreeParametersRunnable<AppCompatActivity, Map<String, PermissionResponse>, PermissionResponse> permissionHandler) {

        PermissionRequestView permissionDialogView = new PermissionRequestView(activity, title, permissionStatus, message);
        // The returned dialog is kept in the field so cancelPermissionRequestDialog and
        // dismissPermissionRequestDialog can reach it later.
        permissionRequestDialog = DialogHelper.showDialog(activity, builder -> {
            builder
                .setTitle(null)
                .setMessage(null)
                .setDialogCustomSubview(permissionDialogView)
                .setDialogType(DialogHelper.DialogType.INFO)
                .setDialogCancellable(true)
                .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.permission_allow_access)
                        .setButtonAction(allowAccessAction)
                        .build()
                );

            if (permissionStatus == PermissionStatus.DENIED) {
                builder.addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.permission_open_settings)
                        .setButtonAction(() -> {
                            // The handler receives TO_ENABLE_IN_SETTINGS for every permission
                            // before the app's settings screen is opened.
                            permissionHandler.run(activity, createSinglePermissionResponseMap(permissions, PermissionResponse.TO_ENABLE_IN_SETTINGS), PermissionResponse.TO_ENABLE_IN_SETTINGS);
                            NavigationHelper.navigateToAppSettings(activity);
                        })
                        .build()
                );
            }

            builder.addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                    .setTitle(R.string.cancel)
                    .setButtonAction(() -> {
                        // Cancel answers CANCELED for every permission and clears any pending
                        // system-request handler.
                        permissionHandler.run(activity, createSinglePermissionResponseMap(permissions, PermissionResponse.CANCELED), PermissionResponse.CANCELED);
                        permissionsRequestResponded = null;
                    })
                    .build()
            );

            return builder;
        });
    }

    private static void dismissPermissionRequestDialog() {
        if (isShowingPermissionState() && permissionRequestDialog != null) {
            permissionRequestDialog.dismiss();
        }
        permissionRequestDialog = null;
    }

    private static void requestPermissions(AppCompatActivity activity, List<String> permissions, ThreeParametersRunnable<AppCompatActivity, Map<String, PermissionResponse>, PermissionResponse> permissionHandler) {
        // Stored before the activity is launched because the result comes back later through
        // respondedToPermissionsRequest, which reads this field.
        PermissionsHelper.permissionsRequestResponded = permissionHandler;

        RequestPermissionsActivity.show(activity, permissions.toArray(new String[]{}));
    }

    /**
     * Maps every listed permission to the same response; duplicate names collapse into one key.
     */
    private static Map<String, PermissionResponse> createSinglePermissionResponseMap(List<String> permissions, PermissionResponse response) {
        Map<String, PermissionResponse> responseMap = new HashMap<>();
        for (String permission : permissions) {
            responseMap.put(permission, response);
        }

        return responseMap;
    }

    public static boolean isRequestingPermission() {
        // True from the moment the system request is launched until its result is delivered or a
        // cancel clears the handler.
        return permissionsRequestResponded != null;
    }
}
