/*
 * Handles the "seen" state. The icon rocks back and forth, and the view is a progress block seeded
 * from the shared call-waiter request's promised time. When the application has a seen timer, the
 * view also gets that timer's elapsed minutes. Both values are read at the moment the view is
 * built.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.model.session_requests.CallWaiterRequest;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.SeenTimer;
import ro.ixsalia.buzzey.views.CircleProgressBlockView;

public class RequestState5SeenHandler implements IRequestStateChangeHandler {

    private final Context context;
    private Animation animation;

    public RequestState5SeenHandler(Context context) {
        this.context = context;
    }

    @Override
    public void createAndStartAnimation(ImageView ivStatus) {

        // Swings a quarter turn (0 to 90 degrees) around a point at 60% of the icon's width and
        // half its height. Each swing takes 1.5 s at constant speed, reversing forever.
        animation = new RotateAnimation(
                0,
                90,
                RotateAnimation.RELATIVE_TO_SELF, 0.6f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        ivStatus.startAnimation(animation);
    }

    @Override
    public View createRequestStateView(){

        // The application object must be a BuzzeyApplication, otherwise this cast throws.
        BuzzeyApplication application = (BuzzeyApplication) context.getApplicationContext();

        CircleProgressBlockView circleProgressBlockView = new CircleProgressBlockView(context);
        // Read from the shared request when the view is built and handed to the view as its
        // starting minutes count.
        int promisedTime = CallWaiterRequest.getSharedRequest().getPromisedTime();
        circleProgressBlockView.setInitialMinutesCount(promisedTime);

        SeenTimer seenTimer = application.getSeenTimer();
        // Without a seen timer, setElapsedMinutes is not called on the view.
        if (seenTimer != null) {
            circleProgressBlockView.setElapsedMinutes(seenTimer.getElapsedMinutes());
        }

        return  circleProgressBlockView;
    }

    @Override
    public void cleanUp() {

        // Stops the rocking if it has started.
        if (animation != null && animation.isInitialized()) {
            animation.cancel();
        }
    }
}
