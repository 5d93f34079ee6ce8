package ro.ixsalia.buzzey.components.interfaces.runnables;

/**
 * A lambda-compatible callback taking one Object, so any argument type, including null, compiles.
 */
public interface OneParameterRunnable {
    void run(Object parameter);
}
