package ro.ixsalia.buzzey.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ro.ixsalia.buzzey.server.ApiRun.await;
import static ro.ixsalia.buzzey.server.ApiRun.host;
import static ro.ixsalia.buzzey.server.ApiRun.server;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientBillsHistoryAPIHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientRestaurantPointsAPIHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientTableBillsAPIHelper;
import ro.ixsalia.buzzey.model.session_bill.SessionBillDetails;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.AddProductToPartialBillAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.CancelRequestAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.GetHistoryBillProductsAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.GetRequestResponseAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.GetSessionBillDetailsAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.GetSplitBillDataAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.GetTableBillAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.PayBillAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.RemoveProductFromPartialBillAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.ResetSessionBillPaidAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillItem;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatus;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatusState;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.PartialBillItem;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.TableUser;
import ro.ixsalia.buzzey.screens.side_menu.loyalty_points.model.RestaurantPoints;

/**
 * The bill tasks, ClientTableBillsAPIHelper, ClientBillsHistoryAPIHelper and ClientRestaurantPointsAPIHelper against
 * the replacement server, and its bill rules: partial-bill moves, pay completion (history bill, rows paid, points).
 * The waiter's side is the server's staff methods. Each test has a table of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class BillApiTest {
    private User user;
    private int pizzaRow, espressoRow;

    @Before
    public void open() {
        ApiRun.open();
        user = ApiRun.signInAnonymously();
    }

    private void seatAtTableWithTwoRows(int table) throws Exception {
        ApiRun.startSession(131, table);
        pizzaRow = server.addProductToTableBill(131, table, 10, 101, 2);   // Pizza Margherita Large, 38.0
        espressoRow = server.addProductToTableBill(131, table, 15, -1, 3);  // Espresso, 8.0
    }

    @Test
    public void splitBillMovesAndPartialPayment() throws Exception {
        seatAtTableWithTwoRows(8);
        List<?> bill = (List<?>) task(r -> new GetTableBillAsyncTask(r).execute(host), "success");
        assertEquals(2, bill.size());
        BillItem pizza = (BillItem) bill.get(0);
        assertEquals("Pizza Margherita Large", pizza.getName());
        assertEquals(2.0, pizza.getQuantity(), 0);
        assertEquals(38.0, pizza.getPrice(), 0);

        assertEquals("Success", task(r -> new AddProductToPartialBillAsyncTask(pizzaRow, r).execute(host), "success"));
        assertEquals("Product already allocated", task(r -> new AddProductToPartialBillAsyncTask(pizzaRow, r).execute(host), "error"));
        assertEquals("Product not found", task(r -> new AddProductToPartialBillAsyncTask(123456, r).execute(host), "error"));
        Object[] split = splitData();
        assertEquals(user.getUserId(), ((TableUser) ((List<?>) split[0]).get(0)).getId());
        assertEquals(pizzaRow, (int) ((PartialBillItem) ((List<?>) split[1]).get(0)).getPosServerRowId());
        assertEquals(2.0, ((PartialBillItem) ((List<?>) split[1]).get(0)).getQuantity(), 0);
        assertEquals(espressoRow, (int) ((BillItem) ((List<?>) split[2]).get(0)).getPosServerRowId());
        assertEquals(1, ((List<?>) split[2]).size());

        task(r -> new RemoveProductFromPartialBillAsyncTask(pizzaRow, r).execute(host), "success");
        assertEquals("Product not in your bill", task(r -> new RemoveProductFromPartialBillAsyncTask(pizzaRow, r).execute(host), "error"));
        assertEquals(2, ((List<?>) splitData()[2]).size());

        // half of every row, then a fraction the server refuses
        assertNull(await(r -> ClientTableBillsAPIHelper.allocateFractionToPartialBill(host, 131, 8, user.getUserId(), 2, r::set))[0]);
        assertEquals("Invalid allocationFraction", await(r -> ClientTableBillsAPIHelper.allocateFractionToPartialBill(host, 131, 8, user.getUserId(), 0, r::set))[0]);
        List<?> half = (List<?>) splitData()[1];
        assertEquals(1.0, ((PartialBillItem) half.get(0)).getQuantity(), 0);
        assertEquals(1.5, ((PartialBillItem) half.get(1)).getQuantity(), 0);

        int request = pay(false, 0.0);
        assertEquals(BillStatusState.SENT, BillStatus.getInstance().getCurrentState());
        server.approvePayRequest(request);
        assertEquals(BillStatusState.APPROVED, pollPayment());
        server.completePayRequest(request);
        assertEquals(BillStatusState.COMPLETED, pollPayment());
        assertEquals(-1, BillStatus.getInstance().getRequestId());

        SessionBillDetails paid = (SessionBillDetails) task(r -> new GetSessionBillDetailsAsyncTask(r).execute(host), "success");
        assertEquals(50.0, paid.getBillValue(), 1e-9);   // 1 x 38 + 1.5 x 8
        assertEquals(2.5, paid.getPointsEarned(), 1e-9);  // 5 %
        List<?> items = (List<?>) task(r -> new GetHistoryBillProductsAsyncTask(paid.getId(), r).execute(host), "success");
        assertEquals(2, items.size());
        // what is left on the table, with the allocations gone
        assertEquals(1.0, ((BillItem) ((List<?>) task(r -> new GetTableBillAsyncTask(r).execute(host), "success")).get(0)).getQuantity(), 0);
        assertTrue(((List<?>) splitData()[1]).isEmpty());

        task(r -> new ResetSessionBillPaidAsyncTask(r).execute(host), "success");
        assertEquals(BillStatusState.NOT_SENT, BillStatus.getInstance().getCurrentState());
        assertNull(task(r -> new GetSessionBillDetailsAsyncTask(r).execute(host), "error"));
        // nothing allocated any more: a partial payment has nothing to pay
        assertNull(await(r -> ClientTableBillsAPIHelper.clearPartialBill(host, 131, 8, user.getUserId(), r::set))[0]);
        pay(false, 0.0);
        assertEquals(BillStatusState.ERROR_SENDING, BillStatus.getInstance().getCurrentState());

        ApiRun.deleteAccount();
        assertEquals("Authentication failed!", task(r -> new GetTableBillAsyncTask(r).execute(host), "error"));
        ApiRun.assertAuthenticationDialog(() -> ClientTableBillsAPIHelper.clearPartialBill(host, 131, 8, user.getUserId(), e -> { }));
    }

    @Test
    public void wholePaymentWithPointsHistoryAndBalance() throws Exception {
        seatAtTableWithTwoRows(9);
        server.setLoyaltyPoints(user.getUserId(), 131, 10.0);
        assertEquals(10.0, (Double) await(r -> ClientRestaurantPointsAPIHelper.getRestaurantPoints(host, 131, r::set))[0], 0);

        pay(true, 11.0);
        assertEquals("more points than the balance", BillStatusState.ERROR_SENDING, BillStatus.getInstance().getCurrentState());
        pay(true, 10.0);
        new CancelRequestAsyncTask(host, null).execute();
        AppRun.waitUntil(() -> BillStatus.getInstance().getCurrentState() == BillStatusState.CANCELLED);
        int request = pay(true, 10.0);
        server.completePayRequest(request);
        assertEquals(BillStatusState.COMPLETED, pollPayment());
        assertEquals(host.getString(R.string.error_table_bill_empty), task(r -> new GetTableBillAsyncTask(r).execute(host), "error"));

        // 100 paid, 10 of it with points: 5 % of 90 earned
        assertEquals(4.5, (Double) await(r -> ClientRestaurantPointsAPIHelper.getRestaurantPoints(host, 131, r::set))[0], 1e-9);
        List<?> balances = (List<?>) await(r -> ClientRestaurantPointsAPIHelper.getClientRestaurantsPointsPage(host, -1, r::set))[0];
        assertEquals("Demo Bistro", ((RestaurantPoints) balances.get(0)).getRestaurantName());
        assertTrue(((List<?>) await(r -> ClientRestaurantPointsAPIHelper.getClientRestaurantsPointsPage(host, 131, r::set))[0]).isEmpty());
        assertEquals("Invalid restaurant", await(r -> ClientRestaurantPointsAPIHelper.getRestaurantPoints(host, 999, r::set))[1]);

        List<?> history = (List<?>) await(r -> ClientBillsHistoryAPIHelper.getHistoryBillsPage(host, -1, r::set))[0];
        SessionBillDetails bill = (SessionBillDetails) history.get(0);
        assertEquals(1, history.size());
        assertEquals(100.0, bill.getBillValue(), 1e-9);
        assertEquals(10.0, bill.getPointsSpent(), 1e-9);
        assertEquals("Table 9", bill.getTableName());
        assertTrue(((List<?>) await(r -> ClientBillsHistoryAPIHelper.getHistoryBillsPage(host, bill.getId(), r::set))[0]).isEmpty());
        List<?> items = (List<?>) await(r -> ClientBillsHistoryAPIHelper.getHistoryBillProducts(host, bill.getId(), r::set))[0];
        assertEquals(3.0, ((BillItem) items.get(1)).getQuantity(), 0);
        assertEquals("Bill not found", await(r -> ClientBillsHistoryAPIHelper.getHistoryBillProducts(host, 501, r::set))[1]);

        ApiRun.deleteAccount();
        ApiRun.assertAuthenticationDialog(() -> ClientBillsHistoryAPIHelper.getHistoryBillsPage(host, -1, (b, e) -> { }));
        ApiRun.assertAuthenticationDialog(() -> PayBillAsyncTask.initialize(true, true, 0.0, 0.0, null).execute(host));
    }

    /** Runs a bill task and checks which way it ended; returns its result. */
    private static Object task(ApiRun.Call call, String outcome) {
        Object[] r = await(call);
        assertEquals(String.valueOf(r[1]), outcome, r[0]);
        return r[1];
    }

    private Object[] splitData() {
        return (Object[]) task(r -> new GetSplitBillDataAsyncTask(user.getUserId(), r).execute(host), "success");
    }

    /** The Pay screen's request (cash, no tip), run as the Bill tab runs it; returns the request id once sent. */
    private static int pay(boolean wholeBill, double points) {
        PayBillAsyncTask.initialize(wholeBill, true, points, 0.0, null).execute(host);
        AppRun.waitUntil(() -> BillStatus.getInstance().getCurrentState() != BillStatusState.SENDING);
        return BillStatus.getInstance().getRequestId();
    }

    private static BillStatusState pollPayment() {
        task(r -> new GetRequestResponseAsyncTask(r).execute(host), "success");
        return BillStatus.getInstance().getCurrentState();
    }
}
