/*
 * Status strip that follows the BillStatus singleton: onFinishInflate registers it as an observer
 * and destroy removes it. Each property change reads the current BillStatusState, replaces the
 * icon with a fresh StatusIconView, sets the message text and reports a button state code to the
 * CancelButtonVisibilityListener. That listener must be set before the first change arrives,
 * because setStatus calls it unconditionally.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatus;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatusState;

public class StatusView extends FrameLayout implements PropertyChangeListener {

    private TextView mText;
    private StatusIconView mIcon;
    private CancelButtonVisibilityListener mButtonVisibilityListener;

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        BillStatus.getInstance().addObserver(this);

        // The cast requires LinearLayout params; the 56 dp bottom margin is applied only when the
        // view already has layout params.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        if(params != null) {
            params.bottomMargin = DisplayHelper.dpToPx(getContext(), 56);
        }

        mText = findViewById(R.id.status_message);
    }

    /**
     * Ignores the event's contents and rereads the singleton's current state.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        setStatus(BillStatus.getInstance().getCurrentState());
    }

    public void destroy() {
        BillStatus.getInstance().removeObserver(this);
    }

    private void createIconView() {
        mIcon = new StatusIconView(getContext());

        // A 20 dp square icon is inserted at index 0 of the text's parent, ahead of the text; that
        // parent must be a LinearLayout for the gravity cast that follows.
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(DisplayHelper.dpToPx(getContext(), 20), DisplayHelper.dpToPx(getContext(), 20));

        mIcon.setAdjustViewBounds(true);
        mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ((ViewGroup) mText.getParent()).addView(mIcon, 0, iconParams);
        ((LinearLayout.LayoutParams) mIcon.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
    }

    private void setStatus(BillStatusState state) {
        Context contextThemeWrapper = getContext();

        // The old icon's view animation, such as the elapsed rotation, is cancelled and the icon
        // is removed so only one icon sits beside the text; a new icon is then built even when
        // nothing was removed.
        if (mIcon != null) {
            Animation animation = mIcon.getAnimation();

            if (animation != null) {
                animation.cancel();
            }

            ViewGroup parent = (ViewGroup) mText.getParent();
            if (parent != null) {
                parent.removeView(mIcon);
                mIcon = null;
            }
        }

        createIconView();
        mIcon.setImageResource(state.getDrawableId());

        // For a final processing error with extra text, the state message and that text are joined
        // with a single space.
        if(state == BillStatusState.FINAL_ERROR_PROCESSING && BillStatus.getInstance().getProcessingErrorText() != null) {
            mText.setText(TextUtils.concat(contextThemeWrapper.getString(state.getMessage()), " ", BillStatus.getInstance().getProcessingErrorText()));
        }else {
            mText.setText(state.getMessage());
        }

        // Button state codes are 1 for sending, sent, error cancelling, approved, processing and
        // error checking, 2 for cancelling, 3 for completed and 0 for any other state.
        int buttonVisibilityState = 0;

        if(state == BillStatusState.SENDING ||
                state == BillStatusState.SENT ||
                state == BillStatusState.ERROR_CANCELLING ||
                state == BillStatusState.APPROVED ||
                state == BillStatusState.PROCESSING ||
                state == BillStatusState.ERROR_CHECKING) {
            buttonVisibilityState = 1;
        }else if(state == BillStatusState.CANCELLING) {
            buttonVisibilityState = 2;
        }else if(state == BillStatusState.COMPLETED) {
            buttonVisibilityState = 3;
        }

        mButtonVisibilityListener.showButtonsState(buttonVisibilityState);
    }

    public void setCancelButtonVisibilityListener(CancelButtonVisibilityListener cancelButtonVisibilityListener) {
        this.mButtonVisibilityListener = cancelButtonVisibilityListener;
    }

    public interface CancelButtonVisibilityListener {
        void showButtonsState(int state);
    }
}
