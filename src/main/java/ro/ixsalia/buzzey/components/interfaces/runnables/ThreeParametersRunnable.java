package ro.ixsalia.buzzey.components.interfaces.runnables;

/**
 * A single-method interface usable as a lambda, whose three arguments are distinguished only by
 * order.
 */
public interface ThreeParametersRunnable {
    void run(Object parameter1, Object parameter2, Object parameter3);
}
