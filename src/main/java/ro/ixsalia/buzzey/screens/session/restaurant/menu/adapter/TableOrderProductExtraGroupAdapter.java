/*
 * Lists the extra items of one extra group as rows on the product configuration screen. Each row
 * shows the item's name, an optional image and its unit or total price. Once the order holds some
 * of the item, the row also shows its quantity and a decrease control. Each bound row stores its
 * adapter position as the tag of its root view. Tapping the root passes the matching item to the
 * increase callback, while tapping the decrease area walks up to that root, reads the same tag and
 * passes the item to the decrease callback. Quantities are read from the activity's current order
 * product on each bind.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.helpers.GlideHelper;
import ro.ixsalia.buzzey.helpers.ViewHelper;
import ro.ixsalia.buzzey.model.restaurant_currency.RestaurantCurrency;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.activity.TableOrderProductConfigurationActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProductExtraGroup;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProductExtraItem;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProductExtraItem;

public class TableOrderProductExtraGroupAdapter extends RecyclerView.Adapter {


    /**
     * Both callbacks receive the MenuProductExtraItem itself; the adapter turns row positions into
     * items through this group's item list.
     */
    private final OneParameterRunnable extraItemIncreaseQuantityRunnable;
    private final OneParameterRunnable extraItemDecreaseQuantityRunnable;
    private final TableOrderProductConfigurationActivity productConfigurationActivity;
    private final MenuProductExtraGroup productExtrasGroup;


    public TableOrderProductExtraGroupAdapter(TableOrderProductConfigurationActivity activity,
                                              MenuProductExtraGroup extraGroup,
                                              OneParameterRunnable<MenuProductExtraItem> extraItemIncreaseQuantityRunnable,
                                              OneParameterRunnable<MenuProductExtraItem> extraItemDecreaseQuantityRunnable) {
        this.productConfigurationActivity = activity;
        this.productExtrasGroup = extraGroup;
        this.extraItemIncreaseQuantityRunnable = extraItemIncreaseQuantityRunnable;
        this.extraItemDecreaseQuantityRunnable = extraItemDecreaseQuantityRunnable;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.menu_item_table_order_product_extra_item, parent, false);
        // The holder reports only the tapped row's position as an Object, which is cast back to
        // Integer and used as an index into the group's items.
        return new ItemHolder(view, position -> extraItemIncreaseQuantityRunnable.run(productExtrasGroup.getItems().get((Integer) position)));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        RestaurantTableOrderProduct orderItem = productConfigurationActivity.getOrderProduct();
        MenuProductExtraItem extraItem = productExtrasGroup.getItems().get(position);
        // The order's entry for this extra, looked up by the extra item's id; it may be null,
        // which the code below handles like a zero quantity.
        RestaurantTableOrderProductExtraItem orderExtraItem = orderItem.getExtraItems().get(extraItem.getId());

        ItemHolder itemHolder = (ItemHolder) holder;
        RestaurantCurrency restaurantCurrency = RestaurantTableSession.getSharedSession().getRestaurantCurrency();
        double itemValue = extraItem.getPrice();

        // Rows are recycled, so both texts are reset first; a price at or below 0.001 counts as
        // zero and leaves the value blank.
        itemHolder.productExtraItemQuantityTextView.setText("");
        itemHolder.productExtraItemValueTextView.setText(itemValue > 0.001 ? restaurantCurrency.formattedAmount(productConfigurationActivity, itemValue) : "");

        // Defaults for a row with no quantity: the quantity view and the decrease area get width
        // 0, and the decrease area keeps a 20dp start margin.
        int width = 0;
        int productQuantityWidth = 0;
        int productQuantitySpaceWidth = 0;
        int valueLayoutMarginStart = DisplayHelper.dpToPx(productConfigurationActivity, 20);

        // With a positive quantity, a quantity of 2 at a unit price of 3.5 shows the formatted 2
        // followed by " x " and a total of 7 in the restaurant currency. The decrease area opens
        // to 60dp and its start margin drops to 0.
        if (orderExtraItem != null && orderExtraItem.getQuantity() > 0.001) {
            productQuantityWidth =  DisplayHelper.dpToPx(productConfigurationActivity, 50);
            productQuantitySpaceWidth = DisplayHelper.dpToPx(productConfigurationActivity, 10);
            itemHolder.productExtraItemQuantityTextView.setText(FormattingHelper.getFormattedString(orderExtraItem.getQuantity()) + " x ");
            double itemValueByQuantity = orderExtraItem.getQuantity() * itemValue;
            if (itemValueByQuantity > 0.001) {
                itemHolder.productExtraItemValueTextView.setText(restaurantCurrency.formattedAmount(productConfigurationActivity, itemValueByQuantity));
            }
            width = DisplayHelper.dpToPx(productConfigurationActivity, 60);
            valueLayoutMarginStart = 0;
        }

        // Fresh layout params on every bind keep a recycled row from carrying widths from another
        // item; the quantity view always has a 20dp start margin, and its 10dp end gap appears
        // only when a quantity is shown.
        LinearLayout.LayoutParams quantityLayoutParameters = new LinearLayout.LayoutParams(productQuantityWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        quantityLayoutParameters.setMarginStart(DisplayHelper.dpToPx(productConfigurationActivity, 20));
        quantityLayoutParameters.setMarginEnd(productQuantitySpaceWidth);
        quantityLayoutParameters.gravity = Gravity.CENTER_VERTICAL;
        itemHolder.productExtraItemQuantityTextView.setLayoutParams(quantityLayoutParameters);

        ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        marginLayoutParams.setMarginStart(valueLayoutMarginStart);
        itemHolder.productExtraItemDecreaseQuantityLayout.setLayoutParams(marginLayoutParams);

        // The API template gets the restaurant id in place of "%" and the extra item's image id in
        // place of "#"; the signature from GlideHelper's every-day policy becomes part of Glide's
        // cache key.
        Glide.with(productConfigurationActivity).
                load(Constants.Api.GET_PRODUCT_IMAGE_URL
                        .replace("%", String.valueOf(RestaurantTableSession.getSharedSession().getRestaurantId()))
                        .replace("#", String.valueOf(extraItem.getImageId()))).
                apply(new RequestOptions().centerCrop().dontAnimate().signature(GlideHelper.CacheExpirationPolicy.EVERY_DAY.signature())).into(new ImageViewTarget<Drawable>(itemHolder.productExtraItemImageView) {
            @Override
            protected void setResource(@Nullable Drawable resource) {
                itemHolder.productExtraItemImageView.setImageDrawable(resource);
                int width = DisplayHelper.dpToPx(productConfigurationActivity, 50);
                int margin = DisplayHelper.dpToPx(productConfigurationActivity, 10);
                if (resource == null) {
                    width = 0;
                    margin = 0;
                }
                ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(width, DisplayHelper.dpToPx(productConfigurationActivity, 50));
                marginLayoutParams.setMarginEnd(margin);
                itemHolder.productExtraItemImageView.setLayoutParams(marginLayoutParams);
            }
        });

        // Both click paths read this tag back as an Integer index into the group's items, so it is
        // set again on every bind.
        itemHolder.rootLayout.setTag(position);
        itemHolder.productExtraItemNameTextView.setText(extraItem.getName());
        // The method reference resolves the row from the tag when the click happens, so it does
        // not capture the bound position.
        itemHolder.productExtraItemDecreaseQuantityLayout.setOnClickListener(this::decreaseExtraItemQuantity);
    }

    @Override
    public int getItemCount() {
        return  productExtrasGroup.getItems().size();
    }

    private void decreaseExtraItemQuantity(View view) {
        MenuProductExtraItem menuProductExtraItem = getMenuProductExtraItemFromRowDecreaseQuantityLayout(view);
        // A tap whose root ancestor cannot be found is ignored.
        if (menuProductExtraItem != null) {
            extraItemDecreaseQuantityRunnable.run(menuProductExtraItem);
        }
    }

    private MenuProductExtraItem getMenuProductExtraItemFromRowDecreaseQuantityLayout(View view) {

        // Asks ViewHelper.findParent for the enclosing view with id root, whose tag holds the
        // position set in onBindViewHolder; if there is no such view, the result is null.
        ViewGroup subView = (ViewGroup) ViewHelper.findParent(view, R.id.root);
        return subView != null ? productExtrasGroup.getItems().get((Integer) subView.getTag()) : null;
    }

    /**
     * Caches the row's views and forwards taps on the root view to the callback given by
     * onCreateViewHolder, using the root's tag as the position.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private final ViewGroup rootLayout;
        private final TextView productExtraItemQuantityTextView;
        private final ImageView productExtraItemImageView;
        private final TextView productExtraItemNameTextView;
        private final TextView productExtraItemValueTextView;
        private final ViewGroup productExtraItemDecreaseQuantityLayout;

        private final OneParameterRunnable itemClickedRunnable;

        ItemHolder(View itemView, OneParameterRunnable itemClickedRunnable) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.root);
            productExtraItemQuantityTextView = itemView.findViewById(R.id.extraItemQuantity);
            productExtraItemImageView = itemView.findViewById(R.id.extraItemImage);
            productExtraItemNameTextView = itemView.findViewById(R.id.extraItemName);
            productExtraItemValueTextView = itemView.findViewById(R.id.extraItemValue);
            productExtraItemDecreaseQuantityLayout = itemView.findViewById(R.id.extraItemDecreaseQuantity);
            this.itemClickedRunnable = itemClickedRunnable;
            rootLayout.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            itemClickedRunnable.run((Integer) rootLayout.getTag());
        }
    }
}
