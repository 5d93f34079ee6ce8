package ro.ixsalia.buzzey.components.interfaces.runnables;

/**
 * Arguments are matched only by position, so passing two in swapped order still compiles.
 */
public interface FiveParametersRunnable {
    void run(Object parameter1, Object parameter2, Object parameter3, Object parameter4, Object parameter5);
}
