package ro.ixsalia.buzzey.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ro.ixsalia.buzzey.server.ApiRun.assertContains;
import static ro.ixsalia.buzzey.server.ApiRun.await;
import static ro.ixsalia.buzzey.server.ApiRun.callback;
import static ro.ixsalia.buzzey.server.ApiRun.host;

import android.util.Pair;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientCoordinatesValidationAPIHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientRequestsAPIHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientRestaurantFeedbackAPIHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientSessionsAPIHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.cancel.CancelWaiterAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.get_response.GetResponseWaiterAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.send_call.CallResult;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.send_call.CallParamPojo;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.send_call.SendCallWaiterAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.Menu;

/**
 * ClientSessionsAPIHelper, ClientRequestsAPIHelper (menu), ClientCoordinatesValidationAPIHelper,
 * ClientRestaurantFeedbackAPIHelper and the call-waiter tasks against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionApiTest {
    private User user;

    @Before
    public void open() {
        ApiRun.open();
        user = ApiRun.signInAnonymously();
    }

    @Test
    public void sessionMenuLocationAndFeedback() throws Exception {
        RestaurantTableSession session = ApiRun.startSession(131, 7);
        assertEquals("Demo Bistro", session.getRestaurantName());
        assertEquals(5, session.getRestaurantLoyaltyPointsPercentage());
        assertEquals("Table 7", session.getTableName());
        assertEquals(RestaurantTableSession.TableType.REGULAR, session.getTableType());
        assertTrue(session.isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.PLACE_ORDERS));
        assertContains("Invalid table", await(r -> ClientSessionsAPIHelper.startClientSession(host, 131, 99, r::set))[7]);
        assertEquals(RestaurantTableSession.TableType.KIOSK, await(r -> ClientSessionsAPIHelper.startClientSession(host, 131, 20, r::set))[5]);
        ApiRun.startSession(131, 7);

        Menu menu = (Menu) await(r -> ClientRequestsAPIHelper.getRestaurantMenu(host, 131, "", r::set))[0];
        assertEquals("en", menu.getMenuLanguage());
        assertEquals(Arrays.asList("en", "ro"), menu.getAvailableMenuLanguages());
        assertEquals(2, menu.getMenuCategories().size());
        assertEquals(2, menu.getProduct(10).getSizes().size());
        assertEquals("Chef's pick", menu.getProduct(10).getPromotionalText());
        assertEquals("New", menu.getProduct(11).getMarkerText());
        assertNull("unavailable products are left out", menu.getProduct(13));
        Menu romanian = (Menu) await(r -> ClientRequestsAPIHelper.getRestaurantMenu(host, 131, "ro", r::set))[0];
        assertEquals("Salată Caesar", romanian.getProduct(11).getName());
        assertEquals("Invalid restaurant", await(r -> ClientRequestsAPIHelper.getRestaurantMenu(host, 999, "", r::set))[1]);

        assertNull(await(r -> ClientCoordinatesValidationAPIHelper.validateCoordinates(host, 44.4268, 26.1025, r::set))[0]);
        Pair<?, ?> far = (Pair<?, ?>) await(r -> ClientCoordinatesValidationAPIHelper.validateCoordinates(host, 44.5, 26.2, r::set))[0];
        assertEquals("Client not in range", far.second);

        Object[] feedback = await(r -> ClientRestaurantFeedbackAPIHelper.sendRestaurantFeedback(host, 131, 7, 5, 4, "Great pizza", null, r::set));
        assertTrue((Integer) feedback[0] > 0);
        assertNull(feedback[1]);
        assertEquals("Invalid rating", ((Pair<?, ?>) await(r -> ClientRestaurantFeedbackAPIHelper.sendRestaurantFeedback(host, 131, 7, 0, 4, "", null, r::set))[1]).second);

        assertNull(await(r -> ClientSessionsAPIHelper.closeClientSession(host, r::set))[0]);
        assertEquals("No open session", ((Pair<?, ?>) await(r -> ClientCoordinatesValidationAPIHelper.validateCoordinates(host, 44.4268, 26.1025, r::set))[0]).second);

        ApiRun.deleteAccount();
        ApiRun.assertAuthenticationDialog(() -> ClientRequestsAPIHelper.getRestaurantMenu(host, 131, "", (m, e) -> { }));
        // closing never asks to sign in again: the error reaches the caller
        assertEquals(host.getString(R.string.server_error_authentication_failed), await(r -> ClientSessionsAPIHelper.closeClientSession(host, r::set))[0]);
    }

    @Test
    public void callWaiterRequestSeenAndCancelled() throws Exception {
        ApiRun.startSession(131, 7);
        int call = send(1).getRequestId();
        assertEquals(0, (int) poll(call).getResponseCode());
        ApiRun.server.markCallWaiterSeen(call, 5);
        assertEquals(5, (int) poll(call).getResponseCode());
        assertEquals("Request already seen", cancel(call).getString("Error"));

        int napkins = send(10).getRequestId();
        assertNull(cancel(napkins));
        assertEquals("Request cancelled", poll(napkins).getServerErrorJSON().getString("Error"));

        assertEquals("Invalid request type", send(5).getServerErrorJSON().getString("Error"));
        ApiRun.deleteAccount();
        assertEquals("Authentication failed!", send(1).getServerErrorJSON().getString("Error"));
    }

    private CallResult send(int requestType) {
        Object[] r = await(reply -> new SendCallWaiterAsyncTask(callback(SendCallWaiterAsyncTask.Callback.class, reply))
                .execute(new CallParamPojo(user.getAuthenticationIdentifier(), user.getUserPassword(), 131, 7, requestType, null)));
        return (CallResult) r[1];
    }

    private ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.get_response.CallResult poll(int requestId) {
        return (ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.get_response.CallResult) await(reply ->
                new GetResponseWaiterAsyncTask(callback(GetResponseWaiterAsyncTask.Callback.class, reply)).execute(
                        new ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.get_response.CallParamPojo(
                                user.getAuthenticationIdentifier(), user.getUserPassword(), requestId)))[1];
    }

    /** null when cancelled, else the server's error. */
    private org.json.JSONObject cancel(int requestId) {
        Object[] r = await(reply -> new CancelWaiterAsyncTask(callback(CancelWaiterAsyncTask.Callback.class, reply)).execute(
                new ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.cancel.CallParamPojo(user.getAuthenticationIdentifier(), user.getUserPassword(), requestId, null)));
        return ((ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.cancel.CallResult) r[1]).getServerErrorJSON();
    }
}
