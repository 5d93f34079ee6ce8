/*
 * Shows the progress and outcome of finding the device location as a globe icon, a message and an
 * optional button that opens settings. It inflates its layout into itself and starts in the
 * finding state. Each public show method replaces the icon tint, the message and the button state.
 * The problem states share one helper that tints the globe red, stops its animation and decides
 * whether the settings button shows and where it leads. The found state tints the globe green and
 * stops the animation.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.AnimationHelper;
import ro.ixsalia.buzzey.helpers.DrawableHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;

public class FindLocationView extends LinearLayout {
    /**
     * Chooses what the settings button does in a problem state: open this app's settings, open the
     * system location settings, or hide the button.
     */
    private enum AllowOpeningSettings {
        APP_SETTINGS,
        GENERAL_LOCATION_SETTINGS,
        NO
    }

    private ImageView globeImage;
    private TextView messageTextView;
    private View openSettingsButton;

    public FindLocationView(Context context) {
        super(context);
        initialize(context);
    }

    private void initialize(Context context) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With attachToRoot true, this view becomes the parent, so the lookups below find the
        // inflated children.
        final View contentView = layoutInflater.inflate(R.layout.custom_view_find_location, this, true);

        globeImage = contentView.findViewById(R.id.globeImage);
        messageTextView = contentView.findViewById(R.id.messageLabel);
        openSettingsButton = contentView.findViewById(R.id.openSettingsButton);

        // Every instance starts in the finding state.
        showFindingLocationInterface();
    }

    private void showLocationProblemInterface(@StringRes int messageResource, @NonNull AllowOpeningSettings allowOpeningSettings) {
        final Context context = getContext();

        globeImage.setImageDrawable(DrawableHelper.getTintedDrawable(context, R.drawable.symbol_icon_globe, Color.RED));
        messageTextView.setText(messageResource);
        // Any animation left running from the finding state is stopped, so the red globe stays
        // still.
        AnimationHelper.clearViewAnimation(globeImage);

        // With NO, the listener is also removed so that a hidden button keeps no handler from an
        // earlier state.
        if (allowOpeningSettings == AllowOpeningSettings.NO) {
            openSettingsButton.setVisibility(GONE);
            openSettingsButton.setOnClickListener(null);
        } else {
            openSettingsButton.setVisibility(VISIBLE);
            // The lambda captures the context and the enum value, so each call replaces the
            // previous target.
            openSettingsButton.setOnClickListener(v -> {
                if (allowOpeningSettings == AllowOpeningSettings.APP_SETTINGS) {
                    NavigationHelper.navigateToAppSettings(context);
                } else {
                    NavigationHelper.navigateToGeneralLocationSettings(context);
                }
            });
        }
    }

    private void setGlobeColor(@ColorRes int colorResource) {
        final Context context = getContext();
        final int color = ContextCompat.getColor(context, colorResource);
        globeImage.setImageDrawable(DrawableHelper.getTintedDrawable(context, R.drawable.symbol_icon_globe, color));
    }

    public void showFindingLocationInterface() {
        setGlobeColor(R.color.backgroundPurple);
        messageTextView.setText(R.string.location_finding);
        // The globe keeps its animation until a problem or found state clears it.
        AnimationHelper.fadeView(globeImage, 1000, Integer.MAX_VALUE);
        openSettingsButton.setVisibility(GONE);
    }

    public void showPermissionDeniedInterface() {
        // A denied permission is changed in this app's settings, so the button leads there.
        showLocationProblemInterface(R.string.location_permission_denied, AllowOpeningSettings.APP_SETTINGS);
    }

    public void showGooglePlayServicesNotAvailableInterface() {
        // This state and the unknown-location state offer no settings button.
        showLocationProblemInterface(R.string.location_google_play_services_not_available, AllowOpeningSettings.NO);
    }

    public void showLocationServicesNotAvailableInterface() {
        // Disabled location services lead to the general system location settings.
        showLocationProblemInterface(R.string.location_services_not_available, AllowOpeningSettings.GENERAL_LOCATION_SETTINGS);
    }

    public void showLocationUnknownInterface() {
        showLocationProblemInterface(R.string.location_unknown, AllowOpeningSettings.NO);
    }

    public void showLocationFoundInterface() {
        setGlobeColor(R.color.actionGreen);
        messageTextView.setText(R.string.location_found);
        AnimationHelper.clearViewAnimation(globeImage);
        openSettingsButton.setVisibility(GONE);
    }
}
