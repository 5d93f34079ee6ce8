/*
 * A lambda-compatible callback taking five arguments, typed by position, that returns nothing.
 */
package ro.ixsalia.buzzey.components.interfaces.runnables;

public interface FiveParametersRunnable<T1, T2, T3, T4, T5> {
    void run(T1 parameter1, T2 parameter2, T3 parameter3, T4 parameter4, T5 parameter5);
}
