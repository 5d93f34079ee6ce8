/*
 * Lets request handlers redraw the screen whenever the shared request's state changes.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter;

public interface IRequestStateView {
    void displayCurrentRequestState();
    void displayInfoView();
}
