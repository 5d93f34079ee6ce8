/*
 * Shows the shared table order as a cart: a vertically scrolling list of its products, a formatted
 * total, and buttons to clear the order or go on to payment. show() starts the activity with a
 * Menu extra. onCreate reads that Menu back and, if it is present, associates it with the shared
 * order before building the list adapter. The public updateInterface and reloadRowForProduct
 * methods refresh the list, the empty message and the total from the shared order. onResume
 * registers the activity with RestaurantTableOrderHelper each time it resumes.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.TitleAndDismissButtonBehavior;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.RestaurantTableOrderHelper;
import ro.ixsalia.buzzey.helpers.WindowHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter.TableOrderAdapter;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.Menu;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrder;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProduct;
import ro.ixsalia.buzzey.views.RecyclerViewWithScroll;
import ro.ixsalia.buzzey.views.data_message.DataMessageViewLayout;

public class TableOrderCartActivity extends SessionBaseActivity {

    /**
     * Adding a Class to a String uses its toString, so the key reads "class
     * ro.ixsalia.buzzey...TableOrderCartActivity.MENU"; show and onCreate must use this same
     * constant.
     */
    private static final String MENU = TableOrderCartActivity.class + ".MENU";

    public static void show(FragmentActivity activity, Menu menu) {
        // The menu travels as a Serializable extra, because onCreate reads it back with
        // getSerializableExtra.
        NavigationHelper.navigateToActivity(activity, intent -> intent.putExtra(MENU, menu),
                TableOrderCartActivity.class);
    }

    private DataMessageViewLayout dataLayout;

    private TableOrderAdapter tableOrderAdapter;
    private TextView totalValueTextView;
    private Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // An app-wide static switch that lets AppCompat load vector drawables from resources; it
        // is set before setContentView inflates the layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.menu_activity_order_cart);

        final Intent intent = getIntent();

        // With no intent, menu stays null and no menu data is associated with the order.
        if (intent != null) {

            // API 33 and later use the typed overload; older versions only have the untyped call,
            // hence the cast below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.menu = intent.getSerializableExtra(MENU, Menu.class);
            } else {
                this.menu = (Menu) intent.getSerializableExtra(MENU);
            }

        }

        dataLayout = findViewById(R.id.dataLayout);

        final RecyclerViewWithScroll orderItems = findViewById(R.id.order_items_recycler);

        final LinearLayoutManager orderItemsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        orderItems.setLayoutManager(orderItemsLayoutManager);

        OverScrollDecoratorHelper.setUpOverScroll(orderItems, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);

        // The same shared order instance is read again by updateInterface and by the total
        // calculation, so every part of the screen reflects one order.
        final RestaurantTableOrder restaurantTableOrder = RestaurantTableOrder.getSharedRestaurantTableOrder();

        // Associate the passed menu data, if any, with the order
        if (this.menu != null) {
            restaurantTableOrder.associateMenuData(this.menu);
        }

        // The adapter starts with the current products; updateInterface replaces them again
        // shortly after.
        tableOrderAdapter = new TableOrderAdapter(this, restaurantTableOrder.getProducts());

        orderItems.setAdapter(tableOrderAdapter);

        findViewById(R.id.clearOrderButton).setOnClickListener(view -> clearTableOrder());

        totalValueTextView = findViewById(R.id.total_value);

        findViewById(R.id.placeOrderButton).setOnClickListener(view -> placeTableOrder());

        // Must run after the adapter, dataLayout and totalValueTextView are assigned, since
        // updateInterface uses all three.
        updateInterface();

        TitleAndDismissButtonBehavior.attachTo(this);

        // Registers with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

    }

    @Override
    public void onResume() {

        super.onResume();

        WindowHelper.setStatusBarColor(getWindow(), Color.WHITE, false);

        RestaurantTableOrderHelper.attachActivity(this);

    }

    @Override
    public void onPause() {

        // Runs the leaving animation only when navigating back, and before super.onPause.
        if (isGoingBack()) {
            NavigationHelper.animateNavigatingAwayFromActivity(this);
        }

        super.onPause();

    }

    private void clearTableOrder() {

        RestaurantTableOrderHelper.clearOrder(this, true);

    }

    private void placeTableOrder() {

        // Opens payment and then finishes the cart, so the cart is no longer on the back stack
        // beneath payment.
        Segue.getSharedSegue().performSegue(() -> {
            TableOrderPaymentActivity.show(TableOrderCartActivity.this);
            finish();
        });

    }

    public Menu getMenu() {
        return this.menu;
    }

    /**
     * Refreshes one row and the total but not the empty message; when products may appear or
     * disappear, updateInterface also handles that message.
     */
    public void reloadRowForProduct(RestaurantTableOrderProduct product) {

        tableOrderAdapter.reloadOrderProduct(product);

        updateTotalValueTextView();

    }

    public void updateInterface() {

        final List<RestaurantTableOrderProduct> products = RestaurantTableOrder.getSharedRestaurantTableOrder().getProducts();

        tableOrderAdapter.replaceOrderProducts(products);

        // An empty order shows the no-products message and does not update the total text in this
        // branch.
        if (products.isEmpty()) {
            dataLayout.toggleDataMessage(R.string.table_order_cart_no_products, false);
        } else {
            dataLayout.toggleDataMessage();

            updateTotalValueTextView();
        }

    }

    private void updateTotalValueTextView() {

        // Formats the shared order's value with the session's restaurant currency; a shared
        // session with a currency must exist, or this line throws NullPointerException.
        totalValueTextView.setText(
                RestaurantTableSession.getSharedSession().getRestaurantCurrency().formattedAmount(
                        this, RestaurantTableOrder.getSharedRestaurantTableOrder().getValue()
                )
        );

    }


}
