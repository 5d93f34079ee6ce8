/*
 * Orders Billable lines by ascending row id; for example, rows 7, 2 and 5 sort to 2, 5, 7.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.model;

import java.util.Comparator;

public class BillableComparator implements Comparator<Billable> {

    @Override
    public int compare(Billable i1, Billable i2) {
        return i1.getPosServerRowId().compareTo(i2.getPosServerRowId());
    }
}
