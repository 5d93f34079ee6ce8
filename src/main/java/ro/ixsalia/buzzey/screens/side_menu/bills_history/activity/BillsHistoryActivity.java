/*
 * Shows the user's paid bills as a paginated, sectioned list, with one section per paid date
 * formatted as a long date in the device time zone. Fields set before super.onCreate configure the
 * PaginatedDataListActivity base, which calls back the section, header and row methods here and
 * fetches further pages through loadDataForPage, using the id of the last bill shown. Tapping a
 * row opens HistoryBillFragment over the list through the shared Segue, and the list slides half
 * its width to the left. Back closes that fragment, slides the list back and polls the main looper
 * until the fragment is gone, then reloads. A local back callback replaces the base class's
 * callback.
 */
package ro.ixsalia.buzzey.screens.side_menu.bills_history.activity;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.OrderedHashMap;
import ro.ixsalia.buzzey.components.SimpleAnimatorListener;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.GlideHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientBillsHistoryAPIHelper;
import ro.ixsalia.buzzey.model.restaurant_currency.RestaurantCurrency;
import ro.ixsalia.buzzey.model.session_bill.SessionBillDetails;
import ro.ixsalia.buzzey.screens.side_menu.bills_history.fragment.HistoryBillFragment;
import ro.ixsalia.buzzey.screens.side_menu.component.paginated_data_list.PaginatedDataListActivity;

