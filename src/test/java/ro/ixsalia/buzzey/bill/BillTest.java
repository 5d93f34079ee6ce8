package ro.ixsalia.buzzey.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import replacementserver.ReplacementServer;
import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.DataPersistenceHelper;
import ro.ixsalia.buzzey.helpers.UserFeedbackHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.session_requests.CallWaiterRequest;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.activity.PayActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.activity.RestaurantFeedbackRatingActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.activity.SplitBillActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.PayBillAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.fragment.BillFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatus;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatusState;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.RestaurantFeedbackProcess;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;
import ro.ixsalia.buzzey.views.LoyaltyPointsView;

/**
 * The table bill and the pay request's status, paying the whole bill, splitting it, cancelling the
 * request, the paid view and a new payment, rating the restaurant and the app's feedback prompts; each from
 * the app's start into a running session (the bill tab shows first), the restaurant staff played through the
 * replacement server, and Dan (seated at table 6) through his own requests to it.
 */
@RunWith(RobolectricTestRunner.class)
public class BillTest {
    private ReplacementServer server;
    private ActivityController<RestaurantTabsActivity> tabs;
    private String screen = "w360dp-h740dp";

    @Before
    public void signedOutWithoutRequest() {
        server = AppRun.host();
        DateTimeUtils.setCurrentMillisSystem();
        FirebaseAuth.getInstance().signOut();
        User.getSharedUser().loadPersistedData();
        RestaurantTableSession.resetSharedSession();
        Segue.getSharedSegue().allowPerformingLaterSegues();
        PayBillAsyncTask.clearInstance();
        RestaurantFeedbackProcess.resetSharedProcess();
        CallWaiterRequest.resetSharedRequest();
    }

    /** Closes the screens (their bill status views stop listening) and stops the request's 1 s poll. */
    @After
    public void closeTabs() {
        BillFragment.RequestResponseHandler.stopPersistedInstance();
        if (tabs != null) {
            tabs.pause().stop().destroy();
        }
    }

    /** The table's rows in lei with the total and the request status; a row the staff adds shows at the next poll. */
    @Test
    public void tableBillShowsTheRowsInLeiAndTheStatus() throws Exception {
        RestaurantTabsActivity bill = startSession("131,6");
        waitFor(bill, () -> AppRun.visibleTexts(bill).contains("Pizza Margherita Medium"));
        List<String> texts = AppRun.visibleTexts(bill);
        assertTrue(texts.toString(), texts.containsAll(List.of("Lemonade Small", "12.5", "lei", "Espresso", "Pay the whole bill")));
        assertTrue(texts.stream().anyMatch(text -> text.matches("Total: [0-9.]+ lei")));
        assertEquals("Ask for the bill when you are ready", status(bill));
        assertFalse(texts.contains("New payment"));
        assertFalse(texts.contains("Cancel"));

        server.addProductToTableBill(131, 6, 11, -1, 1);
        AppRun.idle(5000);
        waitFor(bill, () -> AppRun.visibleTexts(bill).contains("Caesar Salad"));
    }

