/*
 * Lists loyalty point balances per restaurant in a single section of a paginated list by filling
 * the hooks of its base activity. onCreate sets the title, messages and an empty list before the
 * base class starts. Pages are then fetched through loadDataForPage, keyed by the last loaded
 * restaurant id, and passed to appendDataPage. Each row shows a logo, a name and a formatted
 * amount, and reaching the last row signals that the next page may be fetched.
 */
package ro.ixsalia.buzzey.screens.side_menu.loyalty_points.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.helpers.GlideHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientRestaurantPointsAPIHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.side_menu.component.paginated_data_list.PaginatedDataListActivity;
import ro.ixsalia.buzzey.screens.side_menu.loyalty_points.model.RestaurantPoints;

public class LoyaltyPointsActivity extends PaginatedDataListActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        this.titleResource = R.string.loyalty_points_title;

        final RestaurantTableSession session = RestaurantTableSession.getSharedSession();

        // Shown when no session has started or the restaurant grants a positive percentage; an
        // active session with percentage 0 falls to the else branch, which names that restaurant
        // as unsupported.
        if (session.getState() == RestaurantTableSession.State.NOT_STARTED || session.getRestaurantLoyaltyPointsPercentage() > 0) {
            this.additionalInfoMessage = this.getString(R.string.loyalty_points_ask_for_bill);
        } else {
            this.additionalInfoMessage = String.format(this.getString(R.string.loyalty_points_not_supported), session.getRestaurantName());
        }

        this.loadingMessageResource = R.string.loyalty_points_loading;
        this.loadingCompletedMessageResource = R.string.loyalty_points_loading_completed;

        // Starts empty; the other hooks cast this base-class field to List<RestaurantPoints>, so
        // it must stay a list of that type.
        this.data = new ArrayList<RestaurantPoints>();

        // Called last so every field above is already assigned when the base class's creation code
        // runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View getHeaderView(final ViewGroup parent) {
        // A blank view, since there is one section and no header content; configureHeaderView is
        // left empty to match.
        return new View(this);
    }

    @Override
    protected void configureHeaderView(final View headerView, final int sectionNumber) {

    }

    @Override
    protected int getNumberOfDataSections() {
        return 1;
    }

    @Override
    protected int getNumberOfRows(final int sectionNumber) {
        return ((List<RestaurantPoints>) this.data).size();
    }

    @Override
    protected View getItemView(final ViewGroup parent) {
        return LayoutInflater.from(this).inflate(R.layout.loyalty_points_item, parent, false);
    }

    @Override
    protected void configureItemView(final View itemView, final int rowNumber, final int sectionNumber) {
        final ImageView restaurantLogoImageView = itemView.findViewById(R.id.restaurantLogo);
        final TextView restaurantNameTextView = itemView.findViewById(R.id.restaurantName);
        final TextView restaurantPointsAmountTextView = itemView.findViewById(R.id.restaurantPointsAmount);
        final RestaurantPoints points = ((List<RestaurantPoints>) this.data).get(rowNumber);

        // The logo URL is the icons base plus the restaurant id and .jpg, so id 42 gives
        // ...42.jpg; the signature becomes part of Glide's cache key.
        Glide.with(this)
                .load(Constants.Api.API_RESTAURANT_ICONS_URL + points.getRestaurantId() + ".jpg")
                .apply(new RequestOptions().centerCrop().dontAnimate()
                        .signature(GlideHelper.CacheExpirationPolicy.EVERY_30_MINUTES.signature())
                )
                .into(restaurantLogoImageView);
        restaurantNameTextView.setText(points.getRestaurantName());
        restaurantPointsAmountTextView.setText(FormattingHelper.getFormattedString(points.getAmount()));
    }

    @Override
    protected boolean shouldLoadNextDataPage(final int rowNumber, final int sectionNumber) {
        // Only the final loaded row asks for more, such as row 19 of 20; with no items, size - 1
        // is -1 and no row matches.
        return (rowNumber == ((List<RestaurantPoints>) this.data).size() - 1);
    }

    @Override
    protected int getIdentifierForLastDataItemOnPage() {
        // The id of the last loaded restaurant becomes the next page identifier; at least one item
        // must be loaded, because get(-1) on an empty list throws.
        return ((List<RestaurantPoints>) this.data).get(((List<RestaurantPoints>) this.data).size() - 1).getRestaurantId();
    }

    @Override
    protected AsyncServerRequest loadDataForPage(final int pageIdentifier, final TwoParametersRunnable completionRunnable) {
        DebugLog.print("side_menu", "---Retrieving restaurant points from restaurant id " + pageIdentifier);
        // The completion runnable is passed as a method reference, and the returned request is
        // handed back to the caller.
        return ClientRestaurantPointsAPIHelper.getClientRestaurantsPointsPage(this, pageIdentifier, completionRunnable::run);
    }

    @Override
    protected void appendDataPage(final Collection possibleDataPage) {
        // Casts the page to List and defers to the overload below.
        appendDataPage((List) possibleDataPage);
    }

    protected void appendDataPage(final List possibleDataPage) {
        ((List<RestaurantPoints>) this.data).addAll(possibleDataPage);
        // Checks the running total rather than the new page, so an empty later page still shows
        // content if earlier pages had points.
        if (((List<RestaurantPoints>) this.data).size() == 0) {
            this.toggleContentVisibility(R.string.loyalty_points_loading_no_points);
        } else {
            this.toggleContentVisibility();
        }
    }
}
