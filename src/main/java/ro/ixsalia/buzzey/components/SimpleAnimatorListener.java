package ro.ixsalia.buzzey.components;

import android.animation.Animator;

/**
 * AnimatorListener with a single hook, onAnimationStop, called when the animation ends. A cancelled
 * animation also ends, so onAnimationCancel runs first and onAnimationStop after it.
 */
public abstract class SimpleAnimatorListener implements Animator.AnimatorListener {

    public abstract void onAnimationStop(Animator animation);

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        onAnimationStop(animation);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
