/*
 * Shows the progress of sending and paying for the shared table order, and redraws the status
 * message, icon, short code and one dismiss/cancel/edit button from the state held by
 * RestaurantTableOrder. On each resume it works out from didStartPayment whether an upload is
 * still needed, then hands control to the state management delegate. The delegate uploads, polls
 * or cancels, and calls back into showTableOrderState, the dialog helpers and dismissScreen. The
 * three should* flags are shared with the delegate through package-private accessors and decide
 * its next action. The dismiss button and the back press both go through tapDismissScreen.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.AnimationHelper;
import ro.ixsalia.buzzey.helpers.BitmapHelper;
import ro.ixsalia.buzzey.helpers.DrawableHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.RestaurantTableOrderHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrder;

public class TableOrderPaymentActivity extends SessionBaseActivity {

    private TextView dismissScreenButtonView;
    private TextView stateTextView;
    private ImageView stateImageView;
    private TextView shortCodeTextView;
    private AppCompatDialog tableOrderPaymentDialog;
    /**
     * Starts true but is recomputed in every onResume. The delegate sets it false after a
     * successful upload, or after an upload error whose detail mentions "placed".
     */
    private boolean shouldUploadOrder = true;
    /**
     * Set only when the user confirms cancellation. The delegate then sends the cancel request on
     * its next pass through EMPTY/NOT_PLACED or kiosk PLACED. It closes the screen once the state
     * reaches CANCELLED.
     */
    private boolean shouldCancelOrderAndDismissScreen = false;
    /**
     * Set by tapping the button in ERROR. The delegate's next pass resets the order to NOT_PLACED
     * and closes the screen.
     */
    private boolean shouldResetOrderAndDismissScreen = false;
    /**
     * Each activity instance has its own delegate, so the delegate's polling handler belongs to
     * this screen.
     */
    private final TableOrderPaymentActivity_TableOrderStateManagementDelegate tableOrderStateManagementDelegate = new TableOrderPaymentActivity_TableOrderStateManagementDelegate();

    public static void show(FragmentActivity sourceActivity) {
        NavigationHelper.navigateToActivity(sourceActivity, TableOrderPaymentActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.menu_activity_order_payment);
        stateImageView = findViewById(R.id.stateImage);
        stateTextView = findViewById(R.id.stateTextView);
        shortCodeTextView = findViewById(R.id.shortCodeTextView);
        dismissScreenButtonView = findViewById(R.id.dismissScreenButton);
        dismissScreenButtonView.setOnClickListener(view -> tapDismissScreen());
        // The back press is captured so it takes the same path as the dismiss button instead of
        // finishing the activity directly.
        getOnBackPressedDispatcher().addCallback(this, localOnBackPressedCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A payment that was already started means the order was uploaded on an earlier visit.
        // Returning to the screen then skips the upload and only resumes polling or cancellation.
        shouldUploadOrder = !RestaurantTableOrder.getSharedRestaurantTableOrder().didStartPayment();
        performActionsForTableOrderState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // isGoingBack is set only by dismissScreen, so the exit animation runs only when the
        // screen closes itself.
        if (isGoingBack()) NavigationHelper.animateNavigatingAwayFromActivity(this);
        // The open dialog is closed and its reference cleared so it does not stay tied to a paused
        // window.
        dismissTableOrderPaymentDialog();
        AnimationHelper.clearViewAnimation(stateImageView);
    }

    /**
     * Maps the order state and the table type to a message, an icon, an animation and the button's
     * text and background. For example, a REGULAR table in NOT_PLACED after upload shows "waiting"
     * with a red cancel button. A KIOSK table in the same state shows a QR code of the order id
     * instead.
     */
    public void showTableOrderState() {
        var restaurantTableOrder = RestaurantTableOrder.getSharedRestaurantTableOrder();
        var tableOrderState = restaurantTableOrder.getState();
        var isOrderingOnKiosk = RestaurantTableSession.getSharedSession().getTableType() == RestaurantTableSession.TableType.KIOSK;
        var dismissScreenButtonTextResourceId = 0;
        var dismissScreenButtonBackgroundResourceId = 0;
        FiniteState.FiniteStatePayload finiteStatePayload = null;

        switch(tableOrderState) {
            case EMPTY:
            case NOT_PLACED: {
                // While an upload is still pending, the button offers editing rather than
                // cancelling.
                if (shouldUploadOrder) {
                    finiteStatePayload = new FiniteState.FiniteStatePayload(R.string.table_order_payment_uploading, R.drawable.symbol_icon_ellipsis, FiniteState.FiniteStateAnimation.NONE);
                    dismissScreenButtonBackgroundResourceId = R.drawable.selector_background_button_yellow;
                    dismissScreenButtonTextResourceId = R.string.table_order_payment_edit;
                } else if (isOrderingOnKiosk) {
                    // The starburst drawable in this payload marks the kiosk scan case, and the
                    // check below replaces it with a QR code.
                    finiteStatePayload = new FiniteState.FiniteStatePayload(R.string.table_order_payment_scan, R.drawable.symbol_icon_starburst, FiniteState.FiniteStateAnimation.NONE);
                    dismissScreenButtonBackgroundResourceId = R.drawable.selector_background_button_yellow;
                    dismissScreenButtonTextResourceId = R.string.table_order_payment_edit;
                } else {
                    finiteStatePayload = new FiniteState.FiniteStatePayload(R.string.table_order_payment_waiting, R.drawable.symbol_status_sent, FiniteState.FiniteStateAnimation.NONE);
                    dismissScreenButtonBackgroundResourceId = R.drawable.selector_background_button_red;
                    dismissScreenButtonTextResourceId = R.string.table_order_payment_cancel;
                }
                break;
            }
            case PLACED: {
                // These defaults apply on kiosk tables, where a placed order can still be
                // cancelled. Regular tables override them with a green close button.
                dismissScreenButtonBackgroundResourceId = R.drawable.selector_background_button_red;
                dismissScreenButtonTextResourceId = R.string.table_order_payment_cancel;
                if (isOrderingOnKiosk) {
                    finiteStatePayload = new FiniteState.FiniteStatePayload(R.string.table_order_payment_placed_kiosk, R.drawable.symbol_status_sent, FiniteState.FiniteStateAnimation.WAIT_FADE);
                } else {
                    finiteStatePayload = new FiniteState.FiniteStatePayload(R.string.table_order_payment_placed, R.drawable.symbol_status_elapsed, FiniteState.FiniteStateAnimation.SUCCESS_FLIP);
                    dismissScreenButtonBackgroundResourceId = R.drawable.selector_background_button_green;
                    dismissScreenButtonTextResourceId = R.string.close;
                }
                break;
            }
            case CANCELLED: {
                finiteStatePayload = new FiniteState.FiniteStatePayload(R.string.table_order_payment_cancelled, R.drawable.symbol_status_cancelled, FiniteState.FiniteStateAnimation.PROBLEM_OSCILLATE);
                dismissScreenButtonBackgroundResourceId = R.drawable.selector_background_button_green;
                dismissScreenButtonTextResourceId = R.string.close;
                break;
            }
            case PAID: {
                finiteStatePayload = new FiniteState.FiniteStatePayload(R.string.table_order_payment_paid, R.drawable.symbol_status_elapsed, FiniteState.FiniteStateAnimation.SUCCESS_FLIP);
                dismissScreenButtonBackgroundResourceId = R.drawable.selector_background_button_green;
                dismissScreenButtonTextResourceId = R.string.close;
                break;
            }
            case ERROR: {
                // ERROR shows the detail text carried by the state instead of a string resource.
                finiteStatePayload = new FiniteState.FiniteStatePayload(tableOrderState.getDetails(), R.drawable.symbol_status_error, FiniteState.FiniteStateAnimation.ATTENTION_BOUNCE);
                dismissScreenButtonBackgroundResourceId = R.drawable.selector_background_button_yellow;
                dismissScreenButtonTextResourceId = R.string.table_order_payment_edit;
                break;
            }
            case PREPARED: {
                finiteStatePayload = new FiniteState.FiniteStatePayload(R.string.last_order_prepared, R.drawable.symbol_status_prepared, FiniteState.FiniteStateAnimation.SUCCESS_FLIP);
                dismissScreenButtonBackgroundResourceId = R.drawable.selector_background_button_green;
                dismissScreenButtonTextResourceId = R.string.close;
                break;
            }
            default: {
                dismissScreenButtonBackgroundResourceId = R.drawable.selector_background_button_yellow;
                dismissScreenButtonTextResourceId = R.string.table_order_payment_edit;
                break;
            }
        }

        // Only the kiosk scan case uses the starburst id. It gets the QR code and plain text and
        // skips showOnStatusTextView and its animation.
        if (finiteStatePayload.getDrawableId() == R.drawable.symbol_icon_starburst) {
            // Posting waits until the image view has been laid out, so getWidth returns the real
            // size used for the QR bitmap.
            stateImageView.post(() -> stateImageView.setImageDrawable(createOrderIdBorderedQRCodeDrawable(restaurantTableOrder.getOrderId())));
            stateTextView.setText(finiteStatePayload.getMessageId());
        } else {
            finiteStatePayload.showOnStatusTextView(stateTextView, stateImageView);
        }

        var shortCode = restaurantTableOrder.getShortCode();
        // Zero means the order has no short code. The text is filled in only for positive values.
        shortCodeTextView.setVisibility(shortCode == 0 ? View.GONE : View.VISIBLE);
        if (shortCode > 0) shortCodeTextView.setText(String.format(getString(R.string.table_order_short_code), shortCode));
        dismissScreenButtonView.setText(dismissScreenButtonTextResourceId);
        dismissScreenButtonView.setBackgroundResource(dismissScreenButtonBackgroundResourceId);
    }

    /**
     * Encodes the order id wrapped in orderId tags, for example "<orderId>42</orderId>", into a
     * square black-on-white QR code as wide as the image view. The code is then wrapped in a
     * bordered drawable using backgroundPurple. Returns null when the bitmap can't be created,
     * which leaves the image view empty.
     */
    private Drawable createOrderIdBorderedQRCodeDrawable(long orderId) {
        var qrCodeImageDimensions = stateImageView.getWidth();
        var orderIdQRCodeBitmap = BitmapHelper.createColorQRCodeBitmapFromText(this, "<orderId>" + orderId + "</orderId>", qrCodeImageDimensions, qrCodeImageDimensions, ContextCompat.getColor(this, android.R.color.black), ContextCompat.getColor(this, android.R.color.white));
        return orderIdQRCodeBitmap != null ? DrawableHelper.createBorderedBitmapDrawable(this, orderIdQRCodeBitmap, 4, 8, R.color.backgroundPurple, false) : null;
    }

    void dismissScreen() {
        // Resetting the payment flag means the next visit to this screen uploads again.
        RestaurantTableOrder.getSharedRestaurantTableOrder().toggleDidStartPayment(false);
        var tableOrderState = RestaurantTableOrder.getSharedRestaurantTableOrder().getState();

        // The local order is cleared only for finished states: CANCELLED, PAID, PREPARED, or
        // PLACED on a regular table. A placed kiosk order or an ERROR order is kept.
        if (tableOrderState == RestaurantTableOrder.State.CANCELLED || tableOrderState == RestaurantTableOrder.State.PAID || tableOrderState == RestaurantTableOrder.State.PREPARED || (tableOrderState == RestaurantTableOrder.State.PLACED && RestaurantTableSession.getSharedSession().getTableType() == RestaurantTableSession.TableType.REGULAR)) {
            RestaurantTableOrderHelper.clearOrder(this, false);
            RestaurantTableOrder.getSharedRestaurantTableOrder().toggleDidStartPayment(false);
        }

        // isGoingBack triggers the exit animation in onPause. Removing the back callback keeps it
        // from re-entering tapDismissScreen while the activity finishes.
        setIsGoingBack(true);
        localOnBackPressedCallback.remove();
        finish();
    }

    void showTableOrderPaymentWaitingDialog(int stringResourceId) {
        // The field keeps only the most recent dialog, and that is the one
        // dismissTableOrderPaymentDialog closes.
        tableOrderPaymentDialog = DialogHelper.showWaitingDialog(this, stringResourceId);
    }

    void showTableOrderPaymentErrorDialog(String message, DialogHelper.DialogButtonOption... dialogButtonOptions) {
        tableOrderPaymentDialog = DialogHelper.showMessageDialog(this, dialogBuilder -> dialogBuilder.setTitle(R.string.error).setMessage(message).setDialogType(DialogHelper.DialogType.ERROR).setDialogButtonOptions(dialogButtonOptions));
    }

    void dismissTableOrderPaymentDialog() {
        // Works when no dialog is open; the field is cleared either way.
        if (tableOrderPaymentDialog != null && tableOrderPaymentDialog.isShowing()) tableOrderPaymentDialog.dismiss();
        tableOrderPaymentDialog = null;
    }

    private void tapDismissScreen() {
        var currentTableType = RestaurantTableSession.getSharedSession().getTableType();
        var tableOrderState = RestaurantTableOrder.getSharedRestaurantTableOrder().getState();

        // kiosk orders can be cancelled once placed, regular orders while not yet placed
        if ((currentTableType == RestaurantTableSession.TableType.KIOSK && tableOrderState == RestaurantTableOrder.State.PLACED) || (currentTableType == RestaurantTableSession.TableType.REGULAR && tableOrderState == RestaurantTableOrder.State.NOT_PLACED)) {
            promptCancellingOrder();
        } else if (tableOrderState == RestaurantTableOrder.State.ERROR) {
            // With the flag set, the delegate's ERROR branch resets the order and calls
            // dismissScreen.
            shouldResetOrderAndDismissScreen = true;
            performActionsForTableOrderState();
        } else {
            dismissScreen();
        }
    }

    private void promptCancellingOrder() {
        // Ignored while a confirmed cancellation is still pending.
        if (shouldCancelOrderAndDismissScreen) return;
        tableOrderPaymentDialog = DialogHelper.showTwoOptionsDialog(this, twoOptionsDialogBuilder ->
                twoOptionsDialogBuilder
                        .setTitle(R.string.table_order_payment_cancel)
                        .setMessage(R.string.table_order_payment_cancel_message)
                        .setDialogType(DialogHelper.DialogType.WARNING)
                        .setFirstOption(new DialogHelper.DialogButtonOptionBuilder().setTitle(R.string.table_order_payment_cancel).setButtonAction(() -> {
                            // Confirming only shows the waiting dialog and sets the flag. The
                            // delegate sends the cancel request on its next state pass, for
                            // example the next poll tick. The second option has no action
                            // attached.
                            tableOrderPaymentDialog = DialogHelper.showWaitingDialog(this, R.string.table_order_payment_cancelling);
                            shouldCancelOrderAndDismissScreen = true;
                        }).build())
                        .setSecondOption(new DialogHelper.DialogButtonOptionBuilder().setTitle(R.string.no).build()));
    }

    public void uploadTableOrder() {
        // Also used as the retry that SessionLocationHelper runs after a coordinates error.
        tableOrderStateManagementDelegate.uploadTableOrder(this);
    }

    public void performActionsForTableOrderState() {
        // Always redraws the UI before the delegate acts, unlike poll results that leave the state
        // unchanged.
        tableOrderStateManagementDelegate.performActionsForTableOrderState(this, true);
    }

    // package visibility accessors, used by TableOrderPaymentActivity_TableOrderStateManagementDelegate
    void setShouldUploadOrder(boolean shouldUploadOrder) {
        this.shouldUploadOrder = shouldUploadOrder;
    }

    boolean shouldCancelOrderAndDismissScreen() {
        return shouldCancelOrderAndDismissScreen;
    }

    boolean shouldResetOrderAndDismissScreen() {
        return shouldResetOrderAndDismissScreen;
    }

    boolean shouldUploadOrder() {
        return shouldUploadOrder;
    }

    /**
     * Enabled from the moment it is created. The back press is passed to the shared Segue with
     * tapDismissScreen as its action.
     */
    private final OnBackPressedCallback localOnBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Segue.getSharedSegue().performSegue(TableOrderPaymentActivity.this::tapDismissScreen);
        }
    };
}
