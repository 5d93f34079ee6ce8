package ro.ixsalia.buzzey.components.interfaces.runnables;

/**
 * Each Object argument must be cast inside the body, with no compile-time type check.
 */
public interface FourParametersRunnable {
    void run(Object parameter1, Object parameter2, Object parameter3, Object parameter4);
}
