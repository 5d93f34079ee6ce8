/*
 * Fires a callback once per touch gesture when the finger has moved at least a given distance, in
 * dp, along one axis from where the gesture started. performOnSwipe installs a touch listener that
 * keeps the start position and a fired flag between events. Only the vertical form is public.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;

public abstract class SwipeHelper {

    /**
     * Replaces any touch listener the view already had.
     */
    public static void performOnVerticalSwipe(Context context, View view, int minimumDelta, OneParameterRunnable runnable) {
        performOnSwipe(context, view, minimumDelta, true, runnable);
    }

    private static void performOnSwipe(Context context, View view, int minimumDelta, boolean vertical, OneParameterRunnable runnable) {
        view.setOnTouchListener(new View.OnTouchListener() {

            // -1 means no gesture is in progress; ACTION_UP sets it back.
            private float initialTouchPosition = -1;
            private boolean wasSwipeRunnableInvoked = false;

            private void startSwipe(MotionEvent event) {
                wasSwipeRunnableInvoked = false;
                initialTouchPosition = vertical ? event.getY() : event.getX();
            }

            // The runnable gets the truncated dp distance and runs at most once until startSwipe
            // clears the flag.
            private void invokeSwipeRunnableIfAboveThreshold(int value) {
                if (wasSwipeRunnableInvoked || value < minimumDelta) return;
                runnable.run(value);
                wasSwipeRunnableInvoked = true;
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        startSwipe(event);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Starts tracking on a move that arrives without a recorded down event, so
                        // the distance counts from that point.
                        if (initialTouchPosition == -1) {
                            startSwipe(event);
                        }
                        float delta = vertical ? event.getY() : event.getX();
                        // Taken as an absolute value, so moves up and down both count and the
                        // runnable cannot tell the direction. Example: start at 100 px and move to
                        // 40 px, giving 60 px before the dp conversion.
                        delta = Math.abs(delta - initialTouchPosition);
                        delta = DisplayHelper.pxToDp(context, delta);
                        invokeSwipeRunnableIfAboveThreshold((int)delta);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Zero passes the threshold only when minimumDelta is 0 or less, so in
                        // that case a tap with no earlier firing still runs the runnable.
                        invokeSwipeRunnableIfAboveThreshold(0);
                        initialTouchPosition = -1;
                        break;
                    }
                }
                // Returning false lets the view's own touch handling run, and that performs any click.
                return false;
            }
        });
    }
}
