/*
 * Feedback panel inflated from its own layout, with a title and either a fixed message or an input
 * field. A null message shows the field and hides the message label, forwards each edit to the
 * optional runnable and requests focus on the field after 600 ms. A non-null message shows only
 * the label.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.SimpleTextWatcher;

public class UserFeedbackView extends LinearLayout {
    private TextView titleTextView, messageTextView;
    private EditText messageEditText;
    private Runnable textChangedRunnable;

    /**
     * Reads the input field even when it is hidden, which is the case when a message was given.
     */
    public String getMessage() {
        return messageEditText.getText().toString();
    }

    public UserFeedbackView(Context context, String title, String message) {
        super(context);

        initialize(context, title, message);
    }

    public UserFeedbackView(Context context, String title) {
        super(context);

        initialize(context, title, null);
    }

    /**
     * Must run before the overload below uses the three views it looks up.
     */
    private void initialize(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.custom_view_user_feedback, this, true);
        titleTextView = root.findViewById(R.id.titleLabel);
        messageTextView = root.findViewById(R.id.messageLabel);
        messageEditText = root.findViewById(R.id.messageField);
    }

    private void initialize(Context context, String title, String message) {
        initialize(context);

        titleTextView.setText(title);
        messageTextView.setText(message);

        messageTextView.setVisibility(message != null ? VISIBLE : GONE);
        messageEditText.setVisibility(message != null ? GONE : VISIBLE);

        if (message == null) {
            messageEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void textChanged(String str) {
                    // The runnable is read on each edit, so one set later through
                    // setTextChangedRunnable still takes effect; while it is null, edits are
                    // ignored.
                    if (textChangedRunnable != null) {
                        textChangedRunnable.run();
                    }
                }
            });

            messageEditText.postDelayed(()->{
                messageEditText.requestFocus();
            }, 600);
        }
    }

    public void setTextChangedRunnable(Runnable textChangedRunnable) {
        this.textChangedRunnable = textChangedRunnable;
    }
}
