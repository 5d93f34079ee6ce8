/*
 * Hosts the system permission prompt in a separate activity and hands the outcome to
 * PermissionsHelper. show starts it with the permission names as an intent extra. onCreate
 * launches the AndroidX RequestMultiplePermissions contract once, and the callback turns the
 * Boolean results into GRANTED or DENIED. The activity then clears PermissionsHelper's attached
 * activity and finishes. It polls the main looper every 100 ms until an activity is attached
 * again, then calls respondedToPermissionsRequest.
 */
package ro.ixsalia.buzzey.helpers.permissions_helper;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.helpers.NavigationHelper;

/**
 * This class will request permissions and relay the result back to PermissionsHelper.respondedToPermissionsRequest()
 */
public class RequestPermissionsActivity extends AppCompatActivity {
    /**
     * Saved-state key recording that the system request was already launched by this activity.
     */
    private static final String STARTED_REQUEST = RequestPermissionsActivity.class + ".STARTED_REQUEST";

    private static final String EXTRA_PERMISSIONS_TO_REQUEST = RequestPermissionsActivity.class + ".PERMISSIONS_TO_REQUEST";

    public static void show(AppCompatActivity startActivity, String[] permissions) {
        NavigationHelper.navigateToActivity(startActivity, intent -> {
                    intent.putExtra(EXTRA_PERMISSIONS_TO_REQUEST, permissions);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clear the activities above an existing instance of this activity
                },
                RequestPermissionsActivity.class,
                R.anim.empty);
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; a missing or false entry in the result maps to DENIED.
     */
    private final ActivityResultLauncher permissionsRequestLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
        Map<String, PermissionsHelper.PermissionResponse> permissionResponseMap = new HashMap<>();
        Set<String> keys = result.keySet();
        for (String permission : keys.toArray(new String[]{})) {
            permissionResponseMap.put(permission, Boolean.TRUE.equals(result.get(permission)) ? PermissionsHelper.PermissionResponse.GRANTED : PermissionsHelper.PermissionResponse.DENIED);
        }

        respondToPermissionsRequest(permissionResponseMap);
    });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity, e.g. after rotation, finds the flag in its saved state and does
        // not launch a second prompt; the registered launcher still receives the first prompt's
        // result.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(STARTED_REQUEST, false)) { //Call request only the first time
            requestPermissions();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STARTED_REQUEST, true);
    }

    private void requestPermissions() {
        Intent receivingActivityIntent = getIntent();
        if (receivingActivityIntent == null) {
            DebugLog.error("Request Permissions Error - No activity intent");
            // A null map is turned into a DENIED response by PermissionsHelper, so the caller is
            // still answered.
            respondToPermissionsRequest(null);
            return;
        }

        String[] requestedPermissions = receivingActivityIntent.getStringArrayExtra(EXTRA_PERMISSIONS_TO_REQUEST);
        if (requestedPermissions == null) {
            DebugLog.error("Request Permissions Error - No permission requested");
            respondToPermissionsRequest(null);
            return;
        }

        permissionsRequestLauncher.launch(requestedPermissions);
    }

    private void respondToPermissionsRequest(@Nullable Map<String, PermissionsHelper.PermissionResponse> permissionResponseMap) {
        // Clearing the reference makes hasActivityAttached false until an activity calls
        // attachActivity again, so delivery waits for that fresh attachment.
        PermissionsHelper.attachActivity(null);
        finish();

        waitForAttachedActivity(permissionResponseMap);
    }

    private void waitForAttachedActivity(@Nullable Map<String, PermissionsHelper.PermissionResponse> permissionResponseMap) {
        // Retries every 100 ms on the main thread with no limit until an activity is attached,
        // then delivers the map once.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (PermissionsHelper.hasActivityAttached()) {
                PermissionsHelper.respondedToPermissionsRequest(permissionResponseMap);
            } else {
                waitForAttachedActivity(permissionResponseMap);
            }
        }, 100);
    }
}
