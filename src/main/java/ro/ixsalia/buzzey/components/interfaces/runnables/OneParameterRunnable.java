package ro.ixsalia.buzzey.components.interfaces.runnables;

/**
 * A lambda-compatible callback taking one argument.
 */
public interface OneParameterRunnable<T> {
    void run(T parameter);
}
