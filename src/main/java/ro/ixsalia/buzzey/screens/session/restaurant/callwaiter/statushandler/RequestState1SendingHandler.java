/*
 * Handles the "sending" state. The status icon spins steadily, and the view shown is a red circle
 * titled with the cancel string whose long press is handled by SendingLongPressListener. The
 * handler keeps the icon it animated until cleanUp, which stops the spin and drops that reference.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.circle_press_listeners.SendingLongPressListener;
import ro.ixsalia.buzzey.views.LongPressView;

public class RequestState1SendingHandler implements IRequestStateChangeHandler {

    private final Context context;
    private Animation animation;
    private ImageView ivStatus;

    public RequestState1SendingHandler(Context context) {
        this.context = context;
    }

    @Override
    public void createAndStartAnimation(ImageView ivStatus) {

        // Kept so cleanUp can release it; nothing else in this class reads it.
        this.ivStatus = ivStatus;

        // One full turn around the icon's own centre (0.5 of its width and height), 500 ms per
        // turn at constant speed, repeating forever.
        animation = new RotateAnimation(
                0,
                360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        ivStatus.startAnimation(animation);
    }

    @Override
    public View createRequestStateView() {
        LongPressView longPressView = new LongPressView(context);

        longPressView.setTitle(context.getString(R.string.cancel));
        longPressView.setMessage(context.getString(R.string.touch_to_cancel_call));
        longPressView.setCircleColor(LongPressView.COLOR_CIRCLE_BACKGROUND_RED);
        // Requires the context to be an AppCompatActivity, or the cast throws.
        longPressView.setLongPressListener(new SendingLongPressListener((AppCompatActivity) context));

        return longPressView;
    }

    @Override
    public void cleanUp() {

        if(animation != null
                && animation.isInitialized()) {

            // Repeat count drops to 0 and the animation is reset before cancel, so if this same
            // object were started again it would play one turn instead of looping.
            animation.setRepeatMode(Animation.RESTART);
            animation.setRepeatCount(0);
            animation.reset();
            animation.cancel();
        }

        // Releases the icon reference so this handler no longer holds the view.
        if(ivStatus != null) {
            ivStatus = null;
        }
    }
}
