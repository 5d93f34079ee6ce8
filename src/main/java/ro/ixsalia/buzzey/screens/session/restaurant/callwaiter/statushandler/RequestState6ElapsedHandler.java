/*
 * Handles the "elapsed" state. Once the icon has been laid out, it gets a single
 * Rotate3DAnimation, and the view is a plain long-press view answered by ElapsedLongPressListener.
 * The animation is not kept in a field, so cleanUp has nothing to stop.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import ro.ixsalia.buzzey.helpers.activity_flip_helper.Rotate3DAnimation;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.circle_press_listeners.ElapsedLongPressListener;
import ro.ixsalia.buzzey.views.LongPressView;

public class RequestState6ElapsedHandler implements IRequestStateChangeHandler {

    private final Context context;

    public RequestState6ElapsedHandler(Context context) {
        this.context = context;
    }

    @Override
    public void createAndStartAnimation(final ImageView ivStatus) {

        // Posted so the view's size is known when the pivot is computed
        ivStatus.post(() -> {
            // Given 0 and 720 and half the icon's width and height, e.g. 48 px for a 96 px wide
            // icon. With no repeat count it plays once over 2 s at constant speed.
            Animation fadeOut = new Rotate3DAnimation(
                    0.f,
                    720.f,
                    ivStatus.getWidth()/2.0f,
                    ivStatus.getHeight()/2.0f,
                    false);
            fadeOut.setDuration(2000);
            fadeOut.setInterpolator(new LinearInterpolator());
            ivStatus.startAnimation(fadeOut);
        });
    }

    @Override
    public View createRequestStateView() {

        LongPressView longPressView = new LongPressView(context);
        // The context must be an AppCompatActivity for this cast.
        longPressView.setLongPressListener(new ElapsedLongPressListener((AppCompatActivity) context));

        return longPressView;
    }

    /**
     * Empty because the rotation is not stored and ends by itself after one play.
     */
    @Override
    public void cleanUp() {}
}
