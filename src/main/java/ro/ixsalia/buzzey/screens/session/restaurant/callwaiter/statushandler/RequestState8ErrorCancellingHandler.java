/*
 * Supplies the look and touch handling for the error-while-cancelling request state. It builds a
 * red long-press view titled with the cancel text and a touch-to-cancel message, and passes its
 * long presses to ErrorCancellingLongPressListener. It also bounces the circle image vertically.
 * The animation is kept in a field so that cleanUp can stop it.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.circle_press_listeners.ErrorCancellingLongPressListener;
import ro.ixsalia.buzzey.views.LongPressView;

public class RequestState8ErrorCancellingHandler implements IRequestStateChangeHandler {

    private Animation animation;

    private final Context context;
    /**
     * Screen density that turns the 5-unit bounce offset into pixels; at density 2 the circle
     * moves from -10 to 10 pixels.
     */
    private final float density;

    public RequestState8ErrorCancellingHandler(Context context, float density) {
        this.context = context;
        this.density = density;

    }

    @Override
    public void cleanUp() {
        // The null check covers a cleanUp call made before createAndStartAnimation has ever run.
        if (animation != null && animation.isInitialized()) {
            animation.cancel();
        }
    }

    @Override
    public void createAndStartAnimation(ImageView imageCircle) {

        animation = new TranslateAnimation(0, 0, -5 * density, 5 * density);
        animation.setDuration(500);
        animation.setInterpolator(new BounceInterpolator());
        // Reverse mode only acts when a repeat count is set, and none is set here, so the 500 ms
        // bounce plays once.
        animation.setRepeatMode(Animation.REVERSE);

        imageCircle.startAnimation(animation);

    }

    @Override
    public View createRequestStateView() {

        final LongPressView longPressView = new LongPressView(context);
        longPressView.setTitle(context.getString(R.string.cancel));
        longPressView.setMessage(context.getString(R.string.touch_to_cancel_call));
        longPressView.setCircleColor(LongPressView.COLOR_CIRCLE_BACKGROUND_RED);
        // The context must be an AppCompatActivity, or this cast throws ClassCastException.
        longPressView.setLongPressListener(new ErrorCancellingLongPressListener((AppCompatActivity) context));

        return longPressView;

    }

}
