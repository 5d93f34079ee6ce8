/*
 * Supplies the look and touch handling for the cancelled request state. It builds a long-press
 * view with the default title, message and colour, wired to CancelledLongPressListener. It also
 * gives the circle image a single quarter-turn rotation, which cleanUp cancels if that rotation
 * was created.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.circle_press_listeners.CancelledLongPressListener;
import ro.ixsalia.buzzey.views.LongPressView;

public class RequestState9CancelledHandler implements IRequestStateChangeHandler {

    private Animation animation;

    private final Context context;

    public RequestState9CancelledHandler(Context context) {
        this.context = context;
    }

    @Override
    public void cleanUp() {
        if (animation != null && animation.isInitialized()) {
            animation.cancel();
        }
    }

    @Override
    public void createAndStartAnimation(ImageView imageCircle) {

        // Turns from 0 to 90 degrees about a pivot at 60% of the image's width and 50% of its
        // height; on a 100 by 80 pixel image the pivot is at (60, 40).
        animation = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.6f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());

        imageCircle.startAnimation(animation);

    }

    @Override
    public View createRequestStateView() {

        final LongPressView longPressView = new LongPressView(context);
        // The context must be an AppCompatActivity, or this cast throws ClassCastException.
        longPressView.setLongPressListener(new CancelledLongPressListener((AppCompatActivity) context));

        return longPressView;

    }

}
