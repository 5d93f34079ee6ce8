package ro.ixsalia.buzzey.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ro.ixsalia.buzzey.server.ApiRun.assertContains;
import static ro.ixsalia.buzzey.server.ApiRun.await;
import static ro.ixsalia.buzzey.server.ApiRun.host;
import static ro.ixsalia.buzzey.server.ApiRun.server;

import android.util.Pair;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacementserver.Backend;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientRequestsAPIHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientTableOrdersAPIHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.GetTableBillAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillItem;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.LastRestaurantTableOrder;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.Menu;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrder;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProductExtraItem;

/** ClientTableOrdersAPIHelper against the replacement server, the kitchen moving the order through its states. */
@RunWith(RobolectricTestRunner.class)
public class OrderApiTest {
    private Menu menu;
    private RestaurantTableOrder order;

    @Before
    public void open() throws Exception {
        ApiRun.open();
        ApiRun.signInAnonymously();
        ApiRun.startSession(131, 5);
        menu = (Menu) await(r -> ClientRequestsAPIHelper.getRestaurantMenu(host, 131, "", r::set))[0];
        RestaurantTableOrder.resetSharedTableOrder();
        LastRestaurantTableOrder.resetSharedLastTableOrder();
        order = RestaurantTableOrder.getSharedRestaurantTableOrder();
    }

    @Test
    public void orderPlacedPreparedAndItsRefusals() throws Exception {
        RestaurantTableOrderProduct lemonade = new RestaurantTableOrderProduct(14, 102, 81, 503);
        assertTrue(lemonade.addExtraItem(new RestaurantTableOrderProductExtraItem(304, 202, 605, 703, 1), menu));
        lemonade.setQuantity(2);
        assertTrue(order.addProduct(lemonade, menu));
        assertTrue(order.addProduct(new RestaurantTableOrderProduct(15, -1, 82, 0), menu));
        assertEquals("no order yet", "No order", await(r -> ClientTableOrdersAPIHelper.getRestaurantTableOrderState(host, false, r::set))[0]);

        assertNull(await(r -> ClientTableOrdersAPIHelper.uploadRestaurantTableOrder(host, null, r::set))[0]);
        int id = (int) order.getOrderId();
        assertEquals(server.lastOrderId(), id);
        assertContains("placed", ((Pair<?, ?>) await(r -> ClientTableOrdersAPIHelper.uploadRestaurantTableOrder(host, null, r::set))[0]).second);
        assertEquals(RestaurantTableOrder.State.NOT_PLACED, state(false));

        server.setOrderState(id, Backend.ORDER_PLACED);
        assertEquals(RestaurantTableOrder.State.PLACED, state(false));
        assertTrue(order.getShortCode() > 0);
        // placing puts the lines on the table's bill, extras priced in
        List<?> bill = (List<?>) await(r -> new GetTableBillAsyncTask(r).execute(host))[1];
        assertEquals("Lemonade Small (Ginger)", ((BillItem) bill.get(0)).getName());
        assertEquals(13.5, ((BillItem) bill.get(0)).getPrice(), 1e-9);
        assertEquals(2.0, ((BillItem) bill.get(0)).getQuantity(), 0);
        assertEquals("a placed order at a regular table", "Order already placed",
                await(r -> ClientTableOrdersAPIHelper.cancelRestaurantTableOrder(host, r::set))[0]);

        server.setOrderState(id, Backend.ORDER_PREPARED);
        assertNull(await(r -> ClientTableOrdersAPIHelper.getRestaurantTableOrderState(host, true, r::set))[0]);
        assertTrue(LastRestaurantTableOrder.getSharedLastRestaurantTableOrder().wasPrepared());
        assertEquals(RestaurantTableOrder.State.PREPARED, state(false));

        ApiRun.deleteAccount();
        ApiRun.assertAuthenticationDialog(() -> ClientTableOrdersAPIHelper.getRestaurantTableOrderState(host, false, e -> { }));
    }

    @Test
    public void pendingOrderCancelledAndKitchenError() throws Exception {
        assertTrue(order.addProduct(new RestaurantTableOrderProduct(12, -1, 79, 0), menu));
        assertNull(await(r -> ClientTableOrdersAPIHelper.uploadRestaurantTableOrder(host, null, r::set))[0]);
        assertNull(await(r -> ClientTableOrdersAPIHelper.cancelRestaurantTableOrder(host, r::set))[0]);
        assertEquals(RestaurantTableOrder.State.CANCELLED, order.getState());
        assertEquals(Backend.ORDER_CANCELLED, server.orderState((int) order.getOrderId()));

        order.tableOrderEmpty();
        assertTrue(order.addProduct(new RestaurantTableOrderProduct(12, -1, 79, 0), menu));
        assertNull(await(r -> ClientTableOrdersAPIHelper.uploadRestaurantTableOrder(host, null, r::set))[0]);
        server.setOrderState((int) order.getOrderId(), Backend.ORDER_ERROR, "Kitchen closed");
        assertEquals(RestaurantTableOrder.State.ERROR, state(false));
        assertEquals("Kitchen closed", order.getState().getDetails());
    }

    private RestaurantTableOrder.State state(boolean lastOrderOnly) {
        assertNull(await(r -> ClientTableOrdersAPIHelper.getRestaurantTableOrderState(host, lastOrderOnly, r::set))[0]);
        return order.getState();
    }
}
