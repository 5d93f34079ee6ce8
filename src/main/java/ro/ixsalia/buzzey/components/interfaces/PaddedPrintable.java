/*
 * Asks implementers for a string form shaped by an integer padding.
 */
package ro.ixsalia.buzzey.components.interfaces;

public interface PaddedPrintable {
    String toPaddedString(int padding);
}
