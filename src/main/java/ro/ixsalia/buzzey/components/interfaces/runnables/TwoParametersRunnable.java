package ro.ixsalia.buzzey.components.interfaces.runnables;

/**
 * Both arguments are typed by position; with equal types, swapping them compiles without any warning.
 */
public interface TwoParametersRunnable<T1, T2> {
    void run(T1 parameter1, T2 parameter2);
}
