/*
 * A lambda-compatible callback taking no arguments and returning an untyped Object result.
 */
package ro.ixsalia.buzzey.components.interfaces.runnables;

public interface ReturningRunnable {
    Object run();
}
