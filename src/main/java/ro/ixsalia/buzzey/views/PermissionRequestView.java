/*
 * A card that explains why the app needs one permission, built in code from a layout resource. The
 * constructor inflates the layout into itself, then fills in a fixed title, the permission name,
 * an optional status and the reason.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.permissions_helper.PermissionsHelper;

public class PermissionRequestView extends LinearLayout {

    private TextView titleTextView;
    private TextView permissionNameTextView;
    private TextView permissionStatusTextView;
    private TextView permissionReasonTextView;

    public PermissionRequestView(Context context, String permissionName, PermissionsHelper.PermissionStatus status, String reason) {
        super(context);
        initialize(context);

        // Only DENIED shows a status; any other status leaves the red label empty. Upper-casing
        // with Locale.US makes the result independent of the device language.
        String statusText = status == PermissionsHelper.PermissionStatus.DENIED ?
                            context.getString(R.string.permission_denied_status).toUpperCase(Locale.US) :
                            "";

        titleTextView.setText(R.string.permission_required_title);
        permissionNameTextView.setText(permissionName);
        permissionStatusTextView.setText(statusText);
        permissionReasonTextView.setText(reason);
        permissionStatusTextView.setTextColor(Color.RED);
    }

    private void initialize(Context context) {
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // the children it just inflated.
        View container = LayoutInflater.from(context).inflate(R.layout.custom_view_permission_request, this, true);

        titleTextView = container.findViewById(R.id.titleLabel);
        permissionNameTextView = container.findViewById(R.id.permissionNameLabel);
        permissionStatusTextView = container.findViewById(R.id.permissionStatusLabel);
        permissionReasonTextView = container.findViewById(R.id.permissionReasonLabel);
    }
}
