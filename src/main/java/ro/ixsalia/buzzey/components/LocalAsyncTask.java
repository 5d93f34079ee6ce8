package ro.ixsalia.buzzey.components;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small AsyncTask replacement. execute runs onPreExecute on the calling thread, doInBackground on
 * a pooled background thread, and then onPostExecute, or onCancelled when cancel was called, on
 * the main looper. A task executes at most once.
 */
public abstract class LocalAsyncTask<Params, Progress, Result> {

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "LocalAsyncTask");
        thread.setDaemon(true);
        return thread;
    });

    private volatile Status status = Status.PENDING;
    private volatile boolean cancelled = false;
    private volatile Thread workerThread;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    /**
     * Throws IllegalStateException when the task is already running or finished, as AsyncTask does.
     * A task cancelled before it started skips doInBackground and gets onCancelled(null).
     */
    @SafeVarargs
    public final LocalAsyncTask<Params, Progress, Result> execute(Params... params) {
        if (status != Status.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is already " + (status == Status.RUNNING ? "running." : "finished."));
        }
        status = Status.RUNNING;

        onPreExecute();

        EXECUTOR.execute(() -> {
            Result result = null;
            if (!cancelled) {
                workerThread = Thread.currentThread();
                try {
                    result = doInBackground(params);
                } finally {
                    workerThread = null;
                    // A pending interrupt from cancel(true) must not leak into the next pooled task.
                    Thread.interrupted();
                }
            }
            final Result finalResult = result;
            new Handler(Looper.getMainLooper()).post(() -> finish(finalResult));
        });

        return this;
    }

    private void finish(Result result) {
        if (cancelled) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        status = Status.FINISHED;
    }

    /**
     * Fails only for a finished task or one already cancelled. mayInterruptIfRunning interrupts the
     * background thread while doInBackground runs.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        if (status == Status.FINISHED || cancelled) {
            return false;
        }
        cancelled = true;
        Thread thread = workerThread;
        if (mayInterruptIfRunning && thread != null) {
            thread.interrupt();
        }
        return true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final Status getStatus() {
        return status;
    }
}
