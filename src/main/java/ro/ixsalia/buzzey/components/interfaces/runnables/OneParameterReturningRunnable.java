package ro.ixsalia.buzzey.components.interfaces.runnables;

/**
 * The result is an untyped Object that the caller must cast back to the expected type.
 */
public interface OneParameterReturningRunnable {
    Object run(Object parameter);
}
