/*
 * Gives the cancel-error state the sent-request behaviour unchanged: a long press asks to cancel
 * the call-waiter request.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.circle_press_listeners;

import androidx.appcompat.app.AppCompatActivity;

public class ErrorCancellingLongPressListener extends SentLongPressListener {

    public ErrorCancellingLongPressListener(AppCompatActivity activity) {

        super(activity);

    }

}
