package ro.ixsalia.buzzey.components.interfaces.runnables;

/**
 * One abstract method makes this a lambda target; all eight arguments arrive as untyped Objects.
 */
public interface EightParametersRunnable {
    void run(Object parameter1, Object parameter2, Object parameter3, Object parameter4, Object parameter5, Object parameter6, Object parameter7, Object parameter8);
}
