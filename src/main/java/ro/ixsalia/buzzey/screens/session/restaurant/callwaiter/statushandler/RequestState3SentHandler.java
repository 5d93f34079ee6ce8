/*
 * Handles the "sent" state. The status icon pulses its opacity without end, and the view is a red
 * cancel circle whose long press goes to SentLongPressListener. cleanUp stops the pulse.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.circle_press_listeners.SentLongPressListener;
import ro.ixsalia.buzzey.views.LongPressView;

public class RequestState3SentHandler implements IRequestStateChangeHandler {

    private final Context context;
    private Animation animation;

    public RequestState3SentHandler(Context context) {
        this.context = context;
    }

    @Override
    public void createAndStartAnimation(ImageView ivStatus) {

        // Fades from 20% to full opacity over 1.5 s, then back, forever.
        animation = new AlphaAnimation(0.2f, 1.f);
        animation.setDuration(1500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        // The view's own alpha multiplies the animated one, so it is reset to full first. A
        // leftover value such as 0.5 would cap the pulse at half opacity.
        ivStatus.setAlpha(1.0f);
        ivStatus.startAnimation(animation);
    }

    @Override
    public View createRequestStateView() {

        LongPressView longPressView = new LongPressView(context);
        longPressView.setTitle(context.getString(R.string.cancel));
        longPressView.setMessage(context.getString(R.string.touch_to_cancel_call));
        longPressView.setCircleColor(LongPressView.COLOR_CIRCLE_BACKGROUND_RED);
        // Casts the context, so it must be an AppCompatActivity.
        longPressView.setLongPressListener(new SentLongPressListener((AppCompatActivity) context));

        return longPressView;
    }

    @Override
    public void cleanUp() {

        // Cancels only an animation that exists and has been initialized.
        if(animation != null && animation.isInitialized()) {
            animation.cancel();
        }
    }
}
