/*
 * Robolectric tests that drive the Menu tab of a seeded restaurant session on a 360 by 740 dp
 * screen: products are put in the order, configured with sizes and extras, edited in the cart, and
 * the order is placed and followed. The helpers build on each other. tiramisuOrdered and
 * placeOrder start from the Menu tab, configure and addConfigured wrap the configuration screen
 * opened from MenuRun.tabs, and sendOrder opens the cart and waits until the order has an id.
 * Tests share state through the static RestaurantTableOrder singleton and the MenuRun.tabs
 * controller, which the restart test replaces. The server from AppRun.host() moves orders between
 * states in place of the staff.
 */
package ro.ixsalia.buzzey.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import replacementserver.ReplacementServer;
import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.drawables.CustomDrawable;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.activity.TableOrderCartActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.activity.TableOrderPaymentActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.activity.TableOrderProductConfigurationActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrder;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProductExtraItem;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;

/**
 * Products added to the cart, plain or configured; the cart edited and kept across a restart; the
 * order placed and followed as the staff moves it, cancelled, at a kiosk, and the last-order bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class TableOrderTest {

    /** The session's Menu tab, Tiramisu (no sizes) put straight into the cart. */
    private static RestaurantTabsActivity tiramisuOrdered() throws ReflectiveOperationException {
        // The same table marker as the other menu tests, so the seeded menu with Tiramisu is the
        // one shown.
        RestaurantTabsActivity tabs = MenuRun.menuTab("131,6");
        AppRun.click(tabs, "Food");
        MenuRun.order(tabs, "Tiramisu");
        // Waiting for the cart badge to be shown keeps callers from reading the shared order
        // before the add has landed.
        AppRun.waitUntil(() -> tabs.findViewById(R.id.tableOrderCartBadgeImageView).isShown());
        return tabs;
    }

    /** The shared order as "name x quantity [+extra x quantity...]" lines. */
    private static List<String> orderLines() {
        List<String> lines = new ArrayList<>();
        // getProducts yields elements typed as Object here, which is why each one is cast before
        // its fields are read.
        for (Object line : RestaurantTableOrder.getSharedRestaurantTableOrder().getProducts()) {
            RestaurantTableOrderProduct product = (RestaurantTableOrderProduct) line;
            // The quantity is concatenated as a floating value, so one Tiramisu reads "Tiramisu
            // x1.0".
            StringBuilder text = new StringBuilder(product.getProductName() + " x" + product.getQuantity());
            for (RestaurantTableOrderProductExtraItem extra : product.getExtraItems()) {
                // Extras follow in the order getExtraItems returns them, e.g. "Lemonade Small x1.0
                // +Ginger x1.0".
                text.append(" +").append(extra.getProductExtraItemName()).append(" x").append(extra.getQuantity());
            }
            lines.add(text.toString());
        }
        return lines;
    }

    private static RestaurantTableOrder.State orderState() {
        return RestaurantTableOrder.getSharedRestaurantTableOrder().getState();
    }

    /** Taps "Order" on a product that has sizes or extras: its configuration screen opens. */
    private static ActivityController<TableOrderProductConfigurationActivity> configure(String product) {
        // The configuration screen is taken from the activity that the current tabs started, so
        // MenuRun.tabs must hold the live tabs when this is called.
        MenuRun.order(MenuRun.tabs.get(), product);
        return MenuRun.open(MenuRun.tabs, MenuRun.tabs.get(), TableOrderProductConfigurationActivity.class);
    }

    /** Confirms the configuration ("Add to order"); the menu is back and the product in the cart. */
    private static void addConfigured(ActivityController<TableOrderProductConfigurationActivity> configuration, int lines) {
        // lines is the number of distinct order lines the add should reach, not a quantity;
        // waiting for that count ties the wait to this add rather than to what the order already
        // held.
        AppRun.click(configuration.get(), "Add to order");
        MenuRun.close(configuration, MenuRun.tabs);
        AppRun.waitUntil(() -> RestaurantTableOrder.getSharedRestaurantTableOrder().getProducts().size() == lines);
    }

    @Test
    public void plainProductGoesStraightToTheCartAndOneWithSizesIsConfiguredFirst() throws Exception {
        RestaurantTabsActivity tabs = tiramisuOrdered();
        assertEquals(Arrays.asList("Tiramisu x1.0"), orderLines());

        // The idles around the back press let the fragment transition settle before Drinks is
        // opened.
        AppRun.idle(700);
        tabs.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idle(700);
        AppRun.click(tabs, "Drinks");
        ActivityController<TableOrderProductConfigurationActivity> lemonade = configure("Lemonade");
        // Its top bar: the title, and the close button that leaves the menu as it was.
        MenuRun.waitFor(lemonade.get(), "Options");
        // The close button leaves without adding, which is why the next assertion still shows
        // Tiramisu alone.
        lemonade.get().findViewById(R.id.dismissScreenButton).performClick();
        MenuRun.close(lemonade, MenuRun.tabs);
        assertEquals(Arrays.asList("Tiramisu x1.0"), orderLines());
        // Opened afresh, the screen starts with no size chosen, so Small is picked again before
        // Continue.
        lemonade = configure("Lemonade");
        AppRun.click(lemonade.get(), "Small");
        AppRun.idle(500);
        AppRun.click(lemonade.get(), "Continue");
        // The small size has a flavour to choose; the large one has none.
        MenuRun.waitFor(lemonade.get(), "Choose Flavour");
        AppRun.click(lemonade.get(), "Ginger");
        addConfigured(lemonade, 2);

        assertEquals(Arrays.asList("Tiramisu x1.0", "Lemonade Small x1.0 +Ginger x1.0"), orderLines());
        // Worked value: Tiramisu 18 plus Small Lemonade 12.5 plus Ginger 1 gives 31.5 lei,
        // compared with a 0.001 tolerance because the value is a double.
        assertEquals(18 + 12.5 + 1, RestaurantTableOrder.getSharedRestaurantTableOrder().getValue(), 0.001);
    }

    @Test
    public void chooseExactlyGroupHoldsTheOrderBackUntilTheCountIsMet() throws Exception {
        RestaurantTabsActivity tabs = MenuRun.menuTab("131,6");
        AppRun.click(tabs, "Food");
        ActivityController<TableOrderProductConfigurationActivity> pizza = configure("Pizza Margherita");
        TableOrderProductConfigurationActivity screen = pizza.get();
        // A height of zero means the navigation button takes no space before a size is chosen.
        assertEquals(0, screen.findViewById(R.id.navigationButton).getHeight());

        AppRun.click(screen, "Large");
        AppRun.idle(500);
        AppRun.click(screen, "Continue");
        // The pizza's own toppings, offered with any size: none chosen yet, so nothing leads on.
        MenuRun.waitFor(screen, "0 of 1 chosen");
        AppRun.idle(700);
        // With the group asking for exactly one topping and none chosen, the button still has no
        // height.
        assertEquals(0, screen.findViewById(R.id.navigationButton).getHeight());

        AppRun.click(screen, "Olives");
        MenuRun.waitFor(screen, "1 of 1 chosen");
        // A second topping past the count is not taken: the counter stays at "1 of 1" and the
        // final line keeps Olives alone.
        AppRun.click(screen, "Extra cheese");
        MenuRun.waitFor(screen, "1 of 1 chosen");
        MenuRun.waitFor(screen, "Add to order");

        addConfigured(pizza, 1);
        assertEquals(Arrays.asList("Pizza Margherita Large x1.0 +Olives x1.0"), orderLines());
        // Worked value: 30 + 8 + 3 gives 41 lei for the large pizza with Olives.
        assertEquals(30 + 8 + 3, RestaurantTableOrder.getSharedRestaurantTableOrder().getValue(), 0.001);
    }

    @Test
    public void cartEditsAreKeptAcrossARestart() throws Exception {
        RestaurantTabsActivity tabs = tiramisuOrdered();
        AppRun.idle(700);
        ActivityController<TableOrderProductConfigurationActivity> salad = configure("Caesar Salad");
        // Two taps on Bread raise it to two; the edit below lowers it back to one.
        AppRun.click(salad.get(), "Bread");
        AppRun.click(salad.get(), "Bread");
        addConfigured(salad, 2);

        ActivityController<TableOrderCartActivity> cart = MenuRun.openCart();
        // This + raises Tiramisu to two, which is why the restored cart shows 36 lei for it.
        AppRun.click(cart.get(), "+");
        AppRun.click(cart.get(), "Add preparation instructions");
        // The note goes into the first text field of the instructions dialog.
        AppRun.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("No cocoa");
        AppRun.click(cart.get(), "OK");
        AppRun.click(cart.get(), "Change the extras");
        ActivityController<TableOrderProductConfigurationActivity> edit = MenuRun.open(cart, cart.get(), TableOrderProductConfigurationActivity.class);
        // Lowers Bread from two to one, so the salad costs 24 + 2 = 26 lei.
        MenuRun.tap(MenuRun.waitFor(edit.get(), "-"));
        AppRun.click(edit.get(), "Update order");
        MenuRun.close(edit, cart);
        // Worked total: Tiramisu 2 × 18 = 36 plus salad 26 gives 62 lei.
        MenuRun.waitFor(cart.get(), "62 lei");

        // A restart: the screens gone (the cart closed with its top bar's button), the order read back from storage,
        // the tabs restored from their saved state.
        MenuRun.waitFor(cart.get(), "Your order");
        // The restart begins by closing the cart, saving the tabs' state into a bundle and
        // destroying them.
        cart.get().findViewById(R.id.dismissScreenButton).performClick();
        MenuRun.close(cart, MenuRun.tabs);
        Bundle saved = new Bundle();
        MenuRun.tabs.pause().saveInstanceState(saved).stop().destroy();
        // The shared order is read back from storage, so whatever survives must have been written
        // there by the edits.
        RestaurantTableOrder.reloadSharedTableOrder();
        // MenuRun.tabs is reassigned so that later helpers such as openCart work on the rebuilt
        // activity, which is given the same intent and the saved state.
        MenuRun.tabs = Robolectric.buildActivity(RestaurantTabsActivity.class, tabs.getIntent()).setup(saved);
        MenuRun.waitFor(MenuRun.tabs.get(), "Drinks");
        cart = MenuRun.openCart();
        List<String> kept = AppRun.visibleTexts(cart.get());
        // "2" is the Tiramisu quantity and "1 x" the Bread count on the salad.
        assertTrue(kept.toString(), kept.containsAll(Arrays.asList("Tiramisu", "36 lei", "2", "No cocoa", "Caesar Salad",
                "26 lei", "1 x", "Bread", "2 lei", "62 lei")));

        // Taking the last one of a product away asks first; so does clearing the cart.
        AppRun.click(cart.get(), "-");
        // The first - took Tiramisu from two to one; this second one would remove it, so a
        // confirmation appears instead.
        AppRun.click(cart.get(), "-");
        assertTrue(MenuRun.dialogTexts().contains("Remove Tiramisu from your order?"));
        MenuRun.pressDialogButton("Cancel");
        // Cancel keeps the line, now at one.
        assertEquals(Arrays.asList("Tiramisu x1.0", "Caesar Salad x1.0 +Bread x1.0"), orderLines());
        AppRun.click(cart.get(), "Clear");
        MenuRun.pressDialogButton("Clear the order");
        MenuRun.waitFor(cart.get(), "Your order has no products yet");
        // Clearing leaves the shared order in the EMPTY state, not merely without lines.
        assertEquals(RestaurantTableOrder.State.EMPTY, orderState());
    }

    /** Puts the product in the cart and places the order: the order screen once the upload is done. */
    private static ActivityController<TableOrderPaymentActivity> placeOrder(String product, String category) {
        AppRun.click(MenuRun.tabs.get(), category);
        MenuRun.order(MenuRun.tabs.get(), product);
        AppRun.waitUntil(() -> MenuRun.tabs.get().findViewById(R.id.tableOrderCartBadgeImageView).isShown());
        return sendOrder();
    }

    /** Opens the cart and places the order in it: the order screen once the upload is done. */
    private static ActivityController<TableOrderPaymentActivity> sendOrder() {
        ActivityController<TableOrderCartActivity> cart = MenuRun.openCart();
        AppRun.click(cart.get(), "Order");
        // The payment screen is opened from the cart with no controller to pause; the cart is then
        // torn down by hand.
        ActivityController<TableOrderPaymentActivity> payment = MenuRun.open(null, cart.get(), TableOrderPaymentActivity.class);
        cart.pause().stop().destroy();
        // An order id above zero means the upload has finished; the short idle lets the screen
        // update.
        AppRun.waitUntil(() -> RestaurantTableOrder.getSharedRestaurantTableOrder().getOrderId() > 0);
        AppRun.idle(300);
        return payment;
    }

    /** The staff first rejects the order: edited and sent again, it waits with its own code, not the rejected one's. */
    @Test
    public void placedOrderIsFollowedToPreparedAndTheLastOrderBarTellsIt() throws Exception {
        ReplacementServer server = AppRun.host();
        MenuRun.menuTab("131,6");
        ActivityController<TableOrderPaymentActivity> rejected = placeOrder("Tiramisu", "Food");
        // Setting the error state with a message is what the payment screen shows as the rejection
        // reason.
        server.setOrderState(server.lastOrderId(), ReplacementServer.ORDER_ERROR, "Out of stock");
        MenuRun.waitFor(rejected.get(), "Out of stock");
        // The rejected order already had a short code, kept here to compare against the resent
        // order's code.
        long rejectedCode = RestaurantTableOrder.getSharedRestaurantTableOrder().getShortCode();
        assertTrue(rejectedCode > 0);
        AppRun.click(rejected.get(), "Edit the order");
        MenuRun.close(rejected, MenuRun.tabs);
        // Editing sends the order back to NOT_PLACED, so sendOrder can place it again from the
        // cart.
        assertEquals(RestaurantTableOrder.State.NOT_PLACED, orderState());

        ActivityController<TableOrderPaymentActivity> payment = sendOrder();
        // The shared order's id matches the server's latest, so the resend is tracked under the
        // new server order.
        int orderId = (int) RestaurantTableOrder.getSharedRestaurantTableOrder().getOrderId();
        assertEquals(server.lastOrderId(), orderId);
        MenuRun.waitFor(payment.get(), "Waiting for the order to be accepted");
        // While waiting, the screen does not show the rejected order's code.
        assertFalse(AppRun.visibleTexts(payment.get()).contains("Order code: " + rejectedCode));

        server.setOrderState(orderId, ReplacementServer.ORDER_PLACED);
        MenuRun.waitFor(payment.get(), "Your order was placed");
        long code = RestaurantTableOrder.getSharedRestaurantTableOrder().getShortCode();
        // The placed order gets a code different from the rejected one.
        assertNotEquals(rejectedCode, code);
        MenuRun.waitFor(payment.get(), "Order code: " + code);
        AppRun.click(payment.get(), "Close");
        MenuRun.close(payment, MenuRun.tabs);
        // Closing the placed order's screen empties the shared order, though the order stays
        // followed through the last-order bar.
        assertEquals(RestaurantTableOrder.State.EMPTY, orderState());

        // The session screens ask about the last order every 5 s; its bar opens when the order is ready.
        assertTrue(MenuRun.tabs.get().findViewById(R.id.lastRestaurantOrderView).isShown());
        server.setOrderState(orderId, ReplacementServer.ORDER_PREPARED);
        // Idling for 5 s covers one of the 5 s polls before the bar is expected to change.
        AppRun.idle(5000);
        MenuRun.waitFor(MenuRun.tabs.get(), "Your order is ready");
        // The bar names the order by the same short code shown on the payment screen.
        assertTrue(AppRun.visibleTexts(MenuRun.tabs.get()).contains("Order #" + code));
    }

    /** A restart once the order is placed: the order read back from storage. */
    @Test
    public void placedOrderKeepsItsStateAndIdAcrossARestart() throws Exception {
        ReplacementServer server = AppRun.host();
        MenuRun.menuTab("131,6");
        ActivityController<TableOrderPaymentActivity> payment = placeOrder("Tiramisu", "Food");
        server.setOrderState(server.lastOrderId(), ReplacementServer.ORDER_PLACED);
        MenuRun.waitFor(payment.get(), "Your order was placed");
        // Rereading from storage after the placed state shows both the state and the server id
        // were written there.
        RestaurantTableOrder.reloadSharedTableOrder();
        assertEquals(RestaurantTableOrder.State.PLACED, orderState());
        assertEquals(server.lastOrderId(), RestaurantTableOrder.getSharedRestaurantTableOrder().getOrderId());
    }

    @Test
    public void orderNotYetPlacedCanBeCancelled() throws Exception {
        ReplacementServer server = AppRun.host();
        MenuRun.menuTab("131,6");
        ActivityController<TableOrderPaymentActivity> payment = placeOrder("Tiramisu", "Food");
        // Before the staff places it, the payment screen offers cancelling and asks first.
        AppRun.click(payment.get(), "Cancel the order");
        assertTrue(MenuRun.dialogTexts().contains("Do you want to cancel your order?"));
        MenuRun.pressDialogButton("Cancel the order");

        AppRun.waitUntil(() -> payment.get().isFinishing());
        // The server records the cancellation, and the shared order is emptied.
        assertEquals(ReplacementServer.ORDER_CANCELLED, server.orderState(server.lastOrderId()));
        assertEquals(RestaurantTableOrder.State.EMPTY, orderState());
    }

    @Test
    public void kioskShowsTheOrderAsAQRCodeUntilTheStaffTakesIt() throws Exception {
        ReplacementServer server = AppRun.host();
        // This marker's table is handled as a kiosk, as the QR-code text checked below shows.
        MenuRun.menuTab("131,20");
        ActivityController<TableOrderPaymentActivity> payment = placeOrder("Espresso", "Drinks");
        MenuRun.waitFor(payment.get(), "Show this code to the staff to place your order");
        ImageView code = payment.get().findViewById(R.id.stateImage);
        // The image becomes a CustomDrawable once the order's code has been drawn into it.
        AppRun.waitUntil(() -> code.getDrawable() instanceof CustomDrawable);

        server.setOrderState(server.lastOrderId(), ReplacementServer.ORDER_PLACED);
        MenuRun.waitFor(payment.get(), "Your order was placed. Please wait for it at the counter.");
        // Cancelling is still offered after a kiosk order is placed, until it is paid.
        MenuRun.waitFor(payment.get(), "Cancel the order");
        server.setOrderState(server.lastOrderId(), ReplacementServer.ORDER_PAID);
        MenuRun.waitFor(payment.get(), "Your order is paid");
        AppRun.click(payment.get(), "Close");
        AppRun.waitUntil(() -> payment.get().isFinishing());
        // After the paid screen is closed, the shared order is left EMPTY.
        assertEquals(RestaurantTableOrder.State.EMPTY, orderState());
    }
}
