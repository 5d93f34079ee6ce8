/*
 * Declares an empty abstract class with no members, fields or behavior.
 */
package ro.ixsalia.buzzey.screens.authentication.fragment;

public abstract class VerifySMSCodeFragment$$ExternalSyntheticApiModelOutline0 {
}
