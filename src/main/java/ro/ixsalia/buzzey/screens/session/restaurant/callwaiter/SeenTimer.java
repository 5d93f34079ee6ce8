package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.helpers.RequestUpdatesVibrationHelper;
import ro.ixsalia.buzzey.model.session_requests.CallWaiterRequest;

/**
 * The {@link SeenTimer} is a background timer, ticking every second, which follows the remaining minutes of a
 * request that has been seen by a waiter, updates the status message and marks the request as elapsed when the
 * remaining time reaches zero.
 */
public class SeenTimer {
    private final int initialMinutes;
    private Timer timer;
    /**
     * -1 until the first tick computes a value. getElapsedMinutes reports this as 0.
     */
    private int elapsedMinutes = -1;
    private boolean started;
    private String message;

    private WeakReference activityWeakReference;
    private WeakReference requestStateViewWeakReference;
    private WeakReference timerListenerWeakReference;
    private WeakReference tvStatusMessageWeakReference;

    public void setActivity(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }
    public void setRequestStateView(IRequestStateView view) {
        requestStateViewWeakReference = new WeakReference<>(view);
    }
    public void setTimerListener(TimerListener timerListener) {
        timerListenerWeakReference = new WeakReference<>(timerListener);
    }
    public void setTvStatusMessage(TextView tvStatusMessage) {
        tvStatusMessageWeakReference = new WeakReference<>(tvStatusMessage);
    }

    public int getElapsedMinutes() { return Math.max(0, elapsedMinutes); }

    /**
     * A seen timer (time period until a promised waiter arrival) started with a certain promised time <b>in minutes</b>.
     *
     * @param promisedTimeMinutes The "promised arrival time" of the waiter.
     */
    public SeenTimer(Activity activity, IRequestStateView requestStateView, int promisedTimeMinutes, TextView tvStatusMessage) {
        this.activityWeakReference = new WeakReference<>(activity);
        this.requestStateViewWeakReference = new WeakReference<>(requestStateView);
        this.timerListenerWeakReference = new WeakReference<>(null);
        this.tvStatusMessageWeakReference = new WeakReference<>(tvStatusMessage);

        // Negative promised times are clamped to 0.
        this.initialMinutes = Math.max(0, promisedTimeMinutes);
    }

    public void forceStop() {
        if (timer == null) return;

        timer.cancel();
        timer.purge();
        started = false;
    }

    public void startTimer() {
        timer = new Timer(true); // daemon mode
        final MyTimerTask myTimerTask = new MyTimerTask();
        // The first run happens immediately, then repeats every second.
        timer.scheduleAtFixedRate(myTimerTask, new Date(), (1000L));

        started = true;
    }

    public void refreshText() {
        final Activity activity = (Activity) activityWeakReference.get();
        final TextView tvStatusMessage = (TextView) tvStatusMessageWeakReference.get();

        if (activity != null && tvStatusMessage != null) {
            // Shows the remaining minutes but never less than 1. For example, 10 promised with 4
            // elapsed shows 6, and with 10 elapsed it shows 1 rather than 0.
            message = FormattingHelper.getFormattedPluralizedAmountString(activity, R.plurals.call_waiter_status_seen, Math.max(initialMinutes - elapsedMinutes, 1));
            activity.runOnUiThread(() -> tvStatusMessage.setText(message));
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Custom timer task class for the {@link Timer} used in the {@link SeenTimer}. It performs the updating of the
     * status message - every time it's run - using the {@link FormattingHelper}.
     */
    public class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            final Activity activity = (Activity) activityWeakReference.get();
            final CallWaiterRequest sharedRequest = CallWaiterRequest.getSharedRequest();
            final int remainingMinutes = sharedRequest.getRemainingMinutes();

            // Derived from the shared request rather than from counting ticks. For example,
            // promised 15 with remaining 12 gives 3. This can differ from initialMinutes if the
            // shared request's promised time differs.
            elapsedMinutes = sharedRequest.getPromisedTime() - remainingMinutes;
            System.out.println("MyTimerTask.run elapsedMinutes : " + elapsedMinutes + " / " + initialMinutes);

            // UI work happens only while the activity is alive. The listener call and the cleanup
            // below run regardless.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                refreshText();

                if (remainingMinutes == 0) {
                    // When a time was promised, marking the request elapsed waits 1500 ms, leaving
                    // the last message on screen. With a zero promise it happens at once.
                    final int millis = sharedRequest.getPromisedTime() > 0 ? 1500 : 0;
                    activity.runOnUiThread(() -> {
                        // Posted to the main looper, so requestElapsed and the view refresh run on
                        // the UI thread.
                        final Handler handler = new Handler(Looper.getMainLooper());

                        handler.postDelayed(() -> {
                            try { // also reset request state
                                // An invalid transition skips the view refresh and the vibration.
                                sharedRequest.requestElapsed();
                                final IRequestStateView view = (IRequestStateView) requestStateViewWeakReference.get();
                                if (view != null) {
                                    view.displayCurrentRequestState();
                                }
                                RequestUpdatesVibrationHelper.vibrateIfPermitted();
                            } catch (FiniteState.InvalidStateTransitionException e) {
                                DebugLog.error(e.getMessage());
                            }
                        }, millis);
                    });
                }
            }

            final TimerListener timerListener = (TimerListener) timerListenerWeakReference.get();
            // Called on every tick, including after the activity is gone.
            if (timerListener != null) timerListener.onTimerEvent(elapsedMinutes, initialMinutes);

            // if finished event
            if (remainingMinutes == 0) {
                // Unregistering needs the activity to reach the application. With a null activity the
                // timer is cancelled but stays registered in the application.
                timer.cancel();
                timer.purge();

                started = false;
                if (activity != null) {
                    final BuzzeyApplication buzzeyApplication = (BuzzeyApplication) (activity.getApplication());
                    buzzeyApplication.setSeenTimer(null);
                }
            }
        }
    }

    public interface TimerListener {
        void onTimerEvent(int elapsedMinutes, int promisedMinutes);
    }
}
