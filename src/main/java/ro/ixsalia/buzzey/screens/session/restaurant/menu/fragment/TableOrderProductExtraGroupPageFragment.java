/*
 * Shows one extra group of the product being configured and changes the quantities of that group's
 * extras on the activity's order product. onCreateView reads the group from the arguments, fills
 * the title and subtitle, and connects the adapter's plus and minus callbacks to increaseQuantity
 * and decreaseQuantity. After either callback runs, the whole list is redrawn and
 * activity.extraItemChanged() is called. The fragment holds no selections of its own; it reads and
 * writes the order product held by the activity. For free-choice groups, the subtitle compares the
 * quantity chosen so far with the group's free choice count.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.AnimationHelper;
import ro.ixsalia.buzzey.helpers.AudioHelper;
import ro.ixsalia.buzzey.helpers.RestaurantTableOrderHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.activity.TableOrderProductConfigurationActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter.TableOrderProductExtraGroupAdapter;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.component.TableOrderProductPageOverscrollBehavior;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProductExtraGroup;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProductExtraItem;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProductExtraItem;
import ro.ixsalia.buzzey.views.RecyclerViewWithScroll;

public class TableOrderProductExtraGroupPageFragment extends Fragment {
    /**
     * The key is built by string concatenation, so it starts with the Class object's toString()
     * text, which includes a leading "class ".
     */
    private static final String PRODUCT_EXTRAS_GROUP = TableOrderProductExtraGroupPageFragment.class +
            ".PRODUCT_EXTRAS_GROUP";
    /**
     * Stays null until onCreateView runs with both arguments and an activity.
     * getNumberOfChoicesMade and configureSubtitle use it without a null check.
     */
    private MenuProductExtraGroup productExtrasGroup;
    private RecyclerViewWithScroll productExtrasGroupRecyclerView;
    private TextView subtitleTextView;

    /**
     * Groups that are not free-choice always return 0. For a free-choice group, it adds up the
     * quantities of every order extra whose choice group id matches this group. Each quantity is
     * truncated to int before it is added, so 2.0 and 1.0 give 3, and 1.5 counts as 1.
     */
    public int getNumberOfChoicesMade(TableOrderProductConfigurationActivity activity) {
        if (productExtrasGroup.getType() != MenuProductExtraGroup.MenuProductExtraGroupType.FREE_CHOICE) {
            return 0;
        }
        RestaurantTableOrderProduct orderProduct = activity.getOrderProduct();
        int selectedChoicesCount = 0;
        for (RestaurantTableOrderProductExtraItem extraItem : orderProduct.getExtraItems()) {
            if (extraItem.getChoiceGroupId() == productExtrasGroup.getId()) {
                selectedChoicesCount += (int) extraItem.getQuantity();
            }
        }
        return selectedChoicesCount;
    }

    /**
     * The group is stored as a Serializable argument, so onCreateView can read it back after the
     * fragment is recreated.
     */
    public static TableOrderProductExtraGroupPageFragment newInstance(MenuProductExtraGroup productExtrasGroup) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(PRODUCT_EXTRAS_GROUP, productExtrasGroup);
        TableOrderProductExtraGroupPageFragment pageFragment = new TableOrderProductExtraGroupPageFragment();
        pageFragment.setArguments(bundle);
        return pageFragment;
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.menu_fragment_table_order_extra_group_page,
                container, false);
        Bundle arguments = getArguments();
        TableOrderProductConfigurationActivity activity = (TableOrderProductConfigurationActivity)
                getActivity();
        // If either value is missing, the bare layout is returned. The group, subtitle and list
        // fields then stay null.
        if (arguments != null && activity != null) {
            // From API 33 the typed getSerializable overload is used; older versions fall back to
            // the untyped call plus a cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                productExtrasGroup = arguments.getSerializable(PRODUCT_EXTRAS_GROUP,
                        MenuProductExtraGroup.class);
            } else {
                productExtrasGroup = (MenuProductExtraGroup)
                        arguments.getSerializable(PRODUCT_EXTRAS_GROUP);
            }
            TextView titleView = root.findViewById(R.id.title);
            titleView.setText(String.format(getString(R.string.select_order_product_extra_title),
                    productExtrasGroup.getName()));
            // Must be assigned before configureSubtitle, because that method writes to this view.
            subtitleTextView = root.findViewById(R.id.subtitle);
            configureSubtitle(activity);
            productExtrasGroupRecyclerView = root.findViewById(R.id.order_product_extras_recycler);
            productExtrasGroupRecyclerView.setLayoutManager(new LinearLayoutManager(
                    activity, LinearLayoutManager.VERTICAL, false));
            TableOrderProductPageOverscrollBehavior.configureOverscroll(activity,
                    productExtrasGroupRecyclerView);
            // Both callbacks redraw the list and notify the activity even when the change was
            // rejected and nothing on the order changed.
            TableOrderProductExtraGroupAdapter orderProductExtrasGroupAdapter =
                    new TableOrderProductExtraGroupAdapter(activity,
                            productExtrasGroup,
                            orderExtraItem -> {
                                increaseQuantity(orderExtraItem, activity);
                                refreshExtrasRecyclerView();
                                activity.extraItemChanged();
                            }, orderExtraItem -> {
                                decreaseQuantity(orderExtraItem, activity);
                                refreshExtrasRecyclerView();
                                activity.extraItemChanged();
                            }
            );
            productExtrasGroupRecyclerView.setAdapter(orderProductExtrasGroupAdapter);
        }
        return root;
    }

    private void increaseQuantity(MenuProductExtraItem extraItem,
                                  TableOrderProductConfigurationActivity activity) {
        // The limit check uses equality. With a free choice count of 2 and 2 already chosen, the
        // increase is refused with a sound, a vibration and a wiggle of the subtitle.
        if (productExtrasGroup.getType() == MenuProductExtraGroup.MenuProductExtraGroupType.FREE_CHOICE &&
        getNumberOfChoicesMade(activity) == productExtrasGroup.getFreeChoiceCount()) {
            AudioHelper.playFailureSound();
            AudioHelper.vibrate(activity);
            AnimationHelper.wiggleView(subtitleTextView, 100, 5);
            return;
        }
        RestaurantTableOrderProduct orderProduct = activity.getOrderProduct();
        // The order extra is looked up by the menu extra item's id.
        RestaurantTableOrderProductExtraItem orderExtraItem =
                orderProduct.getExtraItems().get(extraItem.getId());
        if (orderExtraItem != null) {
            orderExtraItem.setQuantity(orderExtraItem.getQuantity() + 1);
        } else {
            orderExtraItem = new RestaurantTableOrderProductExtraItem(
                    extraItem.getId(), productExtrasGroup.getId(),
                    extraItem.getPosSystemId(), productExtrasGroup.getPosSystemId(),
                    1);
            // A new extra only goes in through addExtraItem, which is given the menu. If it fails,
            // an error is shown and the subtitle is not refreshed.
            if (!orderProduct.addExtraItem(orderExtraItem, activity.getMenu())) {
                RestaurantTableOrderHelper.showAddExtraItemError(activity);
                return;
            }
        }
        configureSubtitle(activity);
    }

    private void decreaseQuantity(MenuProductExtraItem extraItem,
                                  TableOrderProductConfigurationActivity activity) {
        RestaurantTableOrderProduct orderProduct = activity.getOrderProduct();
        RestaurantTableOrderProductExtraItem orderExtraItem =
                orderProduct.getExtraItems().get(extraItem.getId());
        // Decreasing an extra that is not on the order shows an error instead.
        if (orderExtraItem == null) {
            RestaurantTableOrderHelper.showChangeExtraItemQuantityError(activity);
            return;
        }
        // Quantities below 1 drop to 0 instead of going negative: 3 becomes 2, and 0.5 becomes 0.
        double quantity = orderExtraItem.getQuantity();
        double newQuantity = 0;
        if (quantity >= 1) {
            newQuantity = quantity - 1;
        }
        orderExtraItem.setQuantity(newQuantity);
        // The 0.01 threshold treats a double that is about zero as zero, so the extra is removed
        // from the order rather than kept with quantity 0.
        if (newQuantity < 0.01) {
            orderProduct.removeExtraItem(orderExtraItem);
        }
        configureSubtitle(activity);
    }

    /**
     * notifyDataSetChanged rebinds every row, so each row shows the quantities now on the order
     * product.
     */
    private void refreshExtrasRecyclerView() {
        RecyclerView.Adapter adapter = productExtrasGroupRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void configureSubtitle(TableOrderProductConfigurationActivity activity) {
        int choicesMade = getNumberOfChoicesMade(activity);
        // The text is green only when the count matches exactly. Groups that are not free-choice
        // always count 0 here, but their subtitle text is empty.
        boolean correctNumberOfChoicesMade = choicesMade == productExtrasGroup.getFreeChoiceCount();
        subtitleTextView.setTextColor(ContextCompat.getColor(activity,
                correctNumberOfChoicesMade ? R.color.actionGreen : R.color.cancelRed));
        subtitleTextView.setText(productExtrasGroup.getType() ==
                MenuProductExtraGroup.MenuProductExtraGroupType.FREE_CHOICE ?
                String.format(getString(R.string.select_order_product_extra_subtitle),
                        choicesMade, productExtrasGroup.getFreeChoiceCount()) :
                "");
    }

    public MenuProductExtraGroup getProductExtrasGroup() {
        return productExtrasGroup;
    }
}
