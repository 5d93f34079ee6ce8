/*
 * Lists the states of a bill request. Each state carries a readable label returned by toString, a
 * string resource for its message and a drawable for its status icon. Several states share one
 * icon: all three error states use the error symbol, SENDING and CANCELLING use the waiting
 * symbol, and REJECTED and FINAL_ERROR_PROCESSING reuse the cancelled symbol.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.model;

import ro.ixsalia.buzzey.R;

public enum BillStatusState {

    NOT_SENT("Not sent", R.string.request_bill_status_not_sent, R.drawable.symbol_status_not_sent),
    SENDING("Sending", R.string.request_bill_status_sending, R.drawable.symbol_status_waiting),
    ERROR_SENDING("Error sending", R.string.request_bill_status_error_sending, R.drawable.symbol_status_error),

    SENT("Sent", R.string.request_bill_status_sent, R.drawable.symbol_status_sent),

    ERROR_CHECKING("Error checking", R.string.request_bill_status_error_checking, R.drawable.symbol_status_error),

    // Cancel flow
    ERROR_CANCELLING("Error cancelling", R.string.request_bill_status_error_cancelling, R.drawable.symbol_status_error),
    CANCELLED("Cancelled", R.string.request_bill_status_cancelled, R.drawable.symbol_status_cancelled),
    CANCELLING("Cancelling", R.string.request_bill_status_cancelling, R.drawable.symbol_status_waiting),

    REJECTED("Rejected", R.string.request_bill_status_rejected, R.drawable.symbol_status_cancelled),

    APPROVED("Approved", R.string.request_bill_status_approved, R.drawable.symbol_status_approved),


    PROCESSING("Processing", R.string.request_bill_status_processing, R.drawable.symbol_status_approved),
    FINAL_ERROR_PROCESSING("Final error processing", R.string.request_bill_status_error_processing, R.drawable.symbol_status_cancelled),
    COMPLETED("Completed", R.string.request_bill_status_completed, R.drawable.symbol_status_elapsed),


    SEEN("Seen", R.string.request_bill_status_seen, R.drawable.symbol_status_elapsed),
    ;

    private final String strValue;
    private final int drawableId;
    private final int message;


    /**
     * The arguments come in the order label, message and drawable, which differs from the order
     * the fields are declared in.
     */
    private BillStatusState(String strValue, int message, int drawableId) {
        this.strValue = strValue;
        this.drawableId = drawableId;
        this.message = message;
    }

    public int getDrawableId() {
        return drawableId;
    }


    public int getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // This returns the label, such as "Not sent", not the constant name. Storage and valueOf
        // must therefore use name(), since valueOf("Not sent") throws.
        return this.strValue;
    }
}
