/*
 * Image view that picks an animation from the status drawable passed to setImageResource. Several
 * states loop: each run's stop callback starts the next run while isAnimationActive is true.
 * onDetachedFromWindow clears that flag and cancels both the view animation and the property
 * animator, which ends the chain. The error and cancelled states run a fixed sequence, and the
 * elapsed state plays a posted 3D rotation. All property animations share the view's single
 * ViewPropertyAnimator, so each setListener call replaces the callback left there by the previous
 * state.
 */
package ro.ixsalia.buzzey.views;

import android.animation.Animator;
import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.SimpleAnimatorListener;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.activity_flip_helper.Rotate3DAnimation;

public class StatusIconView extends AppCompatImageView {

    /**
     * Gate checked by every looping callback; each recognized drawable sets it and only detaching
     * clears it.
     */
    private boolean isAnimationActive = false;

    public StatusIconView(Context context) {
        super(context);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);

        // Any drawable outside the handled ones is shown with no change to animations or to the
        // flag.
        if(resId == R.drawable.symbol_status_not_sent) {
            isAnimationActive = true;
            // Starting at -4 dp and animating to +4 dp gives the first leg a full 8 dp swing;
            // later legs alternate between those two points every 500 ms.
            setTranslationY(-DisplayHelper.dpToPx(getContext(), 4));
            startStatusNotSentAnimation(false);
        }
        else if(resId == R.drawable.symbol_status_waiting || resId == R.drawable.symbol_status_approved) {
            isAnimationActive = true;
            setTranslationY(0);
            startStatusSendingAnimation();
        }
        else if(resId == R.drawable.symbol_status_error) {
            isAnimationActive = true;
            startStatusErrorAnimation();
        }
        else if(resId == R.drawable.symbol_status_sent) {
            isAnimationActive = true;
            setTranslationY(0);
            startStatusSentAnimation(true);
        }
        else if(resId == R.drawable.symbol_status_cancelled) {
            isAnimationActive = true;
            setTranslationY(0);
            startStatusCancelledAnimation();
        }
        else if(resId == R.drawable.symbol_status_elapsed) {
            isAnimationActive = true;
            setAlpha(1f);
            setVisibility(VISIBLE);
            setTranslationY(0);
            startStatusDoneAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before cancelling, so any stop callback that runs afterwards starts nothing.
        isAnimationActive = false;

        clearAnimation();
        animate().cancel();

        super.onDetachedFromWindow();
    }

    private void startStatusNotSentAnimation(boolean reverse) {
        animate().
                translationY(DisplayHelper.dpToPx(getContext(), reverse ? -4f : 4f))
                .setDuration(500)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStop(Animator animation) {
                if(isAnimationActive) {
                    startStatusNotSentAnimation(!reverse);
                }
            }
        })
                .start();
    }

    private void startStatusSendingAnimation() {
        // Rotation resets to 0 on every lap, so each 0 to 360 turn repeats over 1000 ms at
        // constant speed instead of accumulating.
        setTranslationY(0);
        setRotation(0);
        animate()
                .rotation(360)
                .setDuration(1000)
                .setInterpolator(new LinearInterpolator())
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStop(Animator animation) {
                        if (isAnimationActive) {
                            startStatusSendingAnimation();
                        }
                    }
                })
                .start();
    }

    private void startStatusErrorAnimation() {
        final int bounceIterations = 2;

        // bounceIterations is passed as a dp count, so the icon travels from -2 dp to +2 dp.
        int translation = DisplayHelper.dpToPx(getContext(), bounceIterations);
        setTranslationY(-translation);

        // The null listener removes any looping callback left on the shared animator by a previous
        // state, so the bounce runs once.
        this.animate()
                .translationY(translation)
                .setDuration(500)
                .setInterpolator(new StatusIconBounceInterpolator())
                .setListener(null)
                .start();
    }

    private void startStatusSentAnimation(boolean hide) {

        // Alpha alternates between 0.05 and 0.7 in 1000 ms legs; a call with true starts with the
        // fade toward 0.05.
        this.animate()
                .alpha(hide ? 0.05f : 0.7f)
                .setDuration(1000)
                .setInterpolator(new LinearInterpolator())
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStop(Animator animation) {
                        if (isAnimationActive) {
                            startStatusSentAnimation(!hide);
                        }
                    }
                })
                .start();
    }

    private void startStatusCancelledAnimation() {

        // Wiggles to 45, -45, 45 and back to 0 degrees at 500 ms per step. Each step is nested in
        // the previous step's stop callback, and the last step clears the listener so nothing
        // follows.
        this.animate()
                .rotation(45)
                .setDuration(500)
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStop(Animator animation) {
                        if (isAnimationActive) {
                            animate().rotation(-45)
                                    .setDuration(500)
                                    .setListener(new SimpleAnimatorListener() {
                                        @Override
                                        public void onAnimationStop(Animator animation) {
                                            if(isAnimationActive) {
                                                animate().rotation(45)
                                                        .setDuration(500)
                                                        .setListener(new SimpleAnimatorListener() {
                                                            @Override
                                                            public void onAnimationStop(Animator animation) {
                                                                if(isAnimationActive) {
                                                                    animate().rotation(0)
                                                                            .setDuration(500)
                                                                            .setListener(null)
                                                                            .start();
                                                                }
                                                            }
                                                        })
                                                        .start();
                                            }
                                        }
                                    })
                                    .start();
                        }
                    }
                })
                .start();
    }

    private void startStatusDoneAnimation() {
        // Posted so getWidth and getHeight are read after layout, letting the 0 to 720 degree turn
        // over 2000 ms pivot on the real center.
        post(() -> {
            Animation animation = new Rotate3DAnimation(
                    0,
                    720,
                    getWidth() / 2f,
                    getHeight() / 2f,
                    false);
            animation.setDuration(2000);
            animation.setInterpolator(new LinearInterpolator());
            startAnimation(animation);
        });
    }

    /**
     * Damped cosine f(t) = 1 - e^(-t/3) * cos(20t): it starts at 0, reaches about 1.95 at t ≈
     * 0.157 where the cosine is -1, and is near 0.71 at t = 1, so the icon overshoots and swings
     * around its target during the bounce.
     */
    private static class StatusIconBounceInterpolator implements Interpolator {

        final double mAmplitude;
        final double mFrequency;

        StatusIconBounceInterpolator() {
            mAmplitude = 3.0;
            mFrequency = 10.0 * 2;
        }

        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) * Math.cos(mFrequency * time) + 1);
        }
    }

}
