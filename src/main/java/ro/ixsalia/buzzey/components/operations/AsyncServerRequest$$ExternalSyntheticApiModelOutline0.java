/*
 * Declares an empty abstract class with no members, so it cannot be instantiated.
 */
package ro.ixsalia.buzzey.components.operations;

public abstract class AsyncServerRequest$$ExternalSyntheticApiModelOutline0 {
}
