package ro.ixsalia.buzzey.components;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ro.ixsalia.buzzey.R;

/**
 * Wires the top bar shared by the modal screens: a title label (R.id.titleLabel) and a dismiss
 * button (R.id.dismissScreenButton). Either view may be missing from the layout. The dismiss
 * button acts as a back press, so it goes through the screen's own back handling.
 */
public abstract class TitleAndDismissButtonBehavior {

    public static void attachTo(AppCompatActivity activity) {
        attachTo(activity, null);
    }

    /**
     * beforeDismiss runs on each tap of the dismiss button, just before the back press is sent.
     */
    public static void attachTo(AppCompatActivity activity, Runnable beforeDismiss) {
        TextView titleLabel = activity.findViewById(R.id.titleLabel);
        // A label left empty by the layout shows the activity's title.
        if (titleLabel != null && TextUtils.isEmpty(titleLabel.getText())) {
            titleLabel.setText(activity.getTitle());
        }

        View dismissButton = activity.findViewById(R.id.dismissScreenButton);
        if (dismissButton != null) {
            dismissButton.setOnClickListener(view -> {
                if (beforeDismiss != null) {
                    beforeDismiss.run();
                }
                activity.getOnBackPressedDispatcher().onBackPressed();
            });
        }
    }
}
