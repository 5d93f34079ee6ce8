/*
 * Shows one paid bill from the history: the restaurant image and name, the table name, the paid
 * date and time, and the bill's items fetched from the server. newInstance packs the bill's
 * details into fragment arguments, and onCreateView reads them back to fill the header and set up
 * the item list and its adapter. Each time the fragment resumes, it shows a waiting dialog and
 * requests the items for the stored bill id. The callback switches the data layout to an error
 * message, an empty message or the list. onPause cancels the request and dismisses the dialog.
 */
package ro.ixsalia.buzzey.screens.side_menu.bills_history.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.helpers.GlideHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientBillsHistoryAPIHelper;
import ro.ixsalia.buzzey.model.session_bill.SessionBillDetails;
import ro.ixsalia.buzzey.screens.side_menu.bills_history.adapter.HistoryBillItemsAdapter;
import ro.ixsalia.buzzey.views.data_message.DataMessageViewLayout;

public class HistoryBillFragment extends Fragment {

    /*
     * Configuration
     */
    private final static String RESTAURANT_ID = HistoryBillFragment.class + ".RESTAURANT_ID";
    /**
     * Argument keys are prefixed with the class's string form so they do not collide with other
     * keys in the bundle.
     */
    private final static String RESTAURANT_NAME = HistoryBillFragment.class + ".RESTAURANT_NAME";
    private final static String RESTAURANT_CURRENCY_CODE = HistoryBillFragment.class + ".RESTAURANT_CURRENCY_CODE";
    private final static String TABLE_NAME = HistoryBillFragment.class + ".TABLE_NAME";
    private final static String HISTORY_BILL_ID = HistoryBillFragment.class + ".HISTORY_BILL_ID";
    private final static String PAID_DATE_TIME = HistoryBillFragment.class + ".PAID_DATE_TIME";


    /*
     * Instance variables
     */
    private int historyBillId;

    private DataMessageViewLayout dataLayout;

    /**
     * Created in onCreateView only when both the arguments and the host activity are available.
     */
    private HistoryBillItemsAdapter historyBillItemsAdapter;


    /*
     * Registered alerts
     */
    private AppCompatDialog billItemsLoadingDialog;
    /**
     * Handle of the in-flight items request, kept so that onPause can cancel it.
     */
    private AsyncServerRequest billItemsRequest;


    /*
     * Initializers
     */
    public static HistoryBillFragment newInstance(SessionBillDetails sessionBillDetails) {
        Bundle args = new Bundle();

        args.putInt(RESTAURANT_ID, sessionBillDetails.getRestaurantId());
        args.putString(RESTAURANT_NAME, sessionBillDetails.getRestaurantName());
        args.putString(RESTAURANT_CURRENCY_CODE, sessionBillDetails.getRestaurantCurrencyCode());
        args.putString(TABLE_NAME, sessionBillDetails.getTableName());
        args.putInt(HISTORY_BILL_ID, sessionBillDetails.getId());
        // The paid date and time travels as epoch milliseconds, because the bundle stores it as a
        // long.
        args.putLong(PAID_DATE_TIME, sessionBillDetails.getPaidDateTime().toDateTime().getMillis());

        HistoryBillFragment fragment = new HistoryBillFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bills_history_fragment_bill, container, false);

        Bundle arguments = getArguments();
        FragmentActivity activity = getActivity();

