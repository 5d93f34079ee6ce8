package ro.ixsalia.buzzey.components.interfaces.runnables;

/**
 * A lambda-compatible callback taking four arguments, typed by position.
 */
public interface FourParametersRunnable<T1, T2, T3, T4> {
    void run(T1 parameter1, T2 parameter2, T3 parameter3, T4 parameter4);
}