    /**
     * The points fetch fails offline and is made again when the app comes back online; then points (fewer held
     * than fetched: the server refuses, the app says so), then points, card and a 10% tip; the staff approves,
     * processes and completes it: the paid view, points earned and the bill tab's badge.
     */
    @Test
    public void payTheWholeBillWithPointsTipAndCard() throws Exception {
        RestaurantTabsActivity bill = startSession("131,3");
        server.addProductToTableBill(131, 3, 10, 101, 1);
        server.addProductToTableBill(131, 3, 14, 102, 2);
        int user = User.getSharedUser().getUserId();
        server.setLoyaltyPoints(user, 131, 13);
        AppRun.idle(5000);
        waitFor(bill, () -> AppRun.visibleTexts(bill).contains("Total: 63 lei"));

        ShadowConnectivityManager network = shadowOf((ConnectivityManager) bill.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setDefaultNetworkActive(false);
        AppRun.idle(700);
        AppRun.click(bill, "Pay the whole bill");
        tabs.pause();
        ActivityController<PayActivity> opened = AppRun.open(bill, PayActivity.class);
        PayActivity first = opened.get();
        waitFor(first, () -> AppRun.dialogTexts().contains("No internet connection"));
        AppRun.click(first, "Cancel");
        waitFor(first, () -> AppRun.visibleTexts(first).contains("Your loyalty points could not be retrieved."));
        // Back online, the app leaves the front and comes back: the points are fetched again, and can be used.
        network.setDefaultNetworkActive(true);
        opened.pause().resume();
        waitFor(first, () -> AppRun.visibleTexts(first).contains("Pay with your loyalty points"));
        waitFor(first, () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertTrue(AppRun.visibleTexts(first).containsAll(List.of("Payment", "Pay the whole bill", "63 lei", "Card", "Cash")));
        server.setLoyaltyPoints(user, 131, 5);
        usePoints(first);
        AppRun.click(first, "Cash");
        AppRun.click(first, "No");
        backTo(first);
        waitFor(bill, () -> "The request could not be sent".equals(status(bill)));

        PayActivity pay = openPay(bill);
        usePoints(pay);
        assertTrue(AppRun.visibleTexts(pay).contains("58 lei"));
        AppRun.click(pay, "Card");
        AppRun.click(pay, "10% (6.3 lei)");
        backTo(pay);
        waitFor(bill, () -> "The request was sent".equals(status(bill)));
        int request = server.lastRequestId();
        JSONObject sent = staffLast("requests");
        assertEquals(request, sent.getInt("id"));
        assertEquals(2, sent.getInt("paymentType"));
        assertEquals(5, sent.getDouble("points"), 1e-9);
        assertEquals(6.3, sent.getDouble("tip"), 1e-9);

        server.approvePayRequest(request);
        waitFor(bill, () -> "The request was approved".equals(status(bill)));
        server.processPayRequest(request);
        waitFor(bill, () -> "The payment is being processed".equals(status(bill)));
        tab(bill, 2).performClick();
        server.completePayRequest(request);
        waitFor(bill, () -> tab(bill, 0).findViewById(R.id.itemBadgeImage).getVisibility() == View.VISIBLE);
        tab(bill, 0).performClick();
        waitFor(bill, () -> AppRun.visibleTexts(bill).contains("Total paid: 63 lei"));
        assertEquals("The bill is paid", status(bill));
        assertTrue(AppRun.visibleTexts(bill).containsAll(List.of("Thank you for dining with Buzzey!", "You earned 2.9 loyalty points", "New payment")));
        assertEquals(View.GONE, tab(bill, 0).findViewById(R.id.itemBadgeImage).getVisibility());
    }

    /**
     * The staff's other answers: a rejected request, then a payment failing with the staff's text, which the
     * status still shows after the app's process restarts.
     */
    @Test
    public void staffRejectsThenFailsThePayment() throws Exception {
        RestaurantTabsActivity bill = startSession("131,1");
        staffAdds(bill, 1, 15, 1, "Total: 8 lei");
        payCashWithoutTip(bill);
        server.rejectPayRequest(server.lastRequestId());
        waitFor(bill, () -> "The request was rejected".equals(status(bill)));

        payCashWithoutTip(bill);
        server.setPayRequestState(server.lastRequestId(), ReplacementServer.PAY_FAILED, "Card declined");
        waitFor(bill, () -> "The payment could not be processed Card declined".equals(status(bill)));
        ReflectionHelpers.setStaticField(BillStatus.class, "instance", null);
        tab(bill, 2).performClick();
        AppRun.idle(300);
        tab(bill, 0).performClick();
        waitFor(bill, () -> "The payment could not be processed Card declined".equals(status(bill)));
    }

    /**
     * The table's people, a product moved into and out of my bill, half of the bill then cleared, a product Dan
     * took first (the app's message), Dan's bill (the first page), then each pays a part.
     */
    @Test
    public void splitTheBillAndPayMyPart() throws Exception {
        screen = "w360dp-h1200dp";   // both lists' rows on screen at once
        RestaurantTabsActivity bill = startSession("131,6");
        int tiramisu = server.addProductToTableBill(131, 6, 12, -1, 1);
        server.addProductToTableBill(131, 6, 16, -1, 2);
        waitFor(bill, () -> AppRun.visibleTexts(bill).contains("Pay the whole bill"));
        AppRun.click(bill, "Split bill");
        ActivityController<SplitBillActivity> opened = over(bill, SplitBillActivity.class);
        SplitBillActivity split = opened.get();
        View mine = split.findViewById(R.id.selected_user_recycler), table = split.findViewById(R.id.remaining_products_recycler);
        waitFor(split, () -> row(table, "House wine") != null);
        assertTrue(AppRun.visibleTexts(split).containsAll(List.of("Your bill", "0 lei", "Tiramisu")));

        tapRow(table, "Tiramisu");
        waitFor(split, () -> row(mine, "Tiramisu") != null && row(table, "Tiramisu") == null);
        assertEquals("18 lei", text(split, R.id.user_total));
        tapRow(mine, "Tiramisu");
        waitFor(split, () -> row(mine, "Tiramisu") == null && row(table, "Tiramisu") != null);

        AppRun.idle(700);
        AppRun.click(split, "Pay a fraction of the product");
        AppRun.click(split, "Half (1/2)");
        waitFor(split, () -> row(mine, "Tiramisu") != null);
        assertEquals("0.5", ((TextView) row(mine, "Tiramisu").findViewById(R.id.quantity)).getText().toString());
        AppRun.idle(700);
        AppRun.click(split, "Pay a fraction of the product");
        AppRun.click(split, "Clear the bill");
        waitFor(split, () -> row(mine, "Tiramisu") == null);

        dan("AddProductToPartialBill", "productRowId=" + tiramisu);
        tapRow(table, "Tiramisu");
        waitFor(split, () -> AppRun.visibleTexts(split).contains("The product could not be added to your bill."));
        AppRun.idle(5000);
        waitFor(split, () -> row(table, "Tiramisu") == null);
        ViewPager people = split.findViewById(R.id.carousel_users_pager);
        int myPage = people.getCurrentItem();
        people.setCurrentItem(0, true);
        waitFor(split, () -> row(mine, "Tiramisu") != null);
        assertEquals("Selected person's bill", text(split, R.id.selected_user));
        assertTrue(AppRun.visibleTexts(split).contains("Dan Ionescu"));
        people.setCurrentItem(myPage, true);
        waitFor(split, () -> "Your bill".equals(text(split, R.id.selected_user)) && row(mine, "Tiramisu") == null);
        tapRow(table, "House wine");
        waitFor(split, () -> "40 lei".equals(text(split, R.id.user_total)));
        AppRun.idle(700);
        AppRun.click(split, "Pay my bill");
        PayActivity payPart = AppRun.open(split, PayActivity.class).get();
        opened.pause();
        waitFor(payPart, () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertTrue(AppRun.visibleTexts(payPart).containsAll(List.of("Pay the selected products", "40 lei")));
        AppRun.click(payPart, "Cash");
        AppRun.click(payPart, "No");
        AppRun.idle(500);
        assertTrue(payPart.isFinishing());
        shadowOf(split).receiveResult(shadowOf(split).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        opened.resume();
        AppRun.idle(500);
        backTo(split);

        waitFor(bill, () -> "The request was sent".equals(status(bill)));
        server.completePayRequest(server.lastRequestId());
        dan("SendPayPartialBillRequest", "requestType=3&paymentType=1&paymentPoints=0&paymentTip=0");
        server.completePayRequest(server.lastRequestId());
        waitFor(bill, () -> AppRun.visibleTexts(bill).contains("Total paid: 40 lei"));
        assertTrue(AppRun.visibleTexts(bill).contains("House wine"));
        assertEquals(ReplacementServer.PAY_COMPLETED, server.requestCode(server.lastRequestId()));
    }

    /**
     * An empty table bill first (the app's message), then a request with a tip left empty (sent as 0), cancelled
     * in the app's confirmation dialog: the staff can no longer act on it.
     */
    @Test
    public void cancelThePayRequest() throws Exception {
        RestaurantTabsActivity bill = startSession("131,10");
        waitFor(bill, () -> AppRun.visibleTexts(bill).contains("The table's bill is empty."));
        staffAdds(bill, 10, 15, 2, "Total: 16 lei");

        PayActivity closed = openPay(bill);
        closed.findViewById(R.id.dismissScreenButton).performClick();
        backTo(closed);
        PayActivity pay = openPay(bill);
        AppRun.click(pay, "Cash");
        AppRun.click(pay, "Another value");
        AppRun.click(pay, "OK");
        backTo(pay);
        waitFor(bill, () -> "The request was sent".equals(status(bill)));
        assertEquals(0, staffLast("requests").getDouble("tip"), 1e-9);

        AppRun.click(bill, "Cancel");
        choose("Cancel the request");
        waitFor(bill, () -> "The request was cancelled".equals(status(bill)));
        assertTrue(staffLast("requests").getBoolean("cancelled"));
        assertFalse(AppRun.visibleTexts(bill).contains("Cancel"));
    }

    /**
     * The paid view (thanks, points earned, the paid products of the history bill, polled); "New payment" dismissed
     * keeps it, confirmed it goes back to the table's bill, now empty.
     */
    @Test
    public void paidViewThenNewPayment() throws Exception {
        RestaurantTabsActivity bill = startSession("131,3");
        staffAdds(bill, 3, 16, 2, "Total: 40 lei");
        payCashWithoutTip(bill);
        server.completePayRequest(server.lastRequestId());
        RestaurantFeedbackRatingActivity rating = over(bill, RestaurantFeedbackRatingActivity.class).get();
        assertTrue(AppRun.visibleTexts(rating).contains("Rate the restaurant"));
        rating.findViewById(R.id.dismissScreenButton).performClick();
        backTo(rating);
        waitFor(bill, () -> AppRun.visibleTexts(bill).contains("Total paid: 40 lei"));
        assertEquals("The bill is paid", status(bill));
        assertTrue(AppRun.visibleTexts(bill).containsAll(List.of("House wine", "Thank you for dining with Buzzey!", "You earned 2 loyalty points")));

        AppRun.click(bill, "New payment");
        choose("Dismiss");
        AppRun.idle(5000);
        assertEquals("The bill is paid", status(bill));
        AppRun.click(bill, "New payment");
        choose("Make a new payment");
        waitFor(bill, () -> AppRun.visibleTexts(bill).contains("The table's bill is empty."));
        assertEquals("Ask for the bill when you are ready", status(bill));
        assertFalse(AppRun.visibleTexts(bill).contains("New payment"));
    }

    /**
     * After paying, the rating screen: sending without a food rating gives the app's message, then the ratings and
     * a comment reach the restaurant; when the bill shows again, the app's review and feedback prompts (the feedback
     * can be sent from 3 characters) send a support request.
     */
    @Test
    public void rateTheRestaurantThenTheAppPrompts() throws Exception {
        RestaurantTabsActivity bill = startSession("131,4");
        DataPersistenceHelper.setValue(bill, UserFeedbackHelper.class + ".SHOW_REVIEW_APP_CONDITION_MET_COUNT", 15);
        DataPersistenceHelper.setValue(bill, UserFeedbackHelper.class + ".ASK_FOR_INITIAL_APP_FEEDBACK_CONDITION_MET_COUNT", 5);
        staffAdds(bill, 4, 15, 1, "Total: 8 lei");
        payCashWithoutTip(bill);
        server.completePayRequest(server.lastRequestId());

        RestaurantFeedbackRatingActivity rating = over(bill, RestaurantFeedbackRatingActivity.class).get();
        AppRun.click(rating, "Send");
        assertTrue(AppRun.dialogTexts().contains("Please rate the food."));
        AppRun.click(rating, "Dismiss");
        ((RatingBar) rating.findViewById(R.id.foodRatingBar)).setRating(4);
        ((RatingBar) rating.findViewById(R.id.serviceRatingBar)).setRating(5);
        ((EditText) rating.findViewById(R.id.feedbackEditText)).setText("Great coffee");
        AppRun.idle(700);
        AppRun.click(rating, "Send");
        waitFor(rating, rating::isFinishing);
        backTo(rating);
        JSONObject sent = staffLast("feedback");
        assertEquals("Great coffee", sent.getString("comment"));
        assertEquals(4, sent.getInt("foodRating"));
        assertEquals(5, sent.getInt("serviceRating"));

        tab(bill, 2).performClick();
        AppRun.idle(300);
        tab(bill, 0).performClick();
        waitFor(bill, () -> AppRun.dialogTexts().containsAll(List.of("Enjoying Buzzey?", "Send us your feedback")));
        EditText message = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View field = dialog.isShowing() ? dialog.findViewById(R.id.messageField) : null;
            message = field != null && field.isShown() ? (EditText) field : message;
        }
        message.setText("ok");
        assertFalse(find(message.getRootView(), "Send", false).isEnabled());
        message.setText("Nice app");
        AppRun.click(bill, "Send");
        waitFor(bill, () -> AppRun.visibleTexts(bill).contains("Thank you! Your message was sent."));
        assertEquals("Nice app", staffLast("support").getString("message"));
    }

    // ------------------------------------------------------------------ steps

    /** The staff adds a product to the table's bill; the bill tab shows the new total at its next refresh. */
    private void staffAdds(RestaurantTabsActivity bill, int table, long product, double quantity, String total) {
        server.addProductToTableBill(131, table, product, -1, quantity);
        AppRun.idle(5000);
        waitFor(bill, () -> AppRun.visibleTexts(bill).contains(total));
    }

    /** AppRun.startSession, keeping the tabs' lifecycle, on the test's screen (360x740 dp), with no pay request left from an earlier test. */
    private RestaurantTabsActivity startSession(String tableCode) throws ReflectiveOperationException {
        TableMarkerScannerActivity scanner = AppRun.signInWithoutAccount();
        RuntimeEnvironment.setQualifiers(screen);
        BillStatus.getInstance().setRequestId(-1);
        BillStatus.getInstance().setCurrentState(BillStatusState.NOT_SENT);
        AppRun.scanQRCode(scanner, tableCode);
        tabs = AppRun.open(scanner, RestaurantTabsActivity.class);
        AppRun.click(tabs.get(), "OK");
        AppRun.waitUntil(() -> RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.STARTED);
        return tabs.get();
    }

    /** The screen the bill tab opened, the tabs paused under it. */
    private <T extends Activity> ActivityController<T> over(Activity bill, Class<T> type) {
        ActivityController<T> opened = AppRun.open(bill, type);
        tabs.pause();
        return opened;
    }

    /** Taps "Pay the whole bill", and waits for the loyalty points PayActivity fetches. */
    private PayActivity openPay(RestaurantTabsActivity bill) {
        AppRun.idle(700);
        AppRun.click(bill, "Pay the whole bill");
        PayActivity pay = over(bill, PayActivity.class).get();
        waitFor(pay, () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        return pay;
    }

    /** Turns the loyalty points switch on (a finger's tap on the points panel). */
    private static void usePoints(PayActivity pay) {
        assertTrue(AppRun.visibleTexts(pay).contains("Pay with your loyalty points"));
        View panel = pay.findViewById(R.id.loyalty_points);
        int[] at = new int[2];
        panel.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            panel.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + 20, at[1] + panel.getHeight() / 2f, 0));
        }
        AppRun.idle(800);
        assertTrue(((LoyaltyPointsView) panel).isChecked());
    }

    /** Pays the whole bill in cash without a tip: the request is sent. */
    private void payCashWithoutTip(RestaurantTabsActivity bill) {
        PayActivity pay = openPay(bill);
        AppRun.click(pay, "Cash");
        AppRun.click(pay, "No");
        backTo(pay);
        waitFor(bill, () -> "The request was sent".equals(status(bill)));
    }

    /** Taps the button of the dialog on screen that shows the text (the confirmation dialogs the settings turn on). */
    private static void choose(String button) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View found = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), button, true) : null;
            if (found != null) {
                found.performClick();
                AppRun.idle(100);
                return;
            }
        }
        throw new AssertionError("no dialog button " + button + " in " + AppRun.dialogTexts());
    }

    /** The screen on top has finished: the tabs come back. */
    private void backTo(Activity top) {
        AppRun.idle(500);
        assertTrue(top.isFinishing());
        tabs.resume();
        AppRun.idle(500);
    }

    /** AppRun.waitUntil that also draws the laid out window each frame, as the display does (a ViewPager settles as it draws). */
    private static void waitFor(Activity activity, BooleanSupplier condition) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(360, 1200, Bitmap.Config.ARGB_8888));
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; shown: " + AppRun.visibleTexts(activity));
            }
            if (!activity.getWindow().getDecorView().isLayoutRequested()) {
                activity.getWindow().getDecorView().draw(canvas);
            }
            AppRun.idle(16);
        }
    }

    private static String status(Activity bill) {
        return text(bill, R.id.status_message);
    }

    /** The text of the activity's view with that id, or null while the view is not there. */
    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The tab bar's item (0 bill, 1 menu, 2 call waiter). */
    private static View tab(RestaurantTabsActivity bill, int index) {
        return ((ViewGroup) ((ViewGroup) bill.findViewById(R.id.tabBar)).getChildAt(0)).getChildAt(index);
    }

    /** The row of a bill list that shows the product, or null. */
    private static View row(View list, String product) {
        for (View view = find(list, product, false); view != null; view = (View) view.getParent()) {
            if (view.getId() == R.id.root) {
                return view;
            }
        }
        return null;
    }

    /** Taps a product's row (a moment after the last tap: the app drops taps that follow each other at once). */
    private static void tapRow(View list, String product) {
        AppRun.idle(700);
        row(list, product).performClick();
        AppRun.idle(100);
    }

    private static View find(View view, String text, boolean clickable) {
        return AppRun.all(view, TextView.class).stream()
                .filter(t -> text.contentEquals(t.getText()) && (t.isClickable() || !clickable)).findFirst().orElse(null);
    }

    /** Dan's phone at table 6: one of his requests to the server. */
    private void dan(String endpoint, String fields) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.rootUrl() + "buzzey-server/ClientBillsAPI/" + endpoint + ".php").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("clientEmailOrPhone=%2B40722222222&clientPassword=dan-token&restaurantId=131&tableId=6&" + fields).getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(reply, reply.startsWith("{\"Success\""));
    }

    /** What the staff sees last (GET /staff/status of the replacement server) of "requests", "feedback" or "support". */
    private JSONObject staffLast(String list) throws Exception {
        try (InputStream in = new URL(server.rootUrl() + "staff/status").openStream()) {
            JSONArray all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("Success").getJSONArray(list);
            return all.getJSONObject(all.length() - 1);
        }
    }
}
