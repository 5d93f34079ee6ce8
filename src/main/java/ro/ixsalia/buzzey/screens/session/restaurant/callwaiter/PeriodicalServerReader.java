/*
 * The createAndStart method registers the reader in the application and then starts it on its own
 * thread. GetRequestResponse's failure path pauses and resumes it through setIsPaused, and
 * setShouldRun(false) ends the loop. Both flags are volatile, so a change made on another thread
 * is seen on the next tick.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter;

import java.lang.ref.WeakReference;

import ro.ixsalia.buzzey.BuzzeyApplication;

/**
 * Background loop which, every second and while not paused, runs a {@link GetRequestResponse} check for the
 * weakly referenced {@link IRequestStateView}, until it is told to stop via {@link #setShouldRun(boolean)}.
 */
public class PeriodicalServerReader implements Runnable {
    /**
     * A weak reference keeps the reader from holding the view alive; get() may then return null,
     * which GetRequestResponse accepts.
     */
    private WeakReference requestStateViewWeakReference;
    private volatile boolean shouldRun;
    private volatile boolean isPaused;

    public static void createAndStart(BuzzeyApplication buzzeyApplication, IRequestStateView view) {
        final PeriodicalServerReader periodicalServerReader = new PeriodicalServerReader(view);
        buzzeyApplication.setPeriodicalServerReader(periodicalServerReader);
        new Thread(periodicalServerReader).start();
    }

    void setRequestStateView(IRequestStateView view) {
        requestStateViewWeakReference = new WeakReference<>(view);
    }

    private PeriodicalServerReader(IRequestStateView view) {
        this.requestStateViewWeakReference = new WeakReference<>(view);

        shouldRun = true;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Sleeping before the flag checks delays the first poll by one second and lets a
                // stop or pause take up to a second; an interrupt only shortens the wait.
                Thread.sleep(1000L);
            } catch (InterruptedException ignored) {}

            if (!shouldRun) {
                requestStateViewWeakReference.clear();
                return;
            }

            if (!isPaused) {
                final IRequestStateView view = (IRequestStateView) requestStateViewWeakReference.get();
                final GetRequestResponse getRequestResponse = new GetRequestResponse(view);
                // Each tick starts a new asynchronous request without waiting for the previous
                // response.
                getRequestResponse.doRequest();
            }
        }
    }

    public void setIsPaused(boolean isPaused) {
        this.isPaused = isPaused;
    }

    public void setShouldRun(boolean shouldRun) {
        this.shouldRun = shouldRun;
    }
}
