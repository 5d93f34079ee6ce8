package ro.ixsalia.buzzey.helpers.activity_flip_helper;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

/**
 * Flips a screen's content in or out like a card turning about its vertical centre line. A flip out ends edge-on (90 degrees) and a flip in starts from the other edge
 * (-90 degrees), so flipping one screen out and the next one in looks like one turn.
 */
public abstract class ActivityFlipHelper {

    private static final long FLIP_DURATION = 300;

    public interface AnimationFinishedListener {
        void onAnimationFinished();
    }

    /**
     * The container is made visible again first, in case an earlier flip out hid it.
     */
    public static void animationIn(ViewGroup container, WindowManager windowManager, boolean deallocateInvisibleViews, AnimationFinishedListener listener) {
        container.setVisibility(View.VISIBLE);
        flip(container, windowManager, -90, 0, false, listener);
    }

    /**
     * With deallocateInvisibleViews the container is hidden once it is edge-on, so the content
     * behind the flip is not drawn while another screen is in front; otherwise it stays turned away.
     */
    public static void animationOut(ViewGroup container, WindowManager windowManager, boolean deallocateInvisibleViews, AnimationFinishedListener listener) {
        flip(container, windowManager, 0, 90, deallocateInvisibleViews, listener);
    }

    private static void flip(ViewGroup container, WindowManager windowManager, float fromDegrees, float toDegrees, boolean hidesAtEnd, AnimationFinishedListener listener) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // The display size stands in for a container that is not laid out yet.
        float centerX = (container.getWidth() > 0 ? container.getWidth() : displayMetrics.widthPixels) / 2f;
        float centerY = (container.getHeight() > 0 ? container.getHeight() : displayMetrics.heightPixels) / 2f;
        Rotate3DAnimation animation = new Rotate3DAnimation(fromDegrees, toDegrees, centerX, centerY, false);
        animation.setDuration(FLIP_DURATION);
        // Flipping out speeds up towards the edge and flipping in slows down from it.
        animation.setInterpolator(toDegrees == 0 ? new DecelerateInterpolator() : new AccelerateInterpolator());
        animation.setFillAfter(toDegrees != 0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hidesAtEnd) {
                    container.clearAnimation();
                    container.setVisibility(View.INVISIBLE);
                }
                if (listener != null) {
                    listener.onAnimationFinished();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(animation);
    }
}
