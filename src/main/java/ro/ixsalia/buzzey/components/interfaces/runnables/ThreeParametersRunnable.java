/*
 * A lambda-compatible callback taking three arguments, typed by position, that returns nothing.
 */
package ro.ixsalia.buzzey.components.interfaces.runnables;

public interface ThreeParametersRunnable<T1, T2, T3> {
    void run(T1 parameter1, T2 parameter2, T3 parameter3);
}
