/*
 * Shows a full-size status view with an icon, a message and an optional action button, or hides it
 * entirely. The constructor inflates one layout and keeps its three views. showDataMessage makes
 * the view visible and sets the icon, tint and button from its arguments; clearDataMessage hides
 * the view and blanks its texts.
 */
package ro.ixsalia.buzzey.views.data_message;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import ro.ixsalia.buzzey.R;

public class DataMessageView extends LinearLayout {
    private ImageView dataMessageImageView;
    private AppCompatButton actionButton;
    private TextView dataMessageTextView;

    public DataMessageView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * A null label hides the button whatever the listener is; with a label but a null listener,
     * the button keeps whichever listener an earlier call set.
     */
    void showDataMessage(String message, String actionButtonLabel, View.OnClickListener buttonOnClickAction, boolean isError) {
        setVisibility(VISIBLE);

        if (isError) {
            dataMessageImageView.setImageResource(R.drawable.symbol_status_error);
            // Clearing the tint lets the error icon keep its own colours, undoing the purple tint
            // a non-error call may have left.
            ImageViewCompat.setImageTintList(dataMessageImageView, null);
        } else {
            dataMessageImageView.setImageResource(R.drawable.logo);
            ImageViewCompat.setImageTintList(dataMessageImageView,
                    ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.backgroundPurple)));
        }

        if (actionButtonLabel != null) {
            actionButton.setVisibility(VISIBLE);
            actionButton.setText(actionButtonLabel);
            if (buttonOnClickAction != null) {
                actionButton.setOnClickListener(buttonOnClickAction);
            }
        } else {
            actionButton.setVisibility(GONE);
        }

        dataMessageTextView.setText(message);
    }

    /**
     * The button's click listener is not removed here, so it stays attached until a later call
     * replaces it.
     */
    void clearDataMessage() {
        setVisibility(GONE);
        actionButton.setVisibility(GONE);
        actionButton.setText("");
        dataMessageTextView.setText("");
    }

    /**
     * Inflates the custom data message view and loads the layout views.
     */
    private void initialize(Context context) {
        // Attaching to this view makes the layout's views children of this LinearLayout, so the
        // lookups below find them.
        View dataMessageView = LayoutInflater.from(context).inflate(R.layout.custom_view_data_message, this, true);
        dataMessageImageView = dataMessageView.findViewById(R.id.image);
        actionButton = dataMessageView.findViewById(R.id.actionButton);
        dataMessageTextView = dataMessageView.findViewById(R.id.text);
    }
}
