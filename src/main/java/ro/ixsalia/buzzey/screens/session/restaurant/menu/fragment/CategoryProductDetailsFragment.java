/*
 * Shows one menu product on a details page: its name, its price or a price row per size, its
 * description, image, promotion and marker texts, and an order button. The product arrives as a
 * Serializable argument set by newInstance and is read back in onCreateView, which fills every
 * view. The image request is built from the shared table session's restaurant id and the product's
 * image id, and size prices use that session's currency. The order button is shown only when the
 * session has the place-orders feature, and it hands the product to RestaurantTableOrderHelper.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.GlideHelper;
import ro.ixsalia.buzzey.helpers.RestaurantTableOrderHelper;
import ro.ixsalia.buzzey.helpers.TextHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProductSize;

public class CategoryProductDetailsFragment extends Fragment {

    /**
     * The key is prefixed with the class's string form so it cannot clash with other argument keys
     * in the same Bundle.
     */
    private final static String MENU_PRODUCT = String.valueOf(CategoryProductDetailsFragment.class) + ".MENU_PRODUCT";

    private MenuProduct mProduct;

    /**
     * Build instances through this method so the product travels in the arguments Bundle and is
     * still there when the system recreates the fragment.
     */
    public static CategoryProductDetailsFragment newInstance(MenuProduct product) {
        final Bundle args = new Bundle();

        args.putSerializable(MENU_PRODUCT, product);

        final CategoryProductDetailsFragment fragment = new CategoryProductDetailsFragment();

        fragment.setArguments(args);
        
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor because the system calls it when it restores
     * them.
     */
    public CategoryProductDetailsFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.menu_fragment_category_product_details, container, false);

        final Bundle arguments = getArguments();

        // Without arguments or an attached activity, the bare layout is returned and mProduct
        // stays null.
        if (arguments == null) {
            return rootView;
        }

        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return rootView;
        }

        // The typed getSerializable overload exists only from API 33; older versions need the
        // untyped call and a cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mProduct = arguments.getSerializable(MENU_PRODUCT, MenuProduct.class);
        } else {
            mProduct = (MenuProduct) arguments.getSerializable(MENU_PRODUCT);
        }

        // Update the title

        TextView view = rootView.findViewById(R.id.title);

        view.setText(mProduct.getName());

        // Update the sizes

        if (mProduct.getSizes().size() <= 1) {
            // With zero or one size, a single price line built from the product's price
            // description is shown instead of per-size rows.
            view = rootView.findViewById(R.id.price);
            view.setText(mProduct.getSizesPricesDescription(activity));
        } else {
            final LinearLayout sizesLayout = rootView.findViewById(R.id.size_layout);

            for (MenuProductSize size : mProduct.getSizes()) {
                // Each row gets the product's base price, and addSizeView adds that size's
                // surcharge to it.
                addSizeView(mProduct.getPrice(), size, sizesLayout);
            }
        }

        // Update description

        view = rootView.findViewById(R.id.description);

        // An empty description hides its view instead of leaving a blank gap.
        if (!mProduct.getDescription().isEmpty()) {
            TextHelper.loadSimplifiedHTML(view, mProduct.getDescription(), false);
        } else {
            view.setVisibility(View.GONE);
        }

        // Load the menu item image

        final ImageView image = rootView.findViewById(R.id.image);

        loadImage(image);

        // Read existing promotions markers etc.

        final String promotionalMessage = mProduct.getPromotionalText();

        boolean showPromotion = !promotionalMessage.isEmpty();

        TextView promotionMessageView = rootView.findViewById(R.id.promotionalMessage);

        // The star icon and the message share one visibility flag, so they always appear or hide
        // together.
        rootView.findViewById(R.id.promotionalStarImage).setVisibility(showPromotion ? View.VISIBLE : View.GONE);
        promotionMessageView.setVisibility(showPromotion ? View.VISIBLE : View.GONE);

        if (showPromotion) {
            promotionMessageView.setText(promotionalMessage);
        }

        final String markerText = mProduct.getMarkerText();
        final TextView markerTextView = rootView.findViewById(R.id.markerTextView);

        markerTextView.setVisibility(!markerText.isEmpty() ? View.VISIBLE : View.GONE);

        if (!markerText.isEmpty()) {
            TextHelper.loadSimplifiedHTML(markerTextView, markerText, true);
        }

        final View orderButton = rootView.findViewById(R.id.orderButtonView);

        // The button's visibility and click listener are both set in each branch, so a reused view
        // never keeps a stale listener.
        if (RestaurantTableSession.getSharedSession().isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.PLACE_ORDERS)) {

            orderButton.setVisibility(View.VISIBLE);
            orderButton.setOnClickListener(view1 -> orderCategoryProduct());

        } else {
            orderButton.setVisibility(View.GONE);
            orderButton.setOnClickListener(null);
        }

        return rootView;
    }

    /**
     * Loads the main image for the menu product
     * @param view The {@link ImageView} where to populate the image
     */
    private void loadImage(ImageView view) {

        final int imageWidth = DisplayHelper.getScreenWidth();
        // The height keeps a 2:3.5 ratio to the screen width; a 1080 px width gives 2160 / 3.5 =
        // 617.14, cast to 617 px.
        final int imageHeight = (int) ((double) (imageWidth * 2) / 3.5);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, imageHeight);

        view.setLayoutParams(params);

        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        final RestaurantTableSession session = RestaurantTableSession.getSharedSession();

        // String.replace swaps every "%" for the restaurant id and every "#" for the product's
        // image id.
        String imageUrl = Constants.Api.GET_PRODUCT_IMAGE_URL
                .replace("%", String.valueOf(session.getRestaurantId()))
                .replace("#", String.valueOf(mProduct.getImageId()));

        // Overriding the size decodes the image at exactly the laid-out box size, and the
        // GlideHelper signature becomes part of Glide's cache key, so a changed signature makes
        // Glide fetch the image again.
        RequestOptions options = new RequestOptions()
                .placeholder(mProduct.getDefaultDrawableResource())
                .override(imageWidth, imageHeight)
                .centerCrop()
                .dontAnimate()
                .signature(GlideHelper.CacheExpirationPolicy.EVERY_DAY.signature());

        Glide.with(activity).load(imageUrl).apply(options).into(view);
    }

    /**
     * Creates the UI element for one product size and adds it to the layout
     * @param price the base price of the product
     * @param size the size of the product, with an optional surcharge price
     * @param layout the {@link LinearLayout} where the resulting UI item will be added
     */
    private void addSizeView(double price, MenuProductSize size, LinearLayout layout) {

        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        final View sizeView = activity.getLayoutInflater().inflate(R.layout.menu_item_product_price, layout, false);

        sizeView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Title
        final TextView title = sizeView.findViewById(R.id.size_name);

        title.setText(size.getName());

        // Price
        final TextView priceText = sizeView.findViewById(R.id.size_price);

        // The price shown is the base price plus the size's surcharge, for example 20 + 5 = 25,
        // formatted in the restaurant's currency.
        final double fullPrice = price + size.getAdditionalCost();

        final RestaurantTableSession session = RestaurantTableSession.getSharedSession();
        final String priceAsString = session.getRestaurantCurrency().formattedAmount(activity, fullPrice);

        priceText.setText(priceAsString);

        // Inserting at the current child count appends each row, so sizes appear in the order
        // getSizes returns them.
        layout.addView(sizeView, layout.getChildCount());
    }

    /**
     * Adds the current product to the table order
     */
    private void orderCategoryProduct() {

        final View view = getView();

        // getView is null once the view has been destroyed, and then the tap is ignored.
        if (view == null) {
            return;
        }

        RestaurantTableOrderHelper.addProduct(mProduct, this, view);
    }

    /**
     * Returns null until onCreateView has read the product from the arguments.
     */
    public MenuProduct getMenuProduct() {
        return mProduct;
    }
}
