/*
 * Runs looping view effects and plays groups of value animators together or one after another. The
 * rotate, oscillate, bounce, wiggle and fade effects each reset the view and then post their first
 * pass to the view's queue. Every pass cancels the previous animator and records its new one in a
 * shared weak map keyed by view. From its stop callback it starts the next pass until the count is
 * spent, then resets the view. Through the map, stopViewAnimation can find and cancel whichever
 * animator currently drives a view.
 */
package ro.ixsalia.buzzey.helpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.WeakHashMap;

import ro.ixsalia.buzzey.components.SimpleAnimatorListener;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.activity_flip_helper.Rotate3DAnimation;

public abstract class AnimationHelper {

    public static void animateSimultaneously(long duration, Interpolator interpolator, Runnable animationEndCallback, ValueAnimator... animators){
        animate(true, duration, interpolator, animationEndCallback, animators);
    }

    public static void animateInCascade(long duration, Interpolator interpolator, Runnable animationEndCallback, ValueAnimator... animators){
        animate(false, duration, interpolator, animationEndCallback, animators);
    }

    /**
     * Maps each view to the property animator currently driving it. Weak keys keep the map from
     * holding views alive after they are dropped.
     */
    private static final WeakHashMap viewAnimatorWeakHashMap;

    static{
        viewAnimatorWeakHashMap = new WeakHashMap();
    }

    public static void rotateView(View view, float rotation, long duration, int times) {
        clearViewAnimation(view);

        // Posting defers the first pass until the view's queue runs it, after the reset above has
        // taken effect.
        view.post(() -> performViewRotation(view, rotation, duration, times));
    }

    public static void oscillateView(View view, int duration, int times){
        clearViewAnimation(view);
        
        view.post(() -> performViewOscillation(view, duration, times));
    }
    
    public static void flipView(View view, int duration, int times){
        clearViewAnimation(view);
        
        // Turns 360 degrees per requested turn about the view's centre, using the view's size at
        // call time; times 2 ends at 720. It is not stored in the map, and clearAnimation in
        // stopViewAnimation cancels it.
        final Rotate3DAnimation rotate = new Rotate3DAnimation(0, 360 * times, view.getWidth() / 2.0f, view.getHeight() / 2.0f, false);

        rotate.setDuration(duration);
        rotate.setInterpolator(new LinearInterpolator());
    
        view.post(() -> view.startAnimation(rotate));
    }
    
    public static void bounceView(View view, int duration, int times){
        clearViewAnimation(view);
        
        view.post(() -> performViewBounce(view, duration, times));
    }
    
    public static void wiggleView(View view, int duration, int times){
        clearViewAnimation(view);
        
        view.post(() -> performViewWiggle(view, duration, times));
    }
    
    public static void fadeView(View view, int duration, int times){
        clearViewAnimation(view);
        
        view.post(() -> performViewFade(view, duration, times));
    }
    
    /**
     * Stops any running animation, then puts alpha back to 1 and translationX, translationY and
     * rotation back to 0.
     */
    public static void clearViewAnimation(View view){
        // Stopping comes first so that a running animator cannot move the view again after the
        // reset.
        stopViewAnimation(view);
        clearViewTransformations(view);
    }
    
    private static void stopViewAnimation(View view) {
        // Cancels view animations such as the flip, which are not stored in the map.
        view.clearAnimation();
        
        ViewPropertyAnimator animator = (ViewPropertyAnimator)viewAnimatorWeakHashMap.get(view);
        
        if(animator != null) {
            // Detaching the listener before cancel keeps the cancel from reaching the stop
            // callback and starting another pass.
            animator.setListener(null);
            animator.cancel();
            
            viewAnimatorWeakHashMap.remove(view);
        }
    }
    
