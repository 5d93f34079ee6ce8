/*
 * Takes three Object arguments and returns an Object, so argument and result types go unchecked at
 * compile time.
 */
package ro.ixsalia.buzzey.components.interfaces.runnables;

public interface ThreeParametersReturningRunnable {
    Object run(Object parameter1, Object parameter2, Object parameter3);
}