public class BillsHistoryActivity
        extends PaginatedDataListActivity {

    /**
     * This is the first child of paginated_data_root, captured before any fragment is added; it is
     * the view that slides when a bill fragment opens or closes.
     */
    private View contentView;

    /**
     * Kept in a field so the lambda can post itself again from inside its own body.
     */
    private Runnable dataReloadRunnable;

    private final OnBackPressedCallback localOnBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // With a bill fragment showing, back closes it. Otherwise the callback unregisters
            // itself and then calls navigateBack().
            Fragment currentFragment = FragmentHelper.getCurrentFragment(BillsHistoryActivity.this, R.id.paginated_data_root);
            if (currentFragment instanceof HistoryBillFragment) {
                closeHistoryBillFragment();
            } else {
                remove();
                navigateBack();
            }
        }
    };

    // --------------------------------------------------------------------------------
    // PaginatedDataListActivity implementation

    @Override
    protected void onCreate(Bundle intent) {
        // These fields are assigned before super.onCreate(), so they already hold values when the
        // base class's onCreate runs.
        titleResource = R.string.bills_history_title;
        additionalInfoMessage = getString(
                R.string.bills_history_ask_for_bill);
        loadingMessageResource = R.string.bills_history_loading;
        loadingCompletedMessageResource = R.string.bills_history_loading_completed;

        // Maps each section title (a date string) to that date's bills. Code here reads it both by
        // string key and by section index.
        data = new OrderedHashMap();

        super.onCreate(intent);

        // Read after super.onCreate(), which sets the content view that contains
        // paginated_data_root.
        contentView = ((FrameLayout) findViewById(R.id.paginated_data_root))
                .getChildAt(0);

        setOnItemClickListener((itemIndex, sectionIndex) -> {
            // Opening the bill waits on the shared Segue. The list positions are resolved only
            // when the segue runs.
            Segue.getSharedSegue().performSegue(
                    () -> openHistoryBillFragment(
                            ((List<SessionBillDetails>) (( OrderedHashMap) data).get(sectionIndex))
                                    .get(itemIndex)));
        });

        // The base class's back callback is swapped out, so only the local one handles back on
        // this screen.
        onBackPressedCallback.remove();
        getOnBackPressedDispatcher().addCallback(this, localOnBackPressedCallback);
    }

    @Override
    protected boolean shouldReloadDataOnResume() {
        // Reload on resume only when no fragment covers the list and nothing is loaded yet.
        // Returning from a bill's details therefore does not refetch here; closing that fragment
        // reloads instead.
        return FragmentHelper.getCurrentFragment(this, R.id.paginated_data_root) == null && data.size() == 0L;
    }

    @Override
    protected int getNumberOfDataSections() {
        return data.size();
    }

    @Override
    protected View getHeaderView(ViewGroup root) {
        return LayoutInflater.from(this)
                .inflate(R.layout.bills_history_header, root, false);
    }

    @Override
    protected void configureHeaderView(View headerView, int sectionIndex) {
        TextView headerDateView = headerView.findViewById(R.id.billsHistoryDate);

        // The section key doubles as the header text, for example a long-format date or "-".
        headerDateView.setText((CharSequence) ((OrderedHashMap) data).getKey(sectionIndex));
    }

    @Override
    protected int getNumberOfRows(int sectionIndex) {
        return (( List<SessionBillDetails>) (( OrderedHashMap) data).get(sectionIndex)).size();
    }

    @Override
    protected View getItemView(ViewGroup root) {
        return LayoutInflater.from(this)
                .inflate(R.layout.bills_history_item, root, false);
    }

    @SuppressWarnings ("ConstantConditions")
    @Override
    protected void configureItemView(View view, int row, int section) {
        TextView timeView;
        ImageView restaurantLogo;
        TextView restaurantNameView;
        TextView tableView;
        TextView pointsView;
        TextView billValueView;
        TextView billCurrencyView;

        timeView = view.findViewById(R.id.billTime);
        restaurantLogo = view.findViewById(R.id.restaurantLogo);
        restaurantNameView = view.findViewById(R.id.restaurantName);
        tableView = view.findViewById(R.id.restaurantTableName);
        pointsView = view.findViewById(R.id.billPoints);
        billValueView = view.findViewById(R.id.value);
        billCurrencyView = view.findViewById(R.id.currency);

        SessionBillDetails bill = (( List<SessionBillDetails>) (( OrderedHashMap) data).get(section))
                .get(row);

        // The device time zone is read on every bind, so the displayed times follow the current
        // default.
        DateTimeZone defaultTimeZone = DateTimeZone.forTimeZone(TimeZone
                .getDefault());

        // Shows the hour and minute of payment in 24-hour form, such as 14:05.
        timeView.setText(FormattingHelper.getFormattedDateTimeString(
                bill.getPaidDateTime(), defaultTimeZone, "HH:mm"));

        // The logo URL is the icons base URL plus the restaurant id plus ".jpg". The signature
        // from GlideHelper's EVERY_30_MINUTES policy becomes part of Glide's cache key.
        Glide.with(this)
                .load(Constants.Api.API_RESTAURANT_ICONS_URL + bill.getRestaurantId() + ".jpg")
                .apply(new RequestOptions()
                        .centerCrop()
                        .dontAnimate()
                        .signature(GlideHelper.CacheExpirationPolicy.EVERY_30_MINUTES.signature()))
                .into(restaurantLogo);

        restaurantNameView.setText(bill.getRestaurantName());
        tableView.setText(bill.getTableName());

        double billValue = bill.getBillValue();
        // The bill's currency code builds a RestaurantCurrency, which fills both the value view
        // and the currency view.
        RestaurantCurrency restaurantCurrency = new RestaurantCurrency(bill.getRestaurantCurrencyCode());
        restaurantCurrency.populateTextViews(billValueView, billCurrencyView, billValue);

        String pointsString;
        int pointsColor;
        double pointsEarned = bill.getPointsEarned();
        double pointsSpent = bill.getPointsSpent();
        // Earned points take precedence over spent points. With 12 earned and 5 spent, the row
        // shows "+ " and the pluralized 12 in green. When both are zero, the text is empty and its
        // color transparent.
        if (pointsEarned > 0.0d) {
            pointsString = "+ " + FormattingHelper
                    .getFormattedPluralizedAmountString(this,
                            R.plurals.bills_history_points, pointsEarned);
            pointsColor = R.color.actionGreen;
        } else if (pointsSpent > 0.0d) {
            pointsString = "- " + FormattingHelper
                    .getFormattedPluralizedAmountString(this,
                            R.plurals.bills_history_points, pointsSpent);
            pointsColor = R.color.cancelRed;
        } else {
            pointsString = "";
            pointsColor = android.R.color.transparent;
        }

        pointsView.setText(pointsString);
        pointsView.setTextColor(ContextCompat.getColor(this, pointsColor));
    }

    @Override
    protected boolean shouldLoadNextDataPage(int row, int section) {
        List<SessionBillDetails> rows = (List<SessionBillDetails>) (( OrderedHashMap) data).get(section);

        // The next page is requested only while binding the final row of the final section. With 3
        // sections and 4 rows in the last one, that is section 2, row 3.
        return section == (data.size() - 1) && row == (rows.size() - 1);
    }

    @Override
    protected int getIdentifierForLastDataItemOnPage() {
        // When no bills are loaded yet, this returns -1 instead of a bill id.
        if ((( OrderedHashMap) data).size() == 0) {
            return -1;
        }

        // The last bill of the last section is the newest one appended, and its id marks where the
        // next page starts.
        List<SessionBillDetails> lastRows = (List<SessionBillDetails>) (( OrderedHashMap) data).get(
                (( OrderedHashMap) data).size() - 1);
        return lastRows.get(lastRows.size() - 1)
                .getId();
    }

    @Override
    protected AsyncServerRequest loadDataForPage(int dataGap,
            TwoParametersRunnable callback) {
        DebugLog.print(
                "side_menu",
                "---Retrieving bills history from id " + dataGap);
        // The page value and the base callback are forwarded to the API helper. callback::run
        // adapts the callback to the type the helper expects.
        return ClientBillsHistoryAPIHelper
                .getHistoryBillsPage(this, dataGap,
                        callback::run);
    }

    @Override
    protected void appendDataPage(Collection dataPage) {
        appendDataPage((List<SessionBillDetails>) dataPage);
    }

    /**
     * Each bill is added to its date's section. The paid date is formatted as a long date in the
     * device time zone, and a null result becomes "-". Because new pages merge into the existing
     * map, a date that spans two pages keeps a single section. Two bills on one day and one on the
     * next give 2 sections with 2 and 1 rows.
     */
    protected void appendDataPage(List<SessionBillDetails> dataPage) {
        DateTimeZone defaultTimeZone = DateTimeZone.forTimeZone(TimeZone
                .getDefault());
        DateTimeFormatter sectionTitleFormatter = DateTimeFormat
                .longDate();

        for (SessionBillDetails billDetails : dataPage) {
            String dateString = FormattingHelper
                    .getFormattedDateTimeString(
                            billDetails.getPaidDateTime(),
                            defaultTimeZone, sectionTitleFormatter);
            if (dateString == null) {
                dateString = "-";
            }

            List<SessionBillDetails> rows = (List<SessionBillDetails>) (( OrderedHashMap) data)
                    .get(dateString);
            if (rows == null) {
                rows = new ArrayList<SessionBillDetails>();
            }
            rows.add(billDetails);
            (( OrderedHashMap) data).put(dateString, rows);
        }

        // An empty map after merging means no bills at all, so the no-bills message is shown
        // instead of the list.
        if (data.size() == 0L) {
            toggleContentVisibility(R.string.bills_history_no_bills);
        } else {
            toggleContentVisibility();
        }
    }

    // --------------------------------------------------------------------------------
    // private methods

    // fragments

    private void openHistoryBillFragment(SessionBillDetails historyBill) {
        // The bill fragment is added to the back stack with enter, exit, pop-enter and pop-exit
        // slide animations, so a back stack pop slides it out to the right.
        FragmentHelper.replaceFragmentAddingToStack(
                R.id.paginated_data_root, this,
                HistoryBillFragment.newInstance(historyBill),
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);

        // Over 300 ms the list slides half its width to the left. The listener resets the offset
        // to 0 when the animation stops, by which time the fragment covers the list.
        contentView.animate()
                .translationX(-contentView.getWidth() / 2.0f)
                .setDuration(300)
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStop(Animator animation) {
                        contentView.setTranslationX(0.0f);
                    }
                })
                .start();
    }

    private void closeHistoryBillFragment() {
        Segue.getSharedSegue().performSegue(() -> {
            // The list starts from the same half-width offset used on open and animates back to 0.
            // setListener(null) clears the reset listener from the opening animation.
            contentView.setTranslationX(
                    -contentView.getWidth() / 2.0f);
            contentView.animate()
                    .translationX(0.0f)
                    .setDuration(300)
                    .setListener(null)
                    .start();

            // The local callback is removed around the dispatch, so the dispatch goes to the
            // remaining handlers instead of re-entering this callback. It is added back
            // immediately afterward.
            localOnBackPressedCallback.remove();
            getOnBackPressedDispatcher().onBackPressed();
            getOnBackPressedDispatcher().addCallback(this, localOnBackPressedCallback);

            reloadDataAfterClosingHistoryBillFragment();
        });
    }

    /**
     * The reload runs only after the fragment is gone.
     */
    private void reloadDataAfterClosingHistoryBillFragment() {
        // The back dispatch does not remove the fragment right away. The runnable checks on each
        // main-looper pass and reloads only once the root holds no fragment.
        Handler mainLooperHandler = new Handler(Looper.getMainLooper());
        // keep re-posting until the data can be reloaded
        dataReloadRunnable = () -> {
            if (FragmentHelper.getCurrentFragment(this, R.id.paginated_data_root) == null) {
                reloadData();
            } else {
                // There is no retry limit; the runnable keeps posting itself for as long as a
                // fragment stays in the root.
                mainLooperHandler.post(dataReloadRunnable);
            }
        };
        mainLooperHandler.post(dataReloadRunnable);
    }

}
