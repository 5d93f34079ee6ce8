package ro.ixsalia.buzzey.components.interfaces.runnables;

/**
 * Both arguments are typed Object, so swapping them compiles without any warning.
 */
public interface TwoParametersRunnable {
    void run(Object parameter1, Object parameter2);
}
