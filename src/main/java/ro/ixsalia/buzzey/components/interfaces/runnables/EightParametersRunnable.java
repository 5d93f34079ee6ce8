package ro.ixsalia.buzzey.components.interfaces.runnables;

/**
 * One abstract method makes this a lambda target; the eight arguments are typed by position.
 */
public interface EightParametersRunnable<T1, T2, T3, T4, T5, T6, T7, T8> {
    void run(T1 parameter1, T2 parameter2, T3 parameter3, T4 parameter4, T5 parameter5, T6 parameter6, T7 parameter7, T8 parameter8);
}
