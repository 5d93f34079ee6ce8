/*
 * Callback pair through which the bill tasks report success or error.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask;

public interface ApiResponseListener {
    void onSuccess(Object result);

    void onError(Object result);
}
