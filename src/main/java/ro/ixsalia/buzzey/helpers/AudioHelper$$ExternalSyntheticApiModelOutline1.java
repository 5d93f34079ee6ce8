/*
 * Declares an empty abstract class with no fields or methods.
 */
package ro.ixsalia.buzzey.helpers;

public abstract class AudioHelper$$ExternalSyntheticApiModelOutline1 {
}
