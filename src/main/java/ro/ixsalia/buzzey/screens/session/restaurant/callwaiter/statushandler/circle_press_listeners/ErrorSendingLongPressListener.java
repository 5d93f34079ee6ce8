/*
 * Gives the sending-error state the not-sent long-press behaviour unchanged: a long press starts a
 * new call-waiter request.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.circle_press_listeners;

import androidx.appcompat.app.AppCompatActivity;

public class ErrorSendingLongPressListener extends NotSentLongPressListener {

    public ErrorSendingLongPressListener(AppCompatActivity activity) {

        super(activity);

    }

}
