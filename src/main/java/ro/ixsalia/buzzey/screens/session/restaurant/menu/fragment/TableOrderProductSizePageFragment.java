/*
 * Lists the product's sizes and switches the order product to the size the user taps. The tap
 * handler first saves the priced extras and a copy of all extras, then clears the extras and calls
 * changeSize. If changeSize fails, the old extras are put back and an error is shown. If it
 * succeeds, each saved priced extra is re-added when an item with the same POS system id exists in
 * the new size's groups. The list is then redrawn and the size is reported to the activity. Once
 * the adapter is attached, selectCurrentSize reports the order's current size to the activity.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.RestaurantTableOrderHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.activity.TableOrderProductConfigurationActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter.TableOrderProductSizesAdapter;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.component.TableOrderProductPageOverscrollBehavior;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProductExtraGroup;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProductExtraItem;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProductSize;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProductExtraItem;
import ro.ixsalia.buzzey.views.RecyclerViewWithScroll;

public class TableOrderProductSizePageFragment extends Fragment {

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.menu_fragment_table_order_size_page,
                container, false);
        TableOrderProductConfigurationActivity activity = (TableOrderProductConfigurationActivity)
                getActivity();
        // Without an activity, the plain layout is returned with no adapter attached.
        if (activity == null) return root;
        RecyclerViewWithScroll sizesRecyclerView = root.findViewById(R.id.order_product_sizes_recycler);
        sizesRecyclerView.setLayoutManager(new LinearLayoutManager(
                activity, LinearLayoutManager.VERTICAL, false));
        TableOrderProductPageOverscrollBehavior.configureOverscroll(activity, sizesRecyclerView);
        TableOrderProductSizesAdapter orderProductSizesAdapter = new TableOrderProductSizesAdapter(activity,
                productSize -> {
                    RestaurantTableOrderProduct orderProduct = activity.getOrderProduct();
                    // Tapping the size already on the order does nothing, so its extras are not
                    // cleared.
                    if (productSize.getId() == orderProduct.getProductSizeId()) return;
                    // Both snapshots are taken before clearExtraItems, because clearing removes
                    // the extras they read from.
                    List<RestaurantTableOrderProductExtraItem> extraCosts =
                            obtainOrderProductExtraCostExtras(activity);
                    List<RestaurantTableOrderProductExtraItem> previousExtras = new ArrayList<>();
                    for (RestaurantTableOrderProductExtraItem extra : orderProduct.getExtraItems()) {
                        previousExtras.add(extra);
                    }
                    orderProduct.clearExtraItems();
                    // Change the size
                    if (!orderProduct
                            .changeSize(productSize.getId(), productSize.getPosSystemId(),
                                    activity.getMenu())) {
                        // Rollback puts each saved extra back under its productExtraItemId key.
                        for (RestaurantTableOrderProductExtraItem extra : previousExtras) {
                            orderProduct.getExtraItems().put(extra.getProductExtraItemId(), extra);
                        }
                        RestaurantTableOrderHelper.showSelectProductSizeError(activity);
                        return;
                    }
                    // Restore Extra Costs
                    restoreMatchingOrderProductExtraCostExtras(activity, extraCosts, productSize);
                    // Update UI
                    RecyclerView.Adapter adapter = sizesRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The activity is told about the new size only after changeSize succeeds.
                    activity.orderProductSizeSelected(productSize);
                });
        sizesRecyclerView.setAdapter(orderProductSizesAdapter);
        selectCurrentSize(activity);
        return root;
    }

    /**
     * Keeps only extras whose price is above 0.001. Free or near-zero items, such as one priced
     * 0.0005, are left out and are not carried over to the new size.
     */
    private List<RestaurantTableOrderProductExtraItem>
    obtainOrderProductExtraCostExtras(TableOrderProductConfigurationActivity activity) {
        List<RestaurantTableOrderProductExtraItem> costExtras =
                new ArrayList<>();
        RestaurantTableOrderProduct orderProduct = activity.getOrderProduct();
        for (RestaurantTableOrderProductExtraItem orderProductExtraItem :
                orderProduct.getExtraItems()) {
            double price = orderProductExtraItem.getProductExtraItemPrice();
            if (price > 0.001) costExtras.add(orderProductExtraItem);
        }
        return costExtras;
    }

    /**
     * Each saved extra is matched to the new size's items by POS system id, not by menu id, and
     * keeps its quantity. The labelled continue stops at the first match that is accepted. An
     * extra with no accepted match is dropped. Matches are put straight into the map, without
     * going through addExtraItem.
     */
    private void restoreMatchingOrderProductExtraCostExtras(TableOrderProductConfigurationActivity activity,
                                                            List<RestaurantTableOrderProductExtraItem> costExtras,
                                                            MenuProductSize productSize) {
        RestaurantTableOrderProduct orderProduct = activity.getOrderProduct();
        costExtrasLoop:
        for (RestaurantTableOrderProductExtraItem costExtra : costExtras) {
            for (MenuProductExtraGroup group : productSize.getExtras()) {
                for (MenuProductExtraItem menuProductExtraItem : group.getItems()) {
                    if (menuProductExtraItem.getPosSystemId() == costExtra.getPosSystemId()) {
                        RestaurantTableOrderProductExtraItem orderProductExtraItem =
                                new RestaurantTableOrderProductExtraItem(
                                        menuProductExtraItem.getId(), group.getId(),
                                        menuProductExtraItem.getPosSystemId(), group.getPosSystemId(),
                                        costExtra.getQuantity()
                                );
                        // When associateMenuData returns false, the search goes on through the
                        // remaining items and groups.
                        boolean added = orderProductExtraItem.associateMenuData(menuProductExtraItem);
                        if (added) {
                            orderProduct.getExtraItems()
                                    .put(orderProductExtraItem.getProductExtraItemId(),
                                            orderProductExtraItem);
                            continue costExtrasLoop;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the menu size whose id matches the order product's size id. If none matches, the
     * activity is not notified.
     */
    private void selectCurrentSize(TableOrderProductConfigurationActivity activity) {
        MenuProduct menuProduct = activity.getMenuProduct();
        RestaurantTableOrderProduct orderProduct = activity.getOrderProduct();
        for (MenuProductSize productSize : menuProduct.getSizes()) {
            if (productSize.getId() == orderProduct.getProductSizeId()) {
                activity.orderProductSizeSelected(productSize);
                break;
            }
        }
    }

}
