/*
 * Shows the screen that explains camera and location access. From API 31 on, it reads the
 * permission group named in the launching intent and hides the labels of the other group. Any
 * other group, or none, leaves both explanations visible.
 */
package ro.ixsalia.buzzey.screens.data_access;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.WindowHelper;

/**
 * Explains why camera and location access are needed; when a permission group is
 * specified, only the rationale for that group is kept visible
 */
public class DataAccessRationaleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.data_access_rationale_activity);
        WindowHelper.setStatusBarColor(this.getWindow(), ContextCompat.getColor(this, R.color.backgroundPurple), true);

        // Below API 31 (S) both explanations stay visible and no extra is read, since
        // EXTRA_PERMISSION_GROUP_NAME is only handled from S on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        // Null when the extra is absent. The constant-first equals calls below then both fail, so
        // no label is hidden.
        String permissionGroupName = intent.getStringExtra(Intent.EXTRA_PERMISSION_GROUP_NAME);

        // With the camera group only the camera texts remain, and with the location group (45)
        // only the location texts remain.
        if (Manifest.permission_group.CAMERA.equals(permissionGroupName)) {
            this.findViewById(R.id.locationAccessTitleLabel).setVisibility(View.GONE);
            this.findViewById(R.id.locationAccessMessageLabel).setVisibility(View.GONE);
        } else if (Manifest.permission_group.LOCATION.equals(permissionGroupName)) {
            this.findViewById(R.id.cameraAccessTitleLabel).setVisibility(View.GONE);
            this.findViewById(R.id.cameraAccessMessageLabel).setVisibility(View.GONE);
        }
    }
}
