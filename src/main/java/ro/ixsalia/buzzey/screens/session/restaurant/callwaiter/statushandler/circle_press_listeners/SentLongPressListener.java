/*
 * Long-press listener for states where a request is out. A long press asks
 * CallWaiterRequestOperations to cancel the call-waiter request for the activity.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.circle_press_listeners;

import androidx.appcompat.app.AppCompatActivity;

import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.CallWaiterRequestOperations;

public class SentLongPressListener extends HandleCancelLongPressListener {

    public SentLongPressListener(AppCompatActivity activity) {

        super(activity);

    }

    @Override
    public void onLongPress() {

        // The activity is not checked here, so after collection null is passed on to
        // cancelCallWaiterRequest.
        final AppCompatActivity activity = (AppCompatActivity) activityWeakReference.get();

        CallWaiterRequestOperations.cancelCallWaiterRequest(activity);

    }

}
