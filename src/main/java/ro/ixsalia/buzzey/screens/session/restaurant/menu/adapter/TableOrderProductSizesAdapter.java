/*
 * Lists a menu product's sizes as radio-button rows, each showing the size's name, an optional
 * image and the product's price in that size. The sizes come from the activity's menu product and
 * the selected size from its order product on each bind, so the checked button follows the order
 * after a rebind. A tap on a row or on its radio button finds the row's size through the position
 * stored as the root view's tag. That size then goes to the single size callback.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.GlideHelper;
import ro.ixsalia.buzzey.helpers.ViewHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.activity.TableOrderProductConfigurationActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProductSize;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProduct;

public class TableOrderProductSizesAdapter extends RecyclerView.Adapter {


    /**
     * Receives the chosen MenuProductSize from both the row tap and the radio-button tap.
     */
    private final OneParameterRunnable sizeClickedRunnable;
    private final TableOrderProductConfigurationActivity productConfigurationActivity;


    public TableOrderProductSizesAdapter(TableOrderProductConfigurationActivity activity, OneParameterRunnable<MenuProductSize> sizeClickedRunnable) {
        this.productConfigurationActivity = activity;
        this.sizeClickedRunnable = sizeClickedRunnable;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.menu_item_table_order_product_size, parent, false);
        MenuProduct menuProduct = productConfigurationActivity.getMenuProduct();
        // The lambda captures the menu product fetched here, so taps on this holder resolve
        // positions against that instance's size list.
        return new ItemHolder(view, position -> sizeClickedRunnable.run(menuProduct.getSizes().get((Integer) position)));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        MenuProduct menuProduct = productConfigurationActivity.getMenuProduct();
        RestaurantTableOrderProduct orderItem = productConfigurationActivity.getOrderProduct();
        MenuProductSize productSize = menuProduct.getSizes().get(position);
        ItemHolder itemHolder = (ItemHolder) holder;
        // A row is checked only when its size id equals the order product's size id; setting false
        // explicitly matters because rows are recycled.
        itemHolder.productSizeCheckbox.setChecked(productSize.getId() == orderItem.getProductSizeId());
        // Taps on the radio button go through checkSize rather than the holder's root listener,
        // but they reach the same callback.
        itemHolder.productSizeCheckbox.setOnClickListener(this::checkSize);

        // The template gets the restaurant id in place of "%" and the size's image id in place of
        // "#"; the every-day signature from GlideHelper becomes part of the cache key.
        Glide.with(productConfigurationActivity).
                load(Constants.Api.GET_PRODUCT_IMAGE_URL
                        .replace("%", String.valueOf(RestaurantTableSession.getSharedSession().getRestaurantId()))
                        .replace("#", String.valueOf(productSize.getImageId()))).
                apply(new RequestOptions().centerCrop().dontAnimate().signature(GlideHelper.CacheExpirationPolicy.EVERY_DAY.signature())).into(new ImageViewTarget<Drawable>(itemHolder.productSizeImageView) {
            @Override
            protected void setResource(@Nullable Drawable resource) {
                itemHolder.productSizeImageView.setImageDrawable(resource);
                int width = DisplayHelper.dpToPx(productConfigurationActivity, 50);
                int margin = DisplayHelper.dpToPx(productConfigurationActivity, 10);
                if (resource == null) {
                    width = 0;
                    margin = 0;
                }
                ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(width, DisplayHelper.dpToPx(productConfigurationActivity, 50));
                marginLayoutParams.setMarginEnd(margin);
                itemHolder.productSizeImageView.setLayoutParams(marginLayoutParams);
            }
        });

        itemHolder.rootLayout.setTag(position);
        itemHolder.productSizeNameTextView.setText(productSize.getName());
        // The shown price is the product's base price plus the size's additional cost; a base
        // price of 20 with a size costing 5 more shows 25 in the restaurant currency.
        itemHolder.productSizePriceTextView.setText(RestaurantTableSession.getSharedSession().getRestaurantCurrency().formattedAmount(productConfigurationActivity, menuProduct.getPrice() + productSize.getAdditionalCost()));
    }

    @Override
    public int getItemCount() {
        // Read from the activity on each call, so the count follows whatever menu product it
        // currently returns.
        return  productConfigurationActivity.getMenuProduct().getSizes().size();
    }

    private void checkSize(View view) {
        MenuProductSize menuProductSize = getOrderProductFromRowRadioButton(view);
        if (menuProductSize != null) {
            sizeClickedRunnable.run(menuProductSize);
        }
    }

    private MenuProductSize getOrderProductFromRowRadioButton(View view) {

        // Walks from the tapped radio button to the enclosing view with id root and reads its tag
        // as the row index. The result is null when there is no such ancestor, and checkSize then
        // does nothing.
        ViewGroup subView = (ViewGroup) ViewHelper.findParent(view, R.id.root);
        return subView != null ? productConfigurationActivity.getMenuProduct().getSizes().get((Integer) subView.getTag()) : null;
    }

    /**
     * Holds the row's views and sends taps on the root view to the callback built in
     * onCreateViewHolder, passing the root's tag as the position.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private final ViewGroup rootLayout;
        private final RadioButton productSizeCheckbox;
        private final ImageView productSizeImageView;
        private final TextView productSizeNameTextView;
        private final TextView productSizePriceTextView;

        private final OneParameterRunnable itemClickedRunnable;

        ItemHolder(View itemView, OneParameterRunnable itemClickedRunnable) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.root);
            productSizeCheckbox = itemView.findViewById(R.id.sizeCheckbox);
            productSizeImageView = itemView.findViewById(R.id.sizeImage);
            productSizeNameTextView = itemView.findViewById(R.id.sizeName);
            productSizePriceTextView = itemView.findViewById(R.id.sizePrice);
            this.itemClickedRunnable = itemClickedRunnable;
            rootLayout.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            itemClickedRunnable.run((Integer) rootLayout.getTag());
        }
    }
}
