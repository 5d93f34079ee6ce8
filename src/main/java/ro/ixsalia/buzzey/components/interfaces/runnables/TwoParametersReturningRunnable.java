/*
 * Unlike TwoParametersRunnable, it has no type parameters: both arguments and the result are plain
 * Object.
 */
package ro.ixsalia.buzzey.components.interfaces.runnables;

public interface TwoParametersReturningRunnable {
    Object run(Object parameter1, Object parameter2);
}
