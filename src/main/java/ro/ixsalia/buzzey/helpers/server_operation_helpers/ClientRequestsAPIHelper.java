/*
 * Fetches a restaurant's menu for a language code with the shared user's credentials. It hands the
 * listener a Menu built from the returned JSON array, or an error's first element, or two nulls
 * when nothing came back.
 */
package ro.ixsalia.buzzey.helpers.server_operation_helpers;

import android.content.Context;

import org.json.JSONArray;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.Menu;

public abstract class ClientRequestsAPIHelper {

    public static AsyncServerRequest getRestaurantMenu(Context context, int restaurantId, String languageCode, TwoParametersRunnable<Menu, String> onRequestCompletedListener) {
        User sharedUser = User.getSharedUser();
        return new AsyncServerRequest(context, R.string.server_response_type_restaurant_menu, Constants.Api.GET_RESTAURANT_MENU)
                .addParameter("clientEmailOrPhone", sharedUser.getAuthenticationIdentifier())
                .addParameter("clientPassword", sharedUser.getUserPassword())
                .addParameter("restaurantId", restaurantId)
                .addParameter("menuLanguageCode", languageCode)
                .addParameter("menuVersion", "V3")
                .checkForInternetAccess()
                .post((response, error) -> {
                    JSONArray res = (JSONArray) response;
                    if (error != null) {
                        onRequestCompletedListener.run(null, error.first);
                        return;
                    }
                    // An absent response without an error gives (null, null), not an empty Menu.
                    if (res == null) {
                        onRequestCompletedListener.run(null, null);
                        return;
                    }
                    // The whole array goes to the Menu constructor, so parsing its entries is left
                    // to Menu.
                    onRequestCompletedListener.run(new Menu(res), null);
                });
    }

}
