/*
 * Read-only accessors shared by full and partial bill lines, which lets them be sorted together.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.model;

public interface Billable {
    Integer getPosServerRowId();
    String getName();
    double getQuantity();
    double getPrice();
}
