/*
 * Handles the "cancelling" state. The icon spins steadily while the view is a long-press view with
 * an empty title and message and no long-press listener set. cleanUp stops the spin.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import ro.ixsalia.buzzey.views.LongPressView;

public class RequestState7CancellingHandler implements IRequestStateChangeHandler {

    private final Context context;
    private Animation animation;

    public RequestState7CancellingHandler(Context context) {
        this.context = context;
    }

    @Override
    public void createAndStartAnimation (ImageView ivStatus) {

        // One full turn around the icon's centre every 500 ms, linear and repeating forever, the
        // same spin as the sending state.
        animation = new RotateAnimation(
                0,
                360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        ivStatus.startAnimation(animation);
    }

    @Override
    public View createRequestStateView() {

        LongPressView longPressView = new LongPressView(context);
        // Both texts are set to empty strings, and no listener is attached in this handler.
        longPressView.setTitle("");
        longPressView.setMessage("");

        return longPressView;
    }

    @Override
    public void cleanUp() {

        // Cancels only a spin that has been created and initialized.
        if(animation != null && animation.isInitialized()) {
            animation.cancel();
        }
    }
}
