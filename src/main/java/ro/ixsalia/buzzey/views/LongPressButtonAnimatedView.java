/*
 * Plays a hint telling the user to hold a button: a panel fades in, a hand slides onto a button
 * while a frame-by-frame press animation runs, and this repeats three times before the panel fades
 * out. The frames are decoded once, on a background thread, into a static AnimationDrawable shared
 * by every instance. Completion handlers run on the main thread, and callers that arrive during a
 * load are queued. The number of frames and their duration are scaled to fit about 30% of the free
 * heap. showAnimated drives the sequence: vibrate and sound, fade in, load or reuse the frames,
 * then start the hand and frame animations on a timer.
 */
package ro.ixsalia.buzzey.views;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.SimpleAnimatorListener;
import ro.ixsalia.buzzey.helpers.AudioHelper;
import ro.ixsalia.buzzey.helpers.BitmapHelper;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.ResourcesHelper;

/**
 * Custom view which plays a button press animation with a moving hand, together with a message telling the user
 * to hold the button.
 */
public class LongPressButtonAnimatedView extends LinearLayout {
    /**
     * Static and shared by every instance, so the frames are decoded only once per process.
     */
    private static AnimationDrawable framesDrawable;
    private static boolean framesLoading;
    /**
     * Handlers from callers that asked while a load was running; they are drained on the main
     * thread when the load ends.
     */
    private static final List<Runnable> pendingCompletionHandlers = new ArrayList<>();
    /**
     * Target decode size, set by each instance from 150 dp and read by the loader thread.
     */
    private static int imageSidePx;

    private Context context;
    private ImageView buttonFramesImageView;
    private ImageView handImageView;
    private TextView messageTextView;
    /**
     * Counts finished rounds of the frame animation; it is reset on each showAnimated.
     */
    private int numberOfAnimationRepetitions = 0;

    public LongPressButtonAnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View contentView = layoutInflater.inflate(R.layout.custom_view_long_press_button_animation, this, true);

        buttonFramesImageView = contentView.findViewById(R.id.buttonFramesImageView);
        handImageView = contentView.findViewById(R.id.handImageView);
        messageTextView = contentView.findViewById(R.id.messageTextView);

