/*
 * Collects a food rating, a service rating and optional text for the current restaurant table
 * session, sends them to the server, and keeps the shared feedback process state in step. The send
 * button runs submitRating through the shared Segue. It checks both ratings, optionally gets the
 * device location, and passes everything to the API helper. That helper's callback either reports
 * an error or marks the feedback sent and closes the screen. Leaving by back navigation marks the
 * process cancelled in onPause, and focus changes on the text field resize it and scroll the page.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.activity;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDialog;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.TitleAndDismissButtonBehavior;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.KeyboardHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.RequestUpdatesVibrationHelper;
import ro.ixsalia.buzzey.helpers.SwipeHelper;
import ro.ixsalia.buzzey.helpers.WindowHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.location_helper.SessionLocationHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientRestaurantFeedbackAPIHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.RestaurantFeedbackProcess;

public class RestaurantFeedbackRatingActivity extends SessionBaseActivity {

    private SimpleRatingBar foodRatingBar;
    private SimpleRatingBar serviceRatingBar;
    private EditText feedbackEditText;
    private View paddingView;

    /**
     * Height of the feedback field measured after the first layout, restored whenever the field
     * loses focus.
     */
    private int originalFeedbackEditTextHeight;

    /**
     * Waiting dialog shown while the request is in flight; dismissed by the response callback and
     * on every pause.
     */
    private AppCompatDialog restaurantFeedbackRatingDialog;

    private final OnBackPressedCallback localOnBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // While the field is focused, a back press only hides the keyboard and drops focus, so
            // it takes a second press to leave.
            if (feedbackEditText.isFocused()) {
                KeyboardHelper.hideKeyboard(feedbackEditText);
                feedbackEditText.clearFocus();
                return;
            }
            // Disabling the callback first keeps the dispatcher from routing the back navigation
            // to this handler again.
            remove();
            RestaurantFeedbackRatingActivity.this.navigateBack();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.bill_activity_restaurant_feedback_rating);

        final View sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(clickedView -> Segue.getSharedSegue().performSegue(this::submitRating));

        foodRatingBar = findViewById(R.id.foodRatingBar);
        serviceRatingBar = findViewById(R.id.serviceRatingBar);
        feedbackEditText = findViewById(R.id.feedbackEditText);
        paddingView = findViewById(R.id.paddingView);

        final ScrollView rootScrollView = findViewById(R.id.root);
        final View feedbackLabelView = findViewById(R.id.feedbackLabelView);

        // A vertical swipe also drops focus, which fires the focus listener below and shrinks the
        // field back.
        SwipeHelper.performOnVerticalSwipe(this, rootScrollView, 0, swipeValue -> {
            KeyboardHelper.hideKeyboard(feedbackEditText);
            feedbackEditText.clearFocus();
        });

        // Posting defers the measurements until after layout, when getHeight and getTop return
        // real sizes rather than zero.
        rootScrollView.post(() -> {
            originalFeedbackEditTextHeight = feedbackEditText.getHeight();
            final LinearLayout.LayoutParams sendButtonLayoutParams = (LinearLayout.LayoutParams) sendButton.getLayoutParams();
            final int sendButtonSpace = sendButton.getHeight() + sendButtonLayoutParams.bottomMargin;
            final int labelTop = feedbackLabelView.getTop();

            setFeedbackEditTextHeight(originalFeedbackEditTextHeight);
            // While editing, enlarge the feedback field and scroll it into view above the keyboard
            feedbackEditText.setOnFocusChangeListener((focusView, hasFocus) -> {
                if (hasFocus) {
                    // Field takes half the screen minus the label and the button space, e.g. 2000
                    // / 2 - 60 - 150 = 790 px.
                    setFeedbackEditTextHeight(DisplayHelper.getScreenHeight() / 2 - feedbackLabelView.getHeight() - sendButtonSpace);
                    // Extra height below gives the scroll view enough content to scroll the label
                    // up to labelTop.
                    setPaddingViewHeight(sendButtonSpace + labelTop);
                    // Scrolling is posted so it runs after the new layout params have taken
                    // effect.
                    rootScrollView.post(() -> rootScrollView.smoothScrollTo(0, labelTop));
                } else {
                    setFeedbackEditTextHeight(originalFeedbackEditTextHeight);
                    setPaddingViewHeight(0);
                    rootScrollView.smoothScrollTo(0, 0);
                }
            });
        });

        TitleAndDismissButtonBehavior.attachTo(this);

        getOnBackPressedDispatcher().addCallback(this, localOnBackPressedCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        WindowHelper.setStatusBarColor(getWindow(), Color.WHITE, false);
    }

    @Override
    public void onPause() {
        // Only back navigation cancels the process; other pauses keep its state, but the waiting
        // dialog is dismissed either way.
        if (isGoingBack()) {
            cancelFeedback();
            NavigationHelper.animateNavigatingAwayFromActivity(this);
        }
        dismissRestaurantFeedbackRatingDialog();
        super.onPause();
    }

    private void setFeedbackEditTextHeight(final int height) {
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) feedbackEditText.getLayoutParams();
        layoutParams.height = height;
        // A zero weight makes the LinearLayout honour the fixed pixel height instead of sharing
        // out leftover space.
        layoutParams.weight = 0;
        feedbackEditText.setLayoutParams(layoutParams);
    }

    private void setPaddingViewHeight(final int height) {
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) paddingView.getLayoutParams();
        layoutParams.height = height;
        paddingView.setLayoutParams(layoutParams);
    }

    private void submitRating() {
        KeyboardHelper.hideKeyboard(feedbackEditText);
        feedbackEditText.clearFocus();
        final float foodRating = foodRatingBar.getRating();
        // A rating of zero or less shows an error dialog and returns before any state change or
        // request; service is checked only after food passes.
        if (foodRating <= 0) {
            DialogHelper.showErrorMessageDialog(this, builder -> builder.setTitle(R.string.restaurant_rating_title).setMessage(R.string.restaurant_rating_error_food_rating));
            return;
        }
        final float serviceRating = serviceRatingBar.getRating();
        if (serviceRating <= 0) {
            DialogHelper.showErrorMessageDialog(this, builder -> builder.setTitle(R.string.restaurant_rating_title).setMessage(R.string.restaurant_rating_error_service_rating));
            return;
        }

        final RestaurantTableSession sharedSession = RestaurantTableSession.getSharedSession();
        // Receives the activity and a location, which is null when location confirmations are off,
        // and casts the activity back to this type.
        TwoParametersRunnable runnable = (activity, location) -> {
            final RestaurantFeedbackRatingActivity safeActivity = (RestaurantFeedbackRatingActivity) activity;

            // The process moves to sending before the waiting dialog appears and the request
            // starts.
            safeActivity.sendFeedback();
            restaurantFeedbackRatingDialog = DialogHelper.showWaitingDialog(safeActivity, R.string.restaurant_rating_sending);

            // Ratings are truncated to int (3.5 becomes 3), and a null text is sent as an empty
            // string.
            ClientRestaurantFeedbackAPIHelper.sendRestaurantFeedback(
                    (AppCompatActivity) activity,
                    sharedSession.getRestaurantId(),
                    sharedSession.getTableId(),
                    (int) foodRating,
                    (int) serviceRating,
                    feedbackEditText.getText() != null ? feedbackEditText.getText().toString() : "",
                    (Location) location,
                    (code, pair) -> {
                        dismissRestaurantFeedbackRatingDialog();
                        // A non-null pair means failure: its first value is the message. The
                        // process is marked as an error first; the location helper may handle
                        // coordinate errors with a retry of submitRating, otherwise a generic
                        // error dialog shows the message.
                        if (pair != null) {
                            safeActivity.reportFeedbackProcessErrorSending(pair.first);
                            if (!SessionLocationHelper.handleCoordinatesError(pair.first, pair.second, retryActivity -> ((RestaurantFeedbackRatingActivity) retryActivity).submitRating())) {
                                DialogHelper.showErrorMessageDialog(this, builder -> builder.setTitle(R.string.restaurant_rating_error_sending).setMessage(pair.first));
                            }
                            return;
                        }
                        // On success the process moves to sent before the activity finishes.
                        safeActivity.sentFeedback();
                        safeActivity.finish();
                    }
            );
        };
        // The location is only requested when the session has location confirmations enabled;
        // otherwise the runnable runs at once with this activity and no location.
        if (sharedSession.isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.USER_LOCATION_CONFIRMATIONS)) {
            SessionLocationHelper.obtainCurrentLocation(runnable);
        } else {
            runnable.run(this, null);
        }
    }

    private void dismissRestaurantFeedbackRatingDialog() {
        if (restaurantFeedbackRatingDialog != null) {
            restaurantFeedbackRatingDialog.dismiss();
        }
    }

    /**
     * Each of these four methods moves the shared feedback process to one state and vibrates if
     * permitted; an invalid transition is only logged, and the vibration is then skipped.
     */
    private void sendFeedback() {
        try {
            RestaurantFeedbackProcess.getSharedProcess().processSending();
            RequestUpdatesVibrationHelper.vibrateIfPermitted();
        } catch (FiniteState.InvalidStateTransitionException e) {
            DebugLog.error("INVALID TRANSITION " + e);
        }
    }

    /**
     * Called from the failure branch of the send callback, before any retry or error dialog.
     */
    private void reportFeedbackProcessErrorSending(final String errorMessage) {
        try {
            DebugLog.error("Sending Feedback Error " + errorMessage);
            RestaurantFeedbackProcess.getSharedProcess().processErrorSending();
            RequestUpdatesVibrationHelper.vibrateIfPermitted();
        } catch (FiniteState.InvalidStateTransitionException e) {
            DebugLog.error("INVALID TRANSITION " + e);
        }
    }

    /**
     * Called only after a response with no error pair.
     */
    private void sentFeedback() {
        try {
            RestaurantFeedbackProcess.getSharedProcess().processSent();
            RequestUpdatesVibrationHelper.vibrateIfPermitted();
        } catch (FiniteState.InvalidStateTransitionException e) {
            DebugLog.error("INVALID TRANSITION " + e);
        }
    }

    /**
     * Called from onPause when the screen is left by going back, whatever stage the feedback
     * reached.
     */
    private void cancelFeedback() {
        try {
            RestaurantFeedbackProcess.getSharedProcess().processCancelled();
            RequestUpdatesVibrationHelper.vibrateIfPermitted();
        } catch (FiniteState.InvalidStateTransitionException e) {
            DebugLog.error("INVALID TRANSITION " + e);
        }
    }
}
