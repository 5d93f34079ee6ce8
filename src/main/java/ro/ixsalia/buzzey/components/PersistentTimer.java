package ro.ixsalia.buzzey.components;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Repeating timer on the main looper that outlives the screen that started it. Timers are kept by
 * name, so starting one under a name that is already running stops the older timer first, and at
 * most one timer runs per name.
 */
public class PersistentTimer {

    private static final Map<String, PersistentTimer> runningTimers = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String name;
    private final long interval;
    private final Runnable runnable;
    private final Runnable tick = this::tick;
    private boolean isRunning;

    private PersistentTimer(Runnable runnable, String name, long interval) {
        this.runnable = runnable;
        this.name = name;
        this.interval = interval;
    }

    private void tick() {
        if (!isRunning) {
            return;
        }
        // The next run is scheduled before this one, so a runnable that stops the timer also
        // removes it.
        handler.postDelayed(tick, interval);
        runnable.run();
    }

    /**
     * The first run is posted right away (not run synchronously), and later runs follow every
     * interval milliseconds until stop is called.
     */
    public static PersistentTimer getTimerThatFiresThenRuns(Runnable runnable, String name, long interval) {
        PersistentTimer previousTimer = runningTimers.get(name);
        if (previousTimer != null) {
            previousTimer.stop();
        }

        PersistentTimer timer = new PersistentTimer(runnable, name, interval);
        runningTimers.put(name, timer);
        timer.isRunning = true;
        timer.handler.post(timer.tick);
        return timer;
    }

    public void stop() {
        isRunning = false;
        handler.removeCallbacks(tick);
        if (runningTimers.get(name) == this) {
            runningTimers.remove(name);
        }
    }
}
