/*
 * Offers the user a dialog to take a half, third, quarter or fifth of the table bill, or to clear
 * their own share, and then runs the matching server call for the shared session's restaurant,
 * table and user. One dialog field holds whichever dialog is on screen: first the option list,
 * then the waiting dialog that replaces it. A single dismiss call therefore closes either one. The
 * caller's handler has message 0 withdrawn before each request and posted again when the request
 * ends. That happens at once on success, or after five seconds on failure, when the activity also
 * shows an error.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.activity;

import androidx.appcompat.app.AppCompatDialog;

import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.OrderedHashMap;
import ro.ixsalia.buzzey.helpers.CollectionsHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientTableBillsAPIHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;

public class SplitBillActivity_FractionAllocationDelegate {

    /**
     * Holds the option dialog or the waiting dialog that replaced it; it stays null if no dialog
     * has been shown yet.
     */
    private AppCompatDialog billAllocationDialog;

    public void showAllocationDialog(SplitBillActivity activity, SplitBillActivity.SplitBillDataHandler handler) {
        // Maps each option's title resource to the divisor sent to the server; for example, the
        // half option sends 2.
        OrderedHashMap<Integer, Integer> options = new OrderedHashMap<>();
        options.put(R.string.bill_allocation_option_half, 2);
        options.put(R.string.bill_allocation_option_third, 3);
        options.put(R.string.bill_allocation_option_quarter, 4);
        options.put(R.string.bill_allocation_option_fifth, 5);

        // Each fraction button looks its divisor up in the map when tapped, so the value sent
        // always matches the button's title.
        List<DialogHelper.DialogButtonOption> dialogButtonOptions = CollectionsHelper.map(options.getKeys(), key -> new DialogHelper.DialogButtonOptionBuilder()
                .setTitle(key)
                .setButtonAction(() -> allocateBillFraction(activity, handler, options.get(key)))
                .build());

        dialogButtonOptions.add(new DialogHelper.DialogButtonOptionBuilder()
                .setTitle(R.string.clear_bill)
                .setButtonAction(() -> clearUserBill(activity, handler))
                .build());

        // Cancel is given no action of its own.
        dialogButtonOptions.add(new DialogHelper.DialogButtonOptionBuilder()
                .setTitle(R.string.cancel)
                .build());

        billAllocationDialog = DialogHelper.showMessageDialog(activity, builder -> builder
                .setTitle(R.string.allocate_bill_fraction)
                .setMessage(null)
                .setDialogCancellable(true)
                .setDialogButtonOptions(dialogButtonOptions.toArray(new DialogHelper.DialogButtonOption[0])));

        if (billAllocationDialog != null) {
            // With four fraction buttons plus clear and cancel there are six entries, so the
            // separators go at indexes 4 and 5, in front of the clear and cancel buttons.
            int buttonsLength = dialogButtonOptions.size();
            DialogHelper.addButtonSeparator(billAllocationDialog, buttonsLength - 2);
            DialogHelper.addButtonSeparator(billAllocationDialog, buttonsLength - 1);
        }
    }

    public void dismissBillAllocationDialog() {
        if (billAllocationDialog != null) {
            billAllocationDialog.dismiss();
        }
    }

    /**
     * Withdraws message 0, closes the option dialog and sends the chosen divisor. A null fraction
     * stops after closing, leaving message 0 withdrawn and not posted again.
     */
    private void allocateBillFraction(SplitBillActivity activity, SplitBillActivity.SplitBillDataHandler handler, Integer billFraction) {
        if (handler != null) {
            handler.removeMessages(0);
        }
        dismissBillAllocationDialog();

        if (billFraction == null) {
            return;
        }

        // Stored in the shared field so the callback's dismiss closes this waiting dialog rather
        // than the option list.
        billAllocationDialog = DialogHelper.showWaitingDialog(activity, R.string.allocating_bill);

        User user = User.getSharedUser();
        RestaurantTableSession session = RestaurantTableSession.getSharedSession();
        ClientTableBillsAPIHelper.allocateFractionToPartialBill(activity, session.getRestaurantId(), session.getTableId(), user.getUserId(), billFraction, errorMessage -> {
            dismissBillAllocationDialog();

            if (errorMessage != null) {
                DebugLog.error(errorMessage);
                activity.toggleContentVisibility(R.string.error_could_not_allocate_products);
                if (handler != null) {
                    // On failure, message 0 is posted after 5000 ms instead of at once.
                    handler.sendEmptyMessageDelayed(0, 5000L);
                }
            } else {
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Follows the same steps as allocateBillFraction, but asks the server to clear this user's
     * partial bill and sends no divisor.
     */
    private void clearUserBill(SplitBillActivity activity, SplitBillActivity.SplitBillDataHandler handler) {
        if (handler != null) {
            handler.removeMessages(0);
        }
        dismissBillAllocationDialog();

        billAllocationDialog = DialogHelper.showWaitingDialog(activity, R.string.clearing_bill);

        User user = User.getSharedUser();
        RestaurantTableSession session = RestaurantTableSession.getSharedSession();
        ClientTableBillsAPIHelper.clearPartialBill(activity, session.getRestaurantId(), session.getTableId(), user.getUserId(), errorMessage -> {
            dismissBillAllocationDialog();

            if (errorMessage != null) {
                DebugLog.error(errorMessage);
                activity.toggleContentVisibility(R.string.error_could_not_clear_bill);
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(0, 5000L);
                }
            } else {
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }
}
