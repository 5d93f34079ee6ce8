/*
 * Binds the products of a table order cart into RecyclerView rows. Each row has quantity, price,
 * size and extras, and preparation-instruction controls. Each bind stores the row's position as a
 * tag on its root view. A button handler climbs from the tapped button to that root and reads the
 * tag to find the order product. It then passes the product to RestaurantTableOrderHelper together
 * with the hosting TableOrderCartActivity. The caller refreshes rows through replaceOrderProducts
 * for all rows or reloadOrderProduct for one.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.helpers.GlideHelper;
import ro.ixsalia.buzzey.helpers.RestaurantTableOrderHelper;
import ro.ixsalia.buzzey.helpers.ViewHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.activity.TableOrderCartActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProductExtraItem;

public class TableOrderAdapter extends RecyclerView.Adapter {
    private final Context mContext;
    /**
     * Not final, because replaceOrderProducts swaps in a new list.
     */
    private List orderProducts;

    public TableOrderAdapter(Context context, List orderProducts) {
        this.mContext = context;
        this.orderProducts = orderProducts;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.menu_item_table_order_product, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rawHolder, int position) {
        RestaurantTableOrderProduct restaurantTableOrderProduct = ((RestaurantTableOrderProduct) this.orderProducts.get(position));
        final ItemHolder holder = (ItemHolder) rawHolder;

        // Figure out item image
        RestaurantTableSession currentSession = RestaurantTableSession.getSharedSession();
        Glide.with(mContext)
                .load(Constants.Api.GET_PRODUCT_IMAGE_URL
                        .replace("%",
                                String.valueOf(currentSession.getRestaurantId()))
                        .replace("#",
                                String.valueOf(restaurantTableOrderProduct.getProductImageId())))
                .apply(
                        new RequestOptions()
                                .placeholder(restaurantTableOrderProduct.getDefaultProductDrawableResource())
                                .centerCrop()
                                .dontAnimate()
                                .signature(GlideHelper.CacheExpirationPolicy.EVERY_DAY.signature())
                )
                .into(holder.productImageView);

        // The position is written again on every bind, so a recycled row always points at its
        // current item. getOrderProductFromRowButton reads it back.
        holder.rootLayout.setTag(position);

        // Every row shares the same handler method references. The product a handler acts on comes
        // from the row tag at click time, not from this bind.
        holder.decreaseQuantityButton.setOnClickListener(this::decreaseQuantity);

        holder.quantityTextView.setText(FormattingHelper.getFormattedString(restaurantTableOrderProduct.getQuantity()));

        holder.increaseQuantityButton.setOnClickListener(this::increaseQuantity);

        holder.nameTextView.setText(restaurantTableOrderProduct.getProductName());
        calculateAndDisplayValue(holder.valueTextView, restaurantTableOrderProduct);

        holder.changeSizeAndExtrasButton.setOnClickListener(this::changeSizeAndExtras);
        configureSizeAndExtrasSection(holder.changeSizeAndExtrasButton, holder.extraItemsLayout, restaurantTableOrderProduct);

        holder.addOrEditPreparationInstructionsButton.setOnClickListener(this::addOrEditPreparationInstructions);
        configurePreparationInstructionsSection(holder.addOrEditPreparationInstructionsButton, holder.preparationInstructionsTextView, restaurantTableOrderProduct);
    }

    @Override
    public int getItemCount() {
        return orderProducts.size();
    }

    /**
     * The button's context must be a TableOrderCartActivity, or the cast fails. The same holds for
     * the other three handlers.
     */
    private void decreaseQuantity(View button) {
        RestaurantTableOrderProduct updatedProduct = getOrderProductFromRowButton(button);
        if (updatedProduct != null) {
            RestaurantTableOrderHelper.decreaseProductQuantity(updatedProduct, (TableOrderCartActivity) button.getContext());
        }
    }

    private void increaseQuantity(View button) {
        RestaurantTableOrderProduct updatedProduct = getOrderProductFromRowButton(button);
        if (updatedProduct != null) {
            RestaurantTableOrderHelper.increaseProductQuantity(updatedProduct, (TableOrderCartActivity) button.getContext());
        }
    }

    private void changeSizeAndExtras(View button) {
        RestaurantTableOrderProduct updatedProduct = getOrderProductFromRowButton(button);
        if (updatedProduct != null) {
            RestaurantTableOrderHelper.changeProductSizeAndExtras(updatedProduct, (TableOrderCartActivity) button.getContext());
        }
    }

    private void addOrEditPreparationInstructions(View button) {
        RestaurantTableOrderProduct updatedProduct = getOrderProductFromRowButton(button);
        if (updatedProduct != null) {
            RestaurantTableOrderHelper.editProductInstructions(updatedProduct, (TableOrderCartActivity) button.getContext());
        }
    }

    /**
     * Rebinds every row, so the position tags are rewritten to match the new list.
     */
    public void replaceOrderProducts(List orderProducts) {
        this.orderProducts = orderProducts;
        notifyDataSetChanged();
    }

    /**
     * The product is found with indexOf, so it is matched by equals. A product that is not in the
     * current list refreshes nothing.
     */
    public void reloadOrderProduct(RestaurantTableOrderProduct updatedProduct) {
        int updatedProductIndex = this.orderProducts.indexOf(updatedProduct);
        if (updatedProductIndex >= 0) {
            notifyItemChanged(updatedProductIndex);
        }
    }

    /**
     * Walks up from the button to the ancestor with id root, which is the ItemHolder's rootLayout
     * carrying the position tag. Returns null when no such ancestor is found.
     */
    private RestaurantTableOrderProduct getOrderProductFromRowButton(View button) {
        ViewGroup orderItemView = (ViewGroup) ViewHelper.findParent(button, R.id.root);
        if (orderItemView != null) {
            int itemPosition = (int) orderItemView.getTag();
            return (RestaurantTableOrderProduct) orderProducts.get(itemPosition);
        } else {
            return null;
        }
    }

    /**
     * The line total is the base price plus each extra's price times its quantity, all multiplied
     * by the product quantity. For a price of 10, one extra at 1.5 taken twice and a quantity of
     * 2, the total is (10 + 3) * 2 = 26. It is then formatted in the session's restaurant
     * currency.
     */
    private void calculateAndDisplayValue(TextView view, RestaurantTableOrderProduct restaurantTableOrderProduct) {
        double extraItemsPrice = 0.0;
        for (Object extraItemObject : restaurantTableOrderProduct.getExtraItems()) {
            RestaurantTableOrderProductExtraItem extraItem = (RestaurantTableOrderProductExtraItem) extraItemObject;
            extraItemsPrice += extraItem.getProductExtraItemPrice() * extraItem.getQuantity();
        }

        double value = (restaurantTableOrderProduct.getPrice() + extraItemsPrice) * restaurantTableOrderProduct.getQuantity();
        RestaurantTableSession currentSession = RestaurantTableSession.getSharedSession();
        view.setText(currentSession.getRestaurantCurrency().formattedAmount(view.getContext(), value));
    }

    private void configureSizeAndExtrasSection(AppCompatButton changeSizeAndExtrasButton,
                                               LinearLayout extraItemsLayout,
                                               RestaurantTableOrderProduct orderProduct) {
        // Zero means no label applies, which hides the whole size and extras section.
        int buttonStringResId = 0;

        // A size id below zero means no size is selected.
        boolean productHasSelectedSize = orderProduct.getProductSizeId() >= 0;
        boolean productHasSelectedExtras = orderProduct.getExtraItems().size() > 0;
        // A selected size comes first, and its label mentions extras only if the product can have
        // them. Next come extras already chosen, then the option to add extras. A product that
        // matches none of these gets no button.
        if (productHasSelectedSize) {
            buttonStringResId = orderProduct.productCanHaveExtras() ? R.string.table_order_cart_change_size_extras : R.string.table_order_cart_change_size;
        } else if (productHasSelectedExtras) {
            buttonStringResId = R.string.table_order_cart_change_extras;
        } else if (orderProduct.productCanHaveExtras()) {
            buttonStringResId = R.string.table_order_cart_add_extras;
        }

        boolean shouldShowOptionsSection = buttonStringResId != 0;
        if (shouldShowOptionsSection) {
            changeSizeAndExtrasButton.setText(buttonStringResId);
        }
        changeSizeAndExtrasButton.setVisibility(shouldShowOptionsSection ? View.VISIBLE : View.GONE);
        extraItemsLayout.setVisibility(shouldShowOptionsSection ? View.VISIBLE : View.GONE);

        if (shouldShowOptionsSection) {
            // The row may be recycled from another product, so the old extra views are removed
            // before this product's extras are added.
            extraItemsLayout.removeAllViews();
            for (Object extraItem : orderProduct.getExtraItems()) {
                addExtraItemView((RestaurantTableOrderProductExtraItem) extraItem, extraItemsLayout);
            }
        }
    }

    private void addExtraItemView(RestaurantTableOrderProductExtraItem orderProductExtraItem,
                                  LinearLayout extraItemsLayout) {
        // Inflation uses the activity's inflater, so the layout's context must be a
        // FragmentActivity.
        FragmentActivity activity = (FragmentActivity) extraItemsLayout.getContext();
        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();

            View extraItemView = inflater.inflate(R.layout.menu_item_table_order_extra_item, extraItemsLayout, false);

            TextView quantityTextView = extraItemView.findViewById(R.id.quantity);
            quantityTextView.setText(FormattingHelper.getFormattedString(orderProductExtraItem.getQuantity()) + " x");
            TextView nameTextView = extraItemView.findViewById(R.id.name);
            nameTextView.setText(orderProductExtraItem.getProductExtraItemName());
            TextView valueTextView = extraItemView.findViewById(R.id.value);
            // The shown value is quantity times unit price. For example, 2 of an extra at 1.5
            // shows 3 in the restaurant currency.
            double value = orderProductExtraItem.getQuantity() * orderProductExtraItem.getProductExtraItemPrice();
            RestaurantTableSession currentSession = RestaurantTableSession.getSharedSession();
            valueTextView.setText(currentSession.getRestaurantCurrency().formattedAmount(activity, value));

            // Appending at the current child count keeps the extras in the order returned by
            // getExtraItems().
            extraItemsLayout.addView(extraItemView, extraItemsLayout.getChildCount());
        }
    }

    private void configurePreparationInstructionsSection(AppCompatButton addOrEditPreparationInstructionsButton, TextView preparationInstructionsTextView, RestaurantTableOrderProduct orderProduct) {
        // getInstructions must not return null. An empty string counts as no instructions, which
        // picks the add label and hides the text view.
        boolean productHasInstructions = !orderProduct.getInstructions().isEmpty();
        addOrEditPreparationInstructionsButton.setText(productHasInstructions ? R.string.table_order_cart_preparation_instructions_edit : R.string.table_order_cart_preparation_instructions_add);
        preparationInstructionsTextView.setText(orderProduct.getInstructions());
        preparationInstructionsTextView.setVisibility(productHasInstructions ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds one row's views. rootLayout must be the view with id root, because the button handlers
     * look up the position by searching for that id.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rootLayout;
        private final ImageView productImageView;
        private final AppCompatButton decreaseQuantityButton;
        private final TextView quantityTextView;
        private final AppCompatButton increaseQuantityButton;
        private final TextView nameTextView;
        private final TextView valueTextView;
        private final AppCompatButton changeSizeAndExtrasButton;
        private final LinearLayout extraItemsLayout;
        private final AppCompatButton addOrEditPreparationInstructionsButton;
        private final TextView preparationInstructionsTextView;

        ItemHolder(View rowView) {
            super(rowView);

            this.rootLayout = rowView.findViewById(R.id.root);
            this.productImageView = rowView.findViewById(R.id.productImage);
            this.decreaseQuantityButton = rowView.findViewById(R.id.decreaseQuantity);
            this.quantityTextView = rowView.findViewById(R.id.quantity);
            this.increaseQuantityButton = rowView.findViewById(R.id.increaseQuantity);
            this.nameTextView = rowView.findViewById(R.id.name);
            this.valueTextView = rowView.findViewById(R.id.value);
            this.changeSizeAndExtrasButton = rowView.findViewById(R.id.changeSizeAndExtras);
            this.extraItemsLayout = rowView.findViewById(R.id.extraItemsLayout);
            this.addOrEditPreparationInstructionsButton = rowView.findViewById(R.id.addOrEditPreparationInstructions);
            this.preparationInstructionsTextView = rowView.findViewById(R.id.preparationInstructions);
        }
    }
}
