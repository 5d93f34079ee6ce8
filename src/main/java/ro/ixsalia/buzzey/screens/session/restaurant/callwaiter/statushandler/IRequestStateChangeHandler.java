package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler;

import android.view.View;
import android.widget.ImageView;

public interface IRequestStateChangeHandler {

    void createAndStartAnimation(ImageView ivStatus);

    /**
     * Build the corresponding view for the request state.
     * @return view for the request state.
     */
    View createRequestStateView();

    /**
     * Stops all animations and resets the state of the handler.
     * Doesn't clear the handler from memory.
     */
    void cleanUp();
}
