/*
 * A frame that swaps its own children for a DataMessageView overlay. After inflation it appends
 * that overlay as a full-size child. Each toggleDataMessage call either hides every other child
 * and shows the message, or shows them again and clears it. Every overload resolves string
 * resources or fills in nulls, then calls the four-argument form.
 */
package ro.ixsalia.buzzey.views.data_message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DataMessageViewLayout extends FrameLayout {
    private DataMessageView dataMessageView;

    public DataMessageViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // This runs after the XML children are added, so the overlay becomes the last child and is
        // drawn above them. toggleDataMessage needs this to have run, since the field is set only
        // here.
        createAndAddDataMessageView();
    }

    public void toggleDataMessage(String message, String actionButtonLabel, View.OnClickListener buttonOnClickAction, boolean isError) {
        // Either value being non-null shows the overlay; a null message with a label still shows
        // the button. Both null restores the content.
        if (message != null || actionButtonLabel != null) {
            setContentViewsVisibility(GONE);
            dataMessageView.showDataMessage(message, actionButtonLabel, buttonOnClickAction, isError);
        } else {
            setContentViewsVisibility(VISIBLE);
            dataMessageView.clearDataMessage();
        }
    }

    public void toggleDataMessage(String message, boolean isError) {
        toggleDataMessage(message, null, null, isError);
    }

    public void toggleDataMessage(int messageStringResource, int actionButtonLabelStringResource, View.OnClickListener buttonOnClickAction, boolean isError) {
        Context context = dataMessageView.getContext();
        // Both ids are resolved to strings, so this form always shows a button.
        toggleDataMessage(context.getString(messageStringResource), context.getString(actionButtonLabelStringResource), buttonOnClickAction, isError);
    }

    public void toggleDataMessage(int messageStringResource, boolean isError) {
        Context context = dataMessageView.getContext();
        toggleDataMessage(context.getString(messageStringResource), isError);
    }

    public void toggleDataMessage() {
        toggleDataMessage(null, false);
    }

    private void setContentViewsVisibility(int visibility) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);

            // The overlay is matched by identity, so it keeps its own visibility, which
            // showDataMessage and clearDataMessage set.
            if (childView != dataMessageView) {
                childView.setVisibility(visibility);
            }
        }
    }

    private void createAndAddDataMessageView() {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        dataMessageView = new DataMessageView(getContext());
        addView(dataMessageView, layoutParams);
    }
}
