/*
 * Reports whether the implementing object is currently active.
 */
package ro.ixsalia.buzzey.components.interfaces;

public interface Inactivable {
    boolean isActive();
}
