package ro.ixsalia.buzzey.components.operations;

import android.os.Handler;
import android.os.Looper;

/**
 * Helper object that can be used to provide a common, single interface to perform segues.
 * After a segue is performed, further segues are blocked until allowPerformingLaterSegues
 * re-enables them after a short delay.
 * This keeps users from jumping to multiple activities in rapid succession.
 */
public class Segue {
    /**
     * Created on first access and shared by all callers.
     */
    private static Segue sharedSegue;

    private boolean canPerformSegue = true;

    public static Segue getSharedSegue() {
        if (sharedSegue == null) {
            sharedSegue = new Segue();
        }
        return sharedSegue;
    }

    /**
     * Re-enables segues 600 ms later on the main looper, whichever thread calls this.
     */
    public void allowPerformingLaterSegues() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> Segue.this.canPerformSegue = true, 600);
    }

    /**
     * Calls made while blocked are dropped, not queued. If the runnable throws, or
     * allowsLaterSegue is false, segues stay blocked until allowPerformingLaterSegues is called.
     */
    public void performSegue(Runnable runnable, boolean allowsLaterSegue) {
        if (canPerformSegue) {
            canPerformSegue = false;
            runnable.run();
            if (allowsLaterSegue) {
                allowPerformingLaterSegues();
            }
        }
    }

    public void performSegue(Runnable runnable) {
        performSegue(runnable, true);
    }

    public boolean canPerformSegue() {
        return canPerformSegue;
    }
}