        // Without arguments or a host activity, nothing is wired up and the bare layout is
        // returned.
        if (arguments != null && activity != null) {
            long paidMillis = arguments.getLong(PAID_DATE_TIME);
            // Rebuilds a local date-time from the stored milliseconds in the default time zone.
            LocalDateTime paidDateTime = new LocalDateTime(paidMillis);
            DebugLog.print("paidDateTime " + paidDateTime);

            // The back button goes through the activity's back dispatcher, so any registered back
            // callbacks run.
            v
                    .findViewById(R.id.backButton)
                    .setOnClickListener(view -> activity.getOnBackPressedDispatcher().onBackPressed());

            historyBillId = arguments.getInt(HISTORY_BILL_ID);

            dataLayout = v.findViewById(R.id.dataLayout);

            // The device's current time zone is passed to the formatter for both the date part and
            // the time part.
            TimeZone currentTimeZone = TimeZone.getDefault();
            DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(currentTimeZone);

            TextView billDate = v.findViewById(R.id.billDate);
            // The date and time are joined by a single space, for example a long date followed by
            // a 24-hour time such as 18:05.
            billDate.setText(
                    String.format(
                            "%1$s %2$s",
                            FormattingHelper.getFormattedDateTimeString(paidDateTime, dateTimeZone, DateTimeFormat.longDate()),
                            FormattingHelper.getFormattedDateTimeString(paidDateTime, dateTimeZone, "HH:mm")
                    )
            );

            // The image URL is the icon base URL, then the restaurant id, then .jpg. The policy
            // signature becomes part of Glide's cache key, so a cached image is reused only while
            // that signature stays the same.
            Glide
                    .with(this)
                    .load(Constants.Api.API_RESTAURANT_ICONS_URL + arguments.getInt(RESTAURANT_ID) + ".jpg")
                    .apply(
                            new RequestOptions()
                                    .centerCrop()
                                    .dontAnimate()
                                    .signature(GlideHelper.CacheExpirationPolicy.EVERY_30_MINUTES.signature())
                    )
                    .into((ImageView) v.findViewById(R.id.restaurantImage));

            TextView restaurantName = v.findViewById(R.id.restaurantName);
            restaurantName.setText(arguments.getString(RESTAURANT_NAME));

            TextView tableName = v.findViewById(R.id.tableName);
            tableName.setText(arguments.getString(TABLE_NAME));

            /* Bill items recycler view and adapter */
            RecyclerView billItemsRecyclerView = v.findViewById(R.id.billItemsRecyclerView);

            /* Setup the recycler view layout manager */
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
            billItemsRecyclerView.setLayoutManager(linearLayoutManager);

            /* Setup the recycler view adapter */
            historyBillItemsAdapter = new HistoryBillItemsAdapter(
                    activity,
                    arguments.getString(RESTAURANT_CURRENCY_CODE, "")
            );
            billItemsRecyclerView.setAdapter(historyBillItemsAdapter);
        }


        return v;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to the fragment fetches the items again.
        retrieveHistoryBillItems();
    }


    @Override
    public void onPause() {
        // While paused, the pending request is cancelled and the dialog is closed; onResume starts
        // both again.
        if (billItemsRequest != null) billItemsRequest.cancel();
        dismissBillItemsLoadingDialog();
        super.onPause();
    }


    /*
     * Helper methods
     */
    private void dismissBillItemsLoadingDialog() {
        // Guarded so it can be called whether or not a dialog was ever shown or is still visible.
        if (billItemsLoadingDialog != null && billItemsLoadingDialog.isShowing())
            billItemsLoadingDialog.dismiss();
    }

    /**
     * The error path passes true and the empty-list path passes false; the flag is forwarded
     * unchanged to toggleDataMessage.
     */
    private void toggleContentVisibility(int error, boolean shouldShutDownDataLayout) {
        dataLayout.toggleDataMessage(error, shouldShutDownDataLayout);
    }

    /**
     * The no-argument form is used when there are items to show.
     */
    private void toggleContentVisibility() {
        dataLayout.toggleDataMessage();
    }


    private void retrieveHistoryBillItems() {
        FragmentActivity activity = getActivity();
        // A detached fragment shows no dialog and starts no request.
        if (activity == null) return;


        /* Show the loading dialog until the products for the bill are retrieved from the server */
        dismissBillItemsLoadingDialog();
        // The new dialog replaces the stored reference, so later dismiss calls close this one.
        billItemsLoadingDialog = DialogHelper.showWaitingDialog(
                activity,
                R.string.history_bill_items_retrieving
        );


        /* Retrieve the bill items from the server */
        billItemsRequest = ClientBillsHistoryAPIHelper.getHistoryBillProducts(
                activity,
                historyBillId,
                (billItemsPayload, errorMessage) -> {
                    // The payload is taken as a raw ArrayList of BillItem objects, which the
                    // adapter casts again for each row.
                    ArrayList billItems = (ArrayList) billItemsPayload;

                    /* Hide the loading dialog and handle the error, if any */
                    dismissBillItemsLoadingDialog();
                    // An error takes precedence: the error text is shown and the adapter's list is
                    // left unchanged.
                    if (errorMessage != null) {
                        DebugLog.error(errorMessage);
                        toggleContentVisibility(R.string.history_bill_items_retrieving_error, true);
                        return;
                    }

                    // An empty list shows the no-products message, but the empty list is still
                    // handed to the adapter below.
                    if (billItems.size() == 0) {
                        toggleContentVisibility(R.string.history_bill_items_retrieving_no_products, false);
                    } else {
                        toggleContentVisibility();
                    }


                    /* Populate the bill items adapter */
                    historyBillItemsAdapter.setItemsList(billItems);
                }
        );
    }
}
