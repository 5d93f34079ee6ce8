/*
 * Gives the checking-error state the sent-request behaviour unchanged: a long press asks to cancel
 * the request.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.circle_press_listeners;

import androidx.appcompat.app.AppCompatActivity;

public class ErrorCheckingListener extends SentLongPressListener {

    public ErrorCheckingListener(AppCompatActivity activity) {

        super(activity);

    }

}
