/*
 * Handles the "error while sending" state. The status icon makes a single bouncing drop, and the
 * view is a plain long-press view answered by ErrorSendingLongPressListener. cleanUp cancels the
 * drop if it has started.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.circle_press_listeners.ErrorSendingLongPressListener;
import ro.ixsalia.buzzey.views.LongPressView;

public class RequestState2ErrorSendingHandler implements IRequestStateChangeHandler {

    private final Context context;
    private final float density;
    private Animation animation;

    public RequestState2ErrorSendingHandler(Context context, float density) {

        this.context = context;
        this.density = density;
    }

    @Override
    public void createAndStartAnimation(ImageView ivStatus) {

        // Travels from 5 dp above to 5 dp below rest. No repeat count is set, so it plays once
        // over 500 ms, and the BounceInterpolator makes it settle with bounces at the bottom.
        animation = new TranslateAnimation(0.f, 0.f, -5 * density, 5 * density);
        animation.setDuration(500);
        animation.setInterpolator(new BounceInterpolator());
        animation.setRepeatMode(Animation.REVERSE);
        ivStatus.startAnimation(animation);
    }

    @Override
    public View createRequestStateView() {

        LongPressView longPressView = new LongPressView(context);
        // The context must be an AppCompatActivity for this cast.
        longPressView.setLongPressListener(new ErrorSendingLongPressListener((AppCompatActivity) context));

        return longPressView;
    }

    @Override
    public void cleanUp() {

        // Does nothing when called before any animation was created or started.
        if(animation != null && animation.isInitialized()) {
            animation.cancel();
        }
    }
}
