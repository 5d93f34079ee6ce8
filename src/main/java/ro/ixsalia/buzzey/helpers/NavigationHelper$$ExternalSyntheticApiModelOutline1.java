/*
 * Declares an abstract class that has no fields or methods.
 */
package ro.ixsalia.buzzey.helpers;

public abstract class NavigationHelper$$ExternalSyntheticApiModelOutline1 {
}
