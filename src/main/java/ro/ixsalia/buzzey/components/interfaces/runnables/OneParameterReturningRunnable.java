package ro.ixsalia.buzzey.components.interfaces.runnables;

/**
 * Type arguments are given in the order parameter, result.
 */
public interface OneParameterReturningRunnable<T, R> {
    R run(T parameter);
}
