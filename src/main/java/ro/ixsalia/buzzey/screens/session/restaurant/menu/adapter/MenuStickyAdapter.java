/*
 * Lays out a restaurant menu as a sticky-header list in which each row shows up to two products
 * side by side. The constructor keeps only the products marked as first position, and each of them
 * becomes one row. getView pairs that product with the one right after it in the full list when
 * both share a header id. getHeaderView draws the category banner for a row and caches a label per
 * category id, trimmed to fit, so the trimming runs once per category. populateItemInterface fills
 * one cell, wires its click and order-button callbacks to the caller's listeners, and finally
 * hands the cell to onCellConfigured.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.GlideHelper;
import ro.ixsalia.buzzey.helpers.TextHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProduct;
import ro.ixsalia.buzzey.views.stickylistheaders.StickyListHeadersAdapter;

public class MenuStickyAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final Context mContext;
    private final LayoutInflater inflater;
    /**
     * Full product list in menu order. It is only scanned to find the second product of a row, so
     * a row's partner must sit directly after its first product in this list.
     */
    private final List mProducts;
    /**
     * Products whose isFirstPosition() is true, one per row. It is built only in the constructor,
     * so later changes to the passed list do not change the row count.
     */
    private final List mFirstProducts;
    /**
     * Called with each filled cell and its product after all default binding, so it can override
     * anything populateItemInterface set.
     */
    private final TwoParametersRunnable onCellConfigured;
    private final OnItemClickListener onItemClickListener;
    private final OnItemClickListener onItemOrderButtonClickListener;
    /**
     * Maps a category id to the header label already ellipsized to fit its header. An entry is
     * filled after the first layout of that category's header and is never removed here.
     */
    private final LongSparseArray headerLabelTexts = new LongSparseArray();

    public MenuStickyAdapter(Context context, List products, TwoParametersRunnable<View, MenuProduct> onCellConfigured, OnItemClickListener onItemClickListener,
                             OnItemClickListener onItemOrderButtonClickListener) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        mProducts = products;
        this.onCellConfigured = onCellConfigured;
        this.onItemClickListener = onItemClickListener;
        this.onItemOrderButtonClickListener = onItemOrderButtonClickListener;

        mFirstProducts = new ArrayList();
        for (Object object:products) {
            MenuProduct product = (MenuProduct) object;
            if (product.isFirstPosition())
                mFirstProducts.add(product);
        }
    }

    @Override
    public int getCount() {
        return mFirstProducts.size();
    }

    @Override
    public Object getItem(int position) {
        return mFirstProducts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, so ids are not tied to a specific product.
        return position;
    }

    @Override
    public long getHeaderId(int position) {
        // Consecutive rows that return the same id share one sticky header, so the first products
        // of a category are grouped under a single banner.
        return ((MenuProduct) mFirstProducts.get(position)).getHeaderId();
    }

    @Override
    public View getView(int listPosition, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.menu_item_products_pair, parent, false);
            holder = new ViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Each row is three quarters of the screen width tall, and each cell image in
        // populateItemInterface is three eighths, which is half the row. On a 1080 px wide screen
        // the row is 810 px and each image 405 px.
        holder.root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayHelper.getScreenWidth() * 3 / 4));

        // Set current item
        MenuProduct product1 = (MenuProduct) mFirstProducts.get(listPosition);
        // Both products in a row are stamped with the row index, not with their index in the full
        // product list.
        product1.setListPosition(listPosition);

        // A row that follows one of the same category gets no top padding, and the first row of a
        // category gets 7 dp. The bottom padding is 4 dp inside a category and 6 dp on its last
        // row, including the last row of the list.
        boolean previousItemIsSameCategory = listPosition != 0 &&
                ((MenuProduct) mFirstProducts.get(listPosition - 1)).getHeaderId() == product1.getHeaderId();
        int topItemPadding = previousItemIsSameCategory ? 0 : 7;
        boolean nextItemIsSameCategory = listPosition != getCount() -1 &&
                ((MenuProduct) mFirstProducts.get(listPosition + 1)).getHeaderId() == product1.getHeaderId();
        int bottomItemPadding = nextItemIsSameCategory ? 4 : 6;
        holder.root.setPadding(0, DisplayHelper.dpToPx(mContext, topItemPadding), 0, DisplayHelper.dpToPx(mContext, bottomItemPadding));
        populateItemInterface(
                product1, listPosition, holder.layout1, holder.image1, holder.promotionalStarImage1, holder.promotionalMessage1, holder.markerTextView1, holder.orderButtonView1,
                holder.title1, holder.description1, holder.price1
        );

        // Set second item
        MenuProduct product2 = getSecondItem(product1.getId(), product1.getHeaderId());

        // INVISIBLE rather than GONE keeps the empty second cell's space in the row layout.
        holder.layout2.setVisibility(product2 == null ? View.INVISIBLE : View.VISIBLE);
        if (product2 != null) {
            product2.setListPosition(listPosition);
            populateItemInterface(
                    product2, listPosition, holder.layout2, holder.image2, holder.promotionalStarImage2, holder.promotionalMessage2, holder.markerTextView2, holder.orderButtonView2,
                    holder.title2, holder.description2, holder.price2
            );
        } else {
            // A recycled row may still show the previous row's second product, so its texts and
            // both click listeners are cleared.
            holder.promotionalMessage2.setText("");
            holder.markerTextView2.setText("");
            holder.title2.setText("");
            holder.description2.setText("");
            holder.price2.setText("");

            holder.layout2.setOnClickListener(null);
            holder.orderButtonView2.setOnClickListener(null);
        }


        return view;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        RestaurantTableSession currentSession = RestaurantTableSession.getSharedSession();
        HeaderViewHolder headerViewHolder;

        if (view == null) {
            view = inflater.inflate(R.layout.menu_item_group_header, parent, false);
            headerViewHolder = new HeaderViewHolder(view);
            view.setTag(headerViewHolder);
        } else {
            headerViewHolder = (HeaderViewHolder) view.getTag();
        }

        // Set data
        MenuProduct product = ((MenuProduct) mFirstProducts.get(position));
        long categoryId = product.getCategoryId();

        String categoryName = product.getCategoryName();

        // A product without a category name gets a 1 px, fully transparent header. This hides the
        // banner while still giving the sticky list a view for that header id.
        headerViewHolder.root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, categoryName == null ? 1 : DisplayHelper.dpToPx(mContext, 54)));
        headerViewHolder.root.setAlpha(categoryName == null ? 0 : 1);

        int defaultDrawable = product.getDefaultDrawableResource();
        // The generic product placeholder is swapped for the category placeholder. Any other
        // default drawable of the product is kept for the banner.
        if (defaultDrawable == R.drawable.image_menu_default_product) {
            defaultDrawable = R.drawable.image_menu_default_category;
        }

        // In the URL template, % is replaced by the restaurant id and # by the category image id.
        // The EVERY_DAY signature from GlideHelper becomes part of Glide's cache key.
        Glide.with(mContext)
                .load(Constants.Api.GET_GROUP_IMAGE_URL.replace("%", String.valueOf(currentSession.getRestaurantId())).replace("#", String.valueOf(product.getCategoryImageId())))
                .apply(
                        new RequestOptions()
                                .placeholder(defaultDrawable)
                                .centerCrop()
                                .dontAnimate()
                                .signature(GlideHelper.CacheExpirationPolicy.EVERY_DAY.signature())
                )
                .into(headerViewHolder.image);

        // 1. Charge the current exists dimensioned string, if it exists
        String cachedDimensionedString = (String) headerLabelTexts.get(categoryId);
        String dimensionedString = cachedDimensionedString;
        // 2. If it doesn't exists, charge the current string
        if (dimensionedString == null) {
            dimensionedString = categoryName != null ? categoryName : "";
        }
        headerViewHolder.text.setText(dimensionedString);
        // 3. If it exists the category name (and thus the dimensioned string doesn't exists yet), schedule its ellipsizing for when the text was set
        if (categoryName != null && cachedDimensionedString == null) {
            // Trimming runs in a posted runnable so that the TextView has been laid out and has a
            // width to fit the text against.
            view.post(() -> {
                // The recycled header may have been rebound to another category before this runs.
                // Only text that still equals this category's name is trimmed and cached.
                if (!categoryName.equals(headerViewHolder.text.getText().toString())) {
                    return;
                }
                TextHelper.ellipsizeTextToFitTextView(headerViewHolder.text,
                        " / ");
                // The trimmed text is read back from the TextView and stored, so later binds of
                // this category show it at once without posting again.
                headerLabelTexts.append(categoryId,
                        headerViewHolder.text.getText()
                                .toString());
            });
        }

        return view;
    }

    /**
     * Returns the product directly after the first entry with the given id whose successor shares
     * the header id. It returns null when no such entry exists, for example when the entry is last
     * in the list or the next product has another header. The scan is linear over the full list on
     * every row bind.
     */
    private MenuProduct getSecondItem(long firstItemId, long headerId) {
        for (int i = 0; i < this.mProducts.size(); i++) {
            if (((MenuProduct) this.mProducts.get(i)).getId() == firstItemId) {
                if (i != this.mProducts.size() - 1 && ((MenuProduct) this.mProducts.get(i + 1)).getHeaderId() == headerId) {
                    return (MenuProduct) this.mProducts.get(i + 1);
                }
            }
        }

        return null;
    }

    /**
     * Fills one product cell. listPosition is the row index, and it is the value both click
     * listeners report.
     */
    private void populateItemInterface(final MenuProduct product, int listPosition, View relativeLayout, ImageView image, ImageView promotionalStarImage, TextView promotionalText,
                                       TextView markerText, View orderButton, TextView title, TextView description, TextView price) {
        image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayHelper.getScreenWidth() * 3 / 8));
        RestaurantTableSession currentSession = RestaurantTableSession.getSharedSession();

        Glide.with(mContext)
                .load(Constants.Api.GET_PRODUCT_IMAGE_URL.replace("%", String.valueOf(currentSession.getRestaurantId())).replace("#", String.valueOf(product.getImageId())))
                .apply(
                        new RequestOptions()
                        .placeholder(product.getDefaultDrawableResource())
                        .centerCrop()
                        .dontAnimate()
                                .signature(GlideHelper.CacheExpirationPolicy.EVERY_DAY.signature())
                )
                .into(image);

        // Both cells of a row report the same row index, so the product argument is what tells the
        // two apart.
        relativeLayout.setOnClickListener(v -> onItemClickListener.onItemClick(listPosition, relativeLayout, product));

        String promotionalMessageText = product.getPromotionalText();
        // getPromotionalText, getMarkerText and getDescription are called without null checks, so
        // a product must return empty strings rather than null for these.
        boolean promotionalTextIsNotEmpty = !promotionalMessageText.isEmpty();
        // The star and the promotional text are shown or hidden together.
        promotionalStarImage.setVisibility(promotionalTextIsNotEmpty ? View.VISIBLE : View.GONE);
        promotionalText.setVisibility(promotionalTextIsNotEmpty ? View.VISIBLE : View.GONE);
        if (promotionalTextIsNotEmpty) {
            promotionalText.setText(promotionalMessageText);
        }

        String markerTextString = product.getMarkerText();
        boolean markerTextIsNotEmpty = !markerTextString.isEmpty();
        markerText.setVisibility(markerTextIsNotEmpty ? View.VISIBLE : View.GONE);
        if (markerTextIsNotEmpty) {
            // Marker text is rendered as simplified HTML, not as plain text.
            TextHelper.loadSimplifiedHTML(markerText, markerTextString, true);
        }


        // Ordering depends on the shared session's PLACE_ORDERS feature. When it is off, the
        // listener is also removed so that a recycled cell cannot fire an order.
        if (RestaurantTableSession.getSharedSession().isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.PLACE_ORDERS)) {
            orderButton.setVisibility(View.VISIBLE);
            orderButton.setOnClickListener(v -> onItemOrderButtonClickListener.onItemClick(listPosition, relativeLayout, product));
        } else {
            orderButton.setVisibility(View.GONE);
            orderButton.setOnClickListener(null);
        }

        title.setText(product.getName());

        String descriptionText = product.getDescription();
        boolean descriptionTextIsNotEmpty = !descriptionText.isEmpty();
        // The description is shown with markup tags removed, and an empty description stays empty.
        description.setText(descriptionTextIsNotEmpty ? TextHelper.withStrippedTags(descriptionText) : "");

        price.setText(product.getSizesPricesDescription(mContext));

        // Lets the caller further adjust the configured cell
        onCellConfigured.run(relativeLayout, product);
    }

    /**
     * Cached views of one category header, stored as the header view's tag.
     */
    private static class HeaderViewHolder {
        private final View root;
        private final ImageView image;
        private final TextView text;

        HeaderViewHolder(View itemView) {
            this.root = itemView.findViewById(R.id.root);
            this.image = itemView.findViewById(R.id.image);
            this.text = itemView.findViewById(R.id.title);
        }
    }

    /**
     * Views of both cells in a row. Fields ending in 1 belong to the first product and fields
     * ending in 2 to the optional second one.
     */
    private static class ViewHolder {
        private final LinearLayout root;

        private final View layout1;
        private final ImageView image1;
        private final ImageView promotionalStarImage1;
        private final TextView promotionalMessage1;
        private final TextView markerTextView1;
        private final View orderButtonView1;
        private final TextView title1;
        private final TextView description1;
        private final TextView price1;


        private final View layout2;
        private final ImageView image2;
        private final ImageView promotionalStarImage2;
        private final TextView promotionalMessage2;
        private final TextView markerTextView2;
        private final View orderButtonView2;
        private final TextView title2;
        private final TextView description2;
        private final TextView price2;


        ViewHolder(View itemView) {
            this.root = itemView.findViewById(R.id.root);

            this.layout1 = itemView.findViewById(R.id.layout1);
            this.image1 = itemView.findViewById(R.id.image1);
            this.promotionalStarImage1 = itemView.findViewById(R.id.promotionalStarImage1);
            this.promotionalMessage1 = itemView.findViewById(R.id.promotionalMessage1);
            this.markerTextView1 = itemView.findViewById(R.id.markerTextView1);
            this.orderButtonView1 = itemView.findViewById(R.id.orderButtonView1);
            this.title1 = itemView.findViewById(R.id.title1);
            this.description1 = itemView.findViewById(R.id.description1);
            this.price1 = itemView.findViewById(R.id.price1);

            this.layout2 = itemView.findViewById(R.id.layout2);
            this.image2 = itemView.findViewById(R.id.image2);
            this.promotionalStarImage2 = itemView.findViewById(R.id.promotionalStarImage2);
            this.promotionalMessage2 = itemView.findViewById(R.id.promotionalMessage2);
            this.markerTextView2 = itemView.findViewById(R.id.markerTextView2);
            this.orderButtonView2 = itemView.findViewById(R.id.orderButtonView2);
            this.title2 = itemView.findViewById(R.id.title2);
            this.description2 = itemView.findViewById(R.id.description2);
            this.price2 = itemView.findViewById(R.id.price2);
        }
    }

    /**
     * position is the list row, shared by both products of that row, and view is the layout of the
     * tapped cell.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, View view, MenuProduct item);
    }
}