    private static void clearViewTransformations(View view) {
        view.setAlpha(1.0f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        
        view.setRotation(0f);
    }
    
    /**
     * Makes times + 1 passes, each adding rotation to the current angle. With rotation 90 and
     * times 3 the view turns 0, 90, 180, 270, 360, and the final reset returns it to 0.
     */
    private static void performViewRotation(View view, float rotation, long duration, int times) {
        stopViewAnimation(view);
        
        ViewPropertyAnimator animator = view.animate()
            .rotation(view.getRotation() + rotation)
            .setDuration(duration)
            .setInterpolator(new LinearInterpolator());
        
        viewAnimatorWeakHashMap.put(view, animator);
        
        animator.setListener(new SimpleAnimatorListener() {
        
            @Override
            public void onAnimationStop(Animator animation) {
            
                animator.setListener(null);
                
                
                if (times > 0) {
                    performViewRotation(view, rotation, duration, times - 1);
                }
                else
                    clearViewAnimation(view);
            }
        });
        
        animator.start();
    }
    
    private static void performViewOscillation(View view, int duration, int times) {
        stopViewAnimation(view);

        // Aims at -45 when the angle is 0 or positive and at +45 otherwise. After the reset the
        // view swings 0 to -45, then -45 to +45 and back, and each leg takes the full duration.
        ViewPropertyAnimator animator = view.animate()
            .rotation((view.getRotation() >= 0f ? -1 : 1) * 45f)
            .setDuration(duration)
            .setInterpolator(new LinearInterpolator());

        viewAnimatorWeakHashMap.put(view, animator);

        animator.setListener(new SimpleAnimatorListener() {
            
            @Override
            public void onAnimationStop(Animator animation) {
    
                animator.setListener(null);
    
    
                if (times > 0) {
                    performViewOscillation(view, duration, times - 1);
                }
                else
                    clearViewAnimation(view);
            }
        });
        
        animator.start();
    }
    
    private static void performViewBounce(View view, int duration, int times) {
        stopViewAnimation(view);
        
        // Moves 4 dp and flips direction on each pass by the sign of the current offset. Starting
        // from 0 after the reset, it goes to -4 dp, then +4 dp, then -4 dp.
        ViewPropertyAnimator animator = view.animate()
            .translationY(DisplayHelper.dpToPx(view.getContext(), (view.getTranslationY() >= 0 ? -1 : 1) * 4f))
            .setDuration(duration)
            .setInterpolator(new AccelerateDecelerateInterpolator());
        
        viewAnimatorWeakHashMap.put(view, animator);
        
        animator.setListener(new SimpleAnimatorListener() {
        
            @Override
            public void onAnimationStop(Animator animation) {
    
                animator.setListener(null);
            
                if (times > 0) {
                    performViewBounce(view, duration, times - 1);
                }
                else
                    clearViewAnimation(view);
            }
        });
        
        animator.start();
    }
    
    private static void performViewWiggle(View view, int duration, int times) {
        stopViewAnimation(view);
        
        // Same alternation as the bounce but along X: 0, -4 dp, +4 dp, -4 dp.
        ViewPropertyAnimator animator = view.animate()
            .translationX(DisplayHelper.dpToPx(view.getContext(), (view.getTranslationX() >= 0 ? -1 : 1) * 4f))
            .setDuration(duration)
            .setInterpolator(new AccelerateDecelerateInterpolator());
        
        viewAnimatorWeakHashMap.put(view, animator);
        
        animator.setListener(new SimpleAnimatorListener() {
        
            @Override
            public void onAnimationStop(Animator animation) {
    
                animator.setListener(null);
            
                if (times > 0) {
                    performViewWiggle(view, duration, times - 1);
                }
                else
                    clearViewAnimation(view);
            }
        });
        
        animator.start();
    }
    
    private static void performViewFade(View view, int duration, int times) {
        stopViewAnimation(view);
        
        // Alternates between nearly transparent and 0.7. From the reset alpha of 1 it goes to
        // 0.05, then 0.7, then 0.05.
        float destinationAlpha = view.getAlpha() > 0.5f ? 0.05f : 0.7f;
        
        ViewPropertyAnimator animator = view.animate()
            .alpha(destinationAlpha)
            .setDuration(duration)
            .setInterpolator(new LinearInterpolator());
        
        viewAnimatorWeakHashMap.put(view, animator);
        
        animator.setListener(new SimpleAnimatorListener() {
        
            @Override
            public void onAnimationStop(Animator animation) {
    
                animator.setListener(null);
            
                if (times > 0) {
                    performViewFade(view, duration, times - 1);
                }
                else
                    clearViewAnimation(view);
            }
        });
        
        animator.start();
    }
    
    // Private ---------------------------------------------------------------------------------------------

    private static void animate(boolean simultaneously, long duration, Interpolator interpolator, Runnable animationEndCallback, ValueAnimator... animators){
        // setDuration on the set applies to each child, so three 300 ms animators last 300 ms
        // together or 900 ms in cascade.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(interpolator);

        if(simultaneously)
            animatorSet.playTogether(animators);
        else
            animatorSet.playSequentially(animators);

        animatorSet.addListener(new SimpleAnimatorListener() {

            @Override
            public void onAnimationStop(Animator animation) {
                // Runs without a null check, so animationEndCallback must not be null.
                animationEndCallback.run();
            }
        });

        animatorSet.start();
    }

    /**
     * Reports each animated integer between from and to to the callback on every update.
     */
    public static class IntValueAnimator extends ValueAnimator{

        public IntValueAnimator(int from, int to, OneParameterRunnable<Integer> onUpdated){
            super();

            setIntValues(from, to);

            addUpdateListener(animator -> {
                // setIntValues makes getAnimatedValue return a boxed Integer, which the cast
                // unboxes.
                int currentValue = (int)getAnimatedValue();

                onUpdated.run(currentValue);
            });
        }
    }
    
    public static class FloatValueAnimator extends ValueAnimator {
        
        public FloatValueAnimator(float from, float to, OneParameterRunnable<Float> onUpdated){
            super();

            setFloatValues(from, to);

            addUpdateListener(animator -> {
                float currentValue = (float)getAnimatedValue();

                onUpdated.run(currentValue);
            });
        }
    }
}