        imageSidePx = DisplayHelper.dpToPx(context, 150);
    }

    /**
     * Heap still obtainable: the maximum heap minus what is in use. For example, a 256 MB maximum
     * with 40 MB used gives 216 MB.
     */
    private static long freeMemoryByteCount() {
        final Runtime runtime = Runtime.getRuntime();
        final long usedMemoryByteCount = runtime.totalMemory() - runtime.freeMemory();
        final long maxMemoryByteCount = runtime.maxMemory();

        return maxMemoryByteCount - usedMemoryByteCount;
    }

    public static void loadFrames(final Context context, final Runnable completionHandler) {
        // A non-null drawable with framesLoading set means a load is running, so the handler waits
        // in the queue; otherwise the frames are ready and the handler runs at once.
        if (framesDrawable != null) {
            if (framesLoading) {
                if (completionHandler != null) {
                    pendingCompletionHandlers.add(completionHandler);
                }

                return;
            }

            if (completionHandler != null) {
                completionHandler.run();
            }

            return;
        }

        // use no more than 30% of the available memory
        final long availableMemoryByteCount = freeMemoryByteCount() * 3 / 10;
        // Integer division can give zero, for example with 3 bytes free; nothing is decoded then,
        // and the handler runs right away.
        if (availableMemoryByteCount == 0) {
            if (completionHandler != null) {
                completionHandler.run();
            }

            return;
        }

        // The drawable is created before the thread starts so that later calls see it as non-null
        // and queue behind framesLoading.
        framesDrawable = new AnimationDrawable();
        // One-shot: the animation plays once and stays on its last frame until it is stopped.
        framesDrawable.setOneShot(true);
        framesLoading = true;

        // decode the frames on a background thread and report back on the UI thread
        new Thread(() -> {
            final Resources resources = context.getResources();
            final String packageName = context.getPackageName();
            boolean countingAnimatedFrames = true;
            // The defaults keep all ten frames of every ten at 14 ms each, about 1.4 s for the 102
            // frames.
            int numberOfFramesToLoad = 10;
            int frameDuration = 14;
            for (int index = 1; index < 103; index++) {
                // when memory is low, only some frames of every ten are kept; the last frame is always kept
                if (index % 10 >= numberOfFramesToLoad && index != 102) {
                    continue;
                }

                final int resource = ResourcesHelper.findResource(context, packageName, resources, ResourcesHelper.ResourceType.DRAWABLE, String.format(Locale.US, "frame%03d", index));

                final Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromResource(resources, resource, imageSidePx, imageSidePx);
                if (countingAnimatedFrames) {
                    final long currentBitmapMemoryByteCount = bitmap.getByteCount();
                    if (currentBitmapMemoryByteCount > 0) {
                        final long numberOfFramesToFit = availableMemoryByteCount / currentBitmapMemoryByteCount;
                        // Trace: 9,000,000 available bytes and a 90,000-byte bitmap give 100
                        // frames that fit, so 9 of every 10 frames are kept at 1500/100 = 15 ms
                        // each. The first frame is always added before this check, with the
                        // default 14 ms.
                        if (numberOfFramesToFit < 103) {
                            // not all frames fit in memory, so skip some and lengthen the remaining ones
                            numberOfFramesToLoad = (int)Math.floor(numberOfFramesToFit * 10.0D / 103.0D);
                            // Math.max guards against a division by zero when even one frame does
                            // not fit.
                            frameDuration = 1500 / (int)Math.max(1, numberOfFramesToFit);
                            countingAnimatedFrames = false;
                        }
                    }
                }

                final BitmapDrawable frameDrawable = new BitmapDrawable(resources, bitmap);
                framesDrawable.addFrame(frameDrawable, frameDuration);
            }

            // Handlers run on the main thread, the caller's own first and then the queued ones.
            // The list is copied and cleared first, so a handler that calls loadFrames again finds
            // the frames ready.
            new Handler(Looper.getMainLooper()).post(() -> {
                framesLoading = false;
                final List<Runnable> pending = new ArrayList<>(pendingCompletionHandlers);
                pendingCompletionHandlers.clear();
                if (completionHandler != null) {
                    completionHandler.run();
                }
                for (Runnable handler : pending) {
                    handler.run();
                }
            });
        }).start();
    }

    /**
     * Displays the animation.
     */
    public void showAnimated() {
        AudioHelper.vibrate(context);
        AudioHelper.playFailureSound();

        numberOfAnimationRepetitions = 0;

        clearForAnimations();
        // Blanking the image and the message keeps the panel empty while it fades in and the
        // frames load.
        buttonFramesImageView.setImageDrawable(null);
        messageTextView.setText("");
        // Loading starts only after the fade-in ends; if the frames are already cached, the
        // animation starts right away.
        toggleView(true, () -> loadFrames(context, () -> {
            // show the first frame again once the frames are loaded
            clearForAnimations();
            messageTextView.setText(R.string.call_waiter_hold_button_message);
            // start the animation
            startAnimations();
        }));
    }

    private void toggleView(final boolean on, final Runnable completionHandler) {
        // Alpha is reset to the starting value first, so every call fades over the full 250 ms.
        setAlpha(on ? 0 : 1);
        setVisibility(on ? VISIBLE : GONE);
        animate()
                .alpha(on ? 1 : 0)
                .setDuration(250)
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStop(Animator animation) {
                        if (completionHandler != null) {
                            completionHandler.run();
                        }
                    }
                })
                .start();
    }

    private void toggleView(boolean on) {
        toggleView(on, null);
    }

    private void clearForAnimations() {
        // The first frame is shown as a still image, so the button looks unpressed before each
        // round.
        buttonFramesImageView.setImageResource(R.drawable.frame001);

        // move the hand to its starting position
        handImageView.setTranslationX(imageSidePx);
        // The hand starts one image width to the right and half a height down, for example 150 dp
        // and 75 dp, then slides back to its laid-out position in 700 ms.
        handImageView.setTranslationY(imageSidePx / 2f);
    }

    private void startAnimations() {
        clearForAnimations();

        startMoveHandAnimation();
        startButtonFramesAnimation();
    }

    private void startMoveHandAnimation() {
        handImageView.animate()
                .translationX(0)
                .translationY(0)
                .setDuration(700)
                .start();
    }

    private void startButtonFramesAnimation() {
        buttonFramesImageView.setImageDrawable(framesDrawable);
        framesDrawable.start();

        // repeat the animation 3 times and then disappear
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The 2250 ms delay leaves the one-shot frames time to finish and hold the last frame;
            // the default 102 frames at 14 ms take about 1.4 s.
            numberOfAnimationRepetitions++;
            // The counter starts at zero in showAnimated, so rounds one and two restart and the
            // third ends with the fade-out, giving three plays.
            if (numberOfAnimationRepetitions < 3) {
                // stop the one-shot animation so it can start again from the first frame
                framesDrawable.stop();

                startAnimations();
            } else {
                // the 3 animations have played, time to hide the view
                toggleView(false);
            }
        }, 2250);
    }
}
