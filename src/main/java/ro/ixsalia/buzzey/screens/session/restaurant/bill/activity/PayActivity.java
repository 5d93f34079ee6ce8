/*
 * Shows a payment screen for either the whole restaurant bill or a selected part of it, over a
 * blurred snapshot of the previous screen, and lets the user pay by card, cash or loyalty points,
 * optionally with a tip. The static show method snapshots a view and starts the activity with the
 * amount and mode as intent extras. onCreate builds the labels and buttons from those extras and
 * the shared restaurant session. On each resume the user's loyalty points are fetched, which fills
 * in the discounted price that the points switch animates to and from. A payment button runs a
 * chain of an optional tip dialog, a segue and an optional location lookup, then initializes
 * PayBillAsyncTask and closes the screen.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.Locale;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.SimpleAnimatorListener;
import ro.ixsalia.buzzey.components.TitleAndDismissButtonBehavior;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.ThreeParametersRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.BitmapHelper;
import ro.ixsalia.buzzey.helpers.BlurBackgroundPersistenceHelper;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.helpers.KeyboardHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.TextHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.location_helper.SessionLocationHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientRestaurantPointsAPIHelper;
import ro.ixsalia.buzzey.model.restaurant_currency.RestaurantCurrency;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.PayBillAsyncTask;
import ro.ixsalia.buzzey.views.CrossedOutTextView;
import ro.ixsalia.buzzey.views.LoyaltyPointsView;
import ro.ixsalia.buzzey.views.view_switcher.TextViewSwitcher;

public class PayActivity extends SessionBaseActivity {

    /**
     * Bundle key for the points switch state; concatenating a Class with a String uses
     * Class.toString, so the key starts with "class " followed by the full class name.
     */
    private static final String USE_LOYALY_POINTS = PayActivity.class + ".USE_LOYALY_POINTS";

    /**
     * Snapshot stored by show before the activity starts; static so the new instance can read it,
     * and only read in configureBackgroundImage when no cached blurred file exists.
     */
    private static Bitmap sRawBitmap;

    /**
     * Amount from EXTRA_AMOUNT_TO_PAY; stays 0 when the intent lacks that extra.
     */
    private double mSumToBePaid;

    private CrossedOutTextView mCrossedOutPriceTextView;
    private TextViewSwitcher mHaveToPaySwitcher;
    private TextView mSpentLoyaltyPointsTextView;
    private LoyaltyPointsView mLoyaltyPointsView;
    private View mUsePointsOnlyView;

    /**
     * Kept so a waiting or tip dialog can be dismissed before another is shown, and again in
     * onPause.
     */
    private AppCompatDialog payActivityDialog;
    /**
     * Kept so onPause can cancel the points fetch; onResume issues a new one.
     */
    private AsyncServerRequest restaurantPointsRequest;

    // Adjusted after the loyalty points retrieval request is made, if user's loyalty points don't allow
    // for a 1liner
    private int mPriceTranslationDp = 28;
    /**
     * Scale the crossed-out price shrinks to while points are on; together with the translation
     * above it becomes 0.6 and 36 dp when the discounted price wraps onto more than one line.
     */
    private float mPriceScaleFactor = 0.7f;
    /**
     * Zero until a points fetch succeeds, so until then the three getters below report the full
     * sum as payable and nothing spent.
     */
    private double mAvailableLoyaltyPoints;
    /**
     * Set when a checked switch was restored; the next successful points fetch replays the click
     * and clears it.
     */
    private boolean restoredUsingLoyaltyPoints = false;

    /**
     * viewToBlur is captured into sRawBitmap before navigating so the new screen can blur it;
     * shouldGoToPreviousScreen is read back in onCreate as the selected-products mode.
     */
    public static void show(FragmentActivity activity,
                            View viewToBlur,
                            boolean shouldGoToPreviousScreen,
                            double amountToBePaid,
                            ActivityResultLauncher activityResultLauncher) {

        sRawBitmap = BitmapHelper.createBitmapFromView(viewToBlur);

        NavigationHelper.navigateToActivity(activity, activityResultLauncher, intent -> {
            intent.putExtra("EXTRA_SHOULD_GO_TO_PREVIOUS_SCREEN", shouldGoToPreviousScreen);
            intent.putExtra("EXTRA_AMOUNT_TO_PAY", amountToBePaid);
        }, PayActivity.class);
    }

    /**
     * Points spent are capped by the bill: with 50 to pay and 30 points this returns 30, with 80
     * points it returns 50.
     */
    private double getSpentLoyaltyPoints() {
        return Math.min(mAvailableLoyaltyPoints, mSumToBePaid);
    }

    /**
     * Points left after covering the bill, never negative: 80 points on a bill of 50 leave 30,
     * while 30 points leave 0.
     */
    private double getRemainingLoyaltyPoints() {
        return Math.max(0, mAvailableLoyaltyPoints - mSumToBePaid);
    }

    /**
     * Amount still owed after points, never negative: 50 minus 30 points gives 20; with 80 points
     * it gives 0, which is the case where toggleLoyaltyPoints shows the points-only button.
     */
    private double getSumAfterLoyaltyPoints() {
        return Math.max(0, mSumToBePaid - mAvailableLoyaltyPoints);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.bill_activity_pay);

        // Defaults to whole-bill mode when there is no intent.
        boolean isForSomeBillProducts = false;

        Intent intent = getIntent();
        if (intent != null) {

            mSumToBePaid = intent.getDoubleExtra("EXTRA_AMOUNT_TO_PAY",
                    0);

            isForSomeBillProducts = intent.getBooleanExtra("EXTRA_SHOULD_GO_TO_PREVIOUS_SCREEN",
                    false);
        }

        mLoyaltyPointsView = findViewById(R.id.loyalty_points);

        TextView titleTextView = findViewById(R.id.title);
        if (isForSomeBillProducts) {
            titleTextView.setText(R.string.pay_selected_products);
        } else {
            titleTextView.setText(R.string.pay_whole_bill);
        }

        // Must run after mLoyaltyPointsView is found, since the background bitmap is also handed
        // to that view.
        configureBackgroundImage(isForSomeBillProducts);

        mCrossedOutPriceTextView = findViewById(R.id.have_to_pay_crossed);
        // Both the crossed-out text and switcher slot 0 start as the full amount; slot 1 is filled
        // in by getLoyaltyPoints once points arrive.
        mCrossedOutPriceTextView.setCrossedOutText(RestaurantTableSession.getSharedSession()
                .getRestaurantCurrency().formattedAmount(
                        this,
                        mSumToBePaid
                ));

        mHaveToPaySwitcher = findViewById(R.id.have_to_pay_switcher);
        mHaveToPaySwitcher.setText(0, RestaurantTableSession.getSharedSession()
                .getRestaurantCurrency().formattedAmount(
                        this,
                        mSumToBePaid
                ));

        mSpentLoyaltyPointsTextView = findViewById(R.id.spent_loyalty_points);

        mLoyaltyPointsView.setOnSwitchListener(this::toggleLoyaltyPoints);

        RestaurantTableSession restaurantTableSession = RestaurantTableSession.getSharedSession();
        int loyaltyPointsPercentage = restaurantTableSession.getRestaurantLoyaltyPointsPercentage();
        // A percentage of zero or less means the restaurant has no loyalty program; kiosk users
        // get no points controls either, but also no "not supported" label.
        boolean supportsLoyaltyPoints = loyaltyPointsPercentage > 0;

        final boolean isKioskUser = User.getSharedUser().isKioskUser();

        // INVISIBLE rather than GONE keeps the points control's space in the layout, unlike the
        // two labels below, which are removed.
        mLoyaltyPointsView.setVisibility(supportsLoyaltyPoints && !isKioskUser ? View.VISIBLE : View.INVISIBLE);

        TextView loyaltyPointsNotSupportedLabelTextView = findViewById(R.id.loyaltyPointsNotSupportedLabel);
        loyaltyPointsNotSupportedLabelTextView.setText(String.format(getString(R.string.loyalty_points_not_supported),
                restaurantTableSession.getRestaurantName()));
        // Shown only when the restaurant has no points program and the user is not a kiosk user,
        // so a kiosk user sees neither label.
        loyaltyPointsNotSupportedLabelTextView.setVisibility(supportsLoyaltyPoints || isKioskUser ? View.GONE : View.VISIBLE);

        TextView loyaltyPointsPercentageLabelTextView = findViewById(R.id.loyaltyPointsPercentageLabel);
        loyaltyPointsPercentageLabelTextView.setText(String.format(getString(R.string.loyalty_points_percentage),
                loyaltyPointsPercentage));
        loyaltyPointsPercentageLabelTextView.setVisibility(supportsLoyaltyPoints && !isKioskUser ? View.VISIBLE : View.GONE);

        // Lambdas need an effectively final copy because isForSomeBillProducts is reassigned
        // above.
        final boolean finalIsForSomeBillProducts = isForSomeBillProducts;

        mUsePointsOnlyView = findViewById(R.id.onlyPointsButton);
        // The points-only and cash buttons both pass true as isCash; only the card button passes
        // false.
        mUsePointsOnlyView.setOnClickListener(view -> sendPaymentRequest(true, finalIsForSomeBillProducts));

        View cardButton = findViewById(R.id.cardButton);

        // Without the card payments feature the card button is removed and never gets a listener.
        if (restaurantTableSession.isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.CARD_PAYMENTS)) {
            cardButton.setOnClickListener(view -> sendPaymentRequest(false, finalIsForSomeBillProducts));
        } else {
            cardButton.setVisibility(View.GONE);
        }

        findViewById(R.id.cashButton).setOnClickListener(view -> sendPaymentRequest(true, finalIsForSomeBillProducts));

        TitleAndDismissButtonBehavior.attachTo(this);

        // sendPaymentRequest removes this callback before triggering back for a whole-bill
        // payment, so it must be registered here first.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the switch state is stored; the points themselves are fetched again on resume.
        outState.putBoolean(USE_LOYALY_POINTS, mLoyaltyPointsView.isChecked());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Android calls this after onCreate and before onResume, so the switch is only reset here
        // and the checked state is applied later by getLoyaltyPoints.
        boolean useLoyaltyPoints = savedInstanceState.getBoolean(USE_LOYALY_POINTS);
        if (useLoyaltyPoints) {
            // We can't click on the switch immediately as not all views were recreated
            // so we need the loyaltyPointsRequest to complete first and then do it there
            mLoyaltyPointsView.resetSwitch();
            restoredUsingLoyaltyPoints = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same condition that shows the points control in onCreate; otherwise nothing is fetched
        // and mAvailableLoyaltyPoints stays 0.
        if (!User.getSharedUser().isKioskUser() && RestaurantTableSession.getSharedSession().getRestaurantLoyaltyPointsPercentage() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            // Posting runs the fetch in a later main-thread message, after onResume has returned,
            // rather than inside it.
            handler.post(this::getLoyaltyPoints);
        }
    }

    @Override
    public void onPause() {

        // isGoingBack is set by a completed payment, which then plays the leave animation.
        if (isGoingBack()) {
            NavigationHelper.animateNavigatingAwayFromActivity(this);
        }

        // Cancelled on every pause; the fetch is issued again on the next resume.
        if (restaurantPointsRequest != null) {
            restaurantPointsRequest.cancel();
        }

        dismissPayActivityDialog();

        super.onPause();
    }

    ////////////////////////////////////////////////////
    ////////////// CONFIGURATION METHODS ///////////////
    ////////////////////////////////////////////////////

    private void configureBackgroundImage(boolean isForSomeBillProducts) {
        // Cache key is 1 for the whole bill and 0 for selected products, so each mode keeps its
        // own blurred file.
        final int key = !isForSomeBillProducts ? 1 : 0;

        boolean supportsLoyaltyPoints = RestaurantTableSession.getSharedSession().getRestaurantLoyaltyPointsPercentage() > 0;

        File blurBackgroundFile = BlurBackgroundPersistenceHelper.getBlurBackgroundFile(this, key);

        // A cached file is decoded and shown directly, without the fade used for a fresh blur and
        // without reading sRawBitmap.
        if (blurBackgroundFile.exists()) {
            DebugLog.print("pay_bill", "File exists, using");

            ImageView blurredBackground = findViewById(R.id.background);

            Bitmap blurredBitmap = BitmapFactory.decodeFile(blurBackgroundFile.getAbsolutePath());

            blurredBackground.setImageBitmap(blurredBitmap);

            if (supportsLoyaltyPoints) {
                mLoyaltyPointsView.setBackgroundBitmap(blurredBitmap);
            }
        } else {
            DebugLog.print("pay_bill", "File doesn't exist, creating");
            // sRawBitmap here must be the snapshot stored by show.
            BitmapHelper.getBlurredBitmap(this, sRawBitmap, blurredBitmap -> {

                ImageView blurredBackground = findViewById(R.id.background);

                blurredBackground.setImageBitmap(blurredBitmap);

                // Fades the fresh blur from transparent to 0.7 over 300 ms, then saves it under
                // the same key so a later opening can take the cached branch.
                blurredBackground.setAlpha(0);
                blurredBackground.animate().alpha(0.7f).setDuration(300).start();

                if (supportsLoyaltyPoints) {
                    mLoyaltyPointsView.setBackgroundBitmap(blurredBitmap);
                }

                DebugLog.print("pay_bill", "File doesn't exist, saving");
                BlurBackgroundPersistenceHelper.saveBlurBackgroundBitmapToFile(this, blurredBitmap, key);
            });
        }
    }

    private void dismissPayActivityDialog() {
        if (payActivityDialog != null && payActivityDialog.isShowing()) {
            payActivityDialog.dismiss();
        }
    }

    private void getLoyaltyPoints() {
        // Any earlier dialog is dismissed first, since the field is about to point at the new
        // waiting dialog.
        dismissPayActivityDialog();
        payActivityDialog = DialogHelper.showWaitingDialog(this, R.string.retrieving_loyalty_points);

        restaurantPointsRequest = ClientRestaurantPointsAPIHelper.getRestaurantPoints(
                this,
                RestaurantTableSession.getSharedSession().getRestaurantId(),
                (loyaltyPoints, errorMessage) -> {

                    dismissPayActivityDialog();

                    // On failure the points view gets -1 and 0, while mAvailableLoyaltyPoints and
                    // switcher slot 1 keep their previous values.
                    if (errorMessage != null) {
                        mLoyaltyPointsView.setPoints(-1, 0);
                    } else {
                        double mUserLoyaltyPoints = loyaltyPoints;

                        mAvailableLoyaltyPoints = mUserLoyaltyPoints;

                        // Example: a bill of 50 with 30 points gives 20 as the discounted price, 0
                        // points remaining and a spent label of "-" followed by the formatted 30.
                        double priceAfterPoints = getSumAfterLoyaltyPoints();
                        mLoyaltyPointsView.setPoints(mAvailableLoyaltyPoints, getRemainingLoyaltyPoints());

                        mHaveToPaySwitcher.setText(1, RestaurantTableSession.getSharedSession()
                                .getRestaurantCurrency().formattedAmount(
                                        this,
                                        priceAfterPoints
                                ));

                        mSpentLoyaltyPointsTextView.setText(TextUtils.concat("-", FormattingHelper
                                .getFormattedString(mSumToBePaid - priceAfterPoints)));

                        // Line count is known only after layout, so this runs on a later pass; if
                        // the discounted price wraps, the crossed-out price sits higher (36 dp
                        // margin) and toggleLoyaltyPoints uses the larger shift and smaller scale.
                        mHaveToPaySwitcher.post(() -> {

                            int linesCount = mHaveToPaySwitcher.getTextView(1).getLineCount();
                            if (linesCount != 1) {
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCrossedOutPriceTextView.getLayoutParams();
                                layoutParams.bottomMargin = DisplayHelper.dpToPx(this, 36);
                                mCrossedOutPriceTextView.setLayoutParams(layoutParams);

                                mPriceTranslationDp = 36;
                                mPriceScaleFactor = 0.6f;
                            }
                        });

                        // Replays the click saved before recreation only now that points and texts
                        // are set, and clears the flag so later fetches do not toggle again.
                        if (restoredUsingLoyaltyPoints) {
                            mLoyaltyPointsView.onClick(null);
                            restoredUsingLoyaltyPoints = false;
                        }
                    }
                }
        );
    }

    /**
     * Called by the points view's switch listener. Each animated view is first snapped to the
     * start pose for the chosen direction and then animated to the other pose, so every toggle
     * begins from a fixed pose instead of wherever the last animation stopped.
     */
    private void toggleLoyaltyPoints(boolean isChecked) {
        double amountToPayAfterLoyaltyPoints = getSumAfterLoyaltyPoints();

        mHaveToPaySwitcher.toggle(350, 250);

        // TEXTVIEW TRANSFORMATIONS
        int translationDp = DisplayHelper.dpToPx(this, mPriceTranslationDp);

        // With defaults and checked: starts 28 dp lower, transparent, at scale 1, and animates to
        // 0 dp, alpha 0.8 and scale 0.7 (0.7 / 1); unchecked it goes from 0, 0.8 and 0.7 back to
        // 28 dp, 0 and 1 (0.7 / 0.7).
        float translationY = isChecked ? translationDp : 0;
        float alpha = isChecked ? 0.0f : 0.8f;
        float scale = isChecked ? 1 : mPriceScaleFactor;

        mCrossedOutPriceTextView.setTranslationY(translationY);
        mCrossedOutPriceTextView.setAlpha(alpha);
        mCrossedOutPriceTextView.setScaleX(scale);
        mCrossedOutPriceTextView.setScaleY(scale);

        mCrossedOutPriceTextView.animate()
                .translationY(translationDp - translationY)
                .alpha(0.8f - alpha)
                .scaleX(mPriceScaleFactor / scale)
                .scaleY(mPriceScaleFactor / scale)
                .setDuration(350)
                .start();

        // TEXTVIEW TRANSFORMATIONS
        int loyaltyPointsTranslationDpX = -DisplayHelper.dpToPx(this, 159);
        int loyaltyPointsTranslationDpY = DisplayHelper.dpToPx(this, 176);

        // Checked, the spent-points label moves in from 159 dp left and 176 dp down to its place
        // while fading in, with linear timing; unchecked it leaves along the same path and fades
        // out, with decelerate timing.
        float translationX = isChecked ? loyaltyPointsTranslationDpX : 0;
        translationY = isChecked ? loyaltyPointsTranslationDpY : 0;
        alpha = isChecked ? 0 : 1;

        BaseInterpolator interpolator = new DecelerateInterpolator();
        if (isChecked) {
            interpolator = new LinearInterpolator();
        }

        mSpentLoyaltyPointsTextView.setTranslationX(translationX);
        mSpentLoyaltyPointsTextView.setTranslationY(translationY);
        mSpentLoyaltyPointsTextView.setAlpha(alpha);

        mSpentLoyaltyPointsTextView.animate()
                .translationX(loyaltyPointsTranslationDpX - translationX)
                .translationY(loyaltyPointsTranslationDpY - translationY)
                .alpha(1.0f - alpha)
                .setDuration(350)
                .setInterpolator(interpolator)
                .start();

        // Only when points cover the whole bill. The button is made visible first so both fades
        // can be seen; checked it fades in and stays VISIBLE, unchecked it fades out and ends
        // INVISIBLE through the listener.
        if (amountToPayAfterLoyaltyPoints == 0) {
            alpha = isChecked ? 0 : 1;
            final int finalVisibility = isChecked ? View.VISIBLE : View.INVISIBLE;

            mUsePointsOnlyView.setVisibility(View.VISIBLE);
            mUsePointsOnlyView.setAlpha(alpha);
            mUsePointsOnlyView.animate()
                    .alpha(1.0f - alpha)
                    .setDuration(300)
                    .setListener(new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationStop(Animator animator) {
                            mUsePointsOnlyView.setVisibility(finalVisibility);
                        }
                    })
                    .start();
        }
    }

    private void sendPaymentRequest(boolean isCash,
                                    boolean isForSomeBillProducts) {
        // Last step of the chain: receives the activity, tip and location as untyped values and
        // casts them, so callers must pass a PayActivity, a Double and a Location or null. It
        // works on the activity it is given, not the enclosing instance.
        ThreeParametersRunnable sendPaymentRequestRunnable = (appCompatActivity, tipValue, location) -> {
            PayActivity payActivity = (PayActivity) appCompatActivity;

            double tip = (Double) tipValue;
            Location givenLocation = (Location) location;

            // First argument is true for the whole bill; points are sent only while the switch is
            // checked, capped at the bill by getSpentLoyaltyPoints.
            PayBillAsyncTask.initialize(!isForSomeBillProducts,
                    isCash,
                    payActivity.mLoyaltyPointsView.isChecked() ? payActivity.getSpentLoyaltyPoints() : 0,
                    tip,
                    givenLocation);

            payActivity.setIsGoingBack(true);

            // Selected-products mode reports RESULT_OK to the launcher and finishes; whole-bill
            // mode removes the back callback first so the dispatched back press is not handled by
            // it.
            if (isForSomeBillProducts) {
                payActivity.setResult(RESULT_OK, new Intent());
                payActivity.finish();
            } else {
                payActivity.onBackPressedCallback.remove();
                payActivity.getOnBackPressedDispatcher().onBackPressed();
            }
        };

        // Middle step: runs through the shared Segue, then, when location confirmations are
        // active, waits for a location before the last step; otherwise runs it at once with this
        // and no location.
        OneParameterRunnable runRunnable = tipValue -> {
            double tip = (Double) tipValue;

            Segue.getSharedSegue().performSegue(() -> {

                if (RestaurantTableSession.getSharedSession().isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.USER_LOCATION_CONFIRMATIONS)) {
                    SessionLocationHelper.obtainCurrentLocation((appCompatActivity, location) -> {
                        Location givenLocation = (Location) location;

                        sendPaymentRequestRunnable.run(appCompatActivity, tip, givenLocation);
                    });
                } else {
                    sendPaymentRequestRunnable.run(this, tip, null);
                }

            });
        };

        // Without the tips feature the tip is 0.0 and no dialog is shown.
        if (RestaurantTableSession.getSharedSession().isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.LEAVE_TIPS_ON_PAY_BILL_REQUESTS)) {
            sendPaymentRequestAfterAskingForTip(runRunnable);
        } else {
            runRunnable.run(0.0);
        }
    }

    ////////////////////////////////////////////////////
    /////// SENDING PAYMENT REQUEST HELPER METHODS /////
    ////////////////////////////////////////////////////

    private void sendPaymentRequestAfterAskingForTip(
            OneParameterRunnable runSendPaymentRequestRunnable
    ) {
        // Second preset is 15% for bills up to 10 and 20% above: a bill of 8 offers 0.80 and 1.20,
        // a bill of 50 offers 5 and 10, before currency formatting.
        int percentageToAdd = mSumToBePaid <= 10 ? 15 : 20;

        double tip1 = 10 * mSumToBePaid / 100;
        double tip2 = percentageToAdd * mSumToBePaid / 100;

        RestaurantCurrency restaurantCurrency = RestaurantTableSession.getSharedSession().getRestaurantCurrency();

        String tip1String = restaurantCurrency.formattedAmount(this, tip1);
        String tip2String = restaurantCurrency.formattedAmount(this, tip2);

        // Locale.US keeps the percent digits fixed, giving titles like "20% (" plus the formatted
        // tip plus ")". Each preset passes its tip on, "another value" opens the custom dialog,
        // and "no" passes 0.0.
        payActivityDialog = DialogHelper.showMessageDialog(this, dialogBuilder -> dialogBuilder.setTitle(R.string.ask_for_tip_title)
                .setMessage(R.string.ask_for_tip_message)
                .setDialogType(DialogHelper.DialogType.INFO)
                .setDialogButtonOptions(new DialogHelper.DialogButtonOption[]{
                        new DialogHelper.DialogButtonOptionBuilder()
                                .setTitle(String.format(Locale.US, "%1$d%% (%2$s)", 10, tip1String))
                                .setButtonAction(() -> runSendPaymentRequestRunnable.run(tip1))
                                .build(),
                        new DialogHelper.DialogButtonOptionBuilder()
                                .setTitle(String.format(Locale.US, "%1$d%% (%2$s)", percentageToAdd, tip2String))
                                .setButtonAction(() -> runSendPaymentRequestRunnable.run(tip2))
                                .build(),
                        new DialogHelper.DialogButtonOptionBuilder()
                                .setTitle(R.string.ask_for_tip_another_value_title)
                                .setButtonAction(() -> sendPaymentRequestAfterAskingForCustomTip(runSendPaymentRequestRunnable))
                                .build(),
                        new DialogHelper.DialogButtonOptionBuilder()
                                .setTitle(R.string.no)
                                .setButtonAction(() -> runSendPaymentRequestRunnable.run(0.0))
                                .build()
                })
        );
    }

    @SuppressLint("InflateParams")
    private void sendPaymentRequestAfterAskingForCustomTip(OneParameterRunnable runSendPaymentRequestRunnable) {
        // The input field is built in code and passed to the dialog as its custom subview.
        EditText tipValueEditText = new EditText(this);
        configureTipValueEditTextLayout(tipValueEditText);
        configureTipValueEditTextInput(tipValueEditText);

        payActivityDialog = DialogHelper.showDialog(this, dialogBuilder -> dialogBuilder.setTitle(R.string.ask_for_tip_another_value_message)
                .setMessage(null)
                .setDialogCustomSubview(tipValueEditText)
                .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.ok)
                        .setButtonAction(() -> {

                            KeyboardHelper.hideKeyboard(tipValueEditText);

                            // Empty or non-numeric text leaves the tip at 0 instead of throwing.
                            double tip = 0;

                            try {
                                tip = Double.parseDouble(tipValueEditText.getText().toString());
                            } catch (NumberFormatException ignored) {}

                            runSendPaymentRequestRunnable.run(tip);
                        })
                        .build()
                )
                .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.cancel)
                        .setButtonAction(() -> {
                            KeyboardHelper.hideKeyboard(tipValueEditText);
                            // Cancel reopens the preset tip dialog with the same continuation, so
                            // no payment is sent.
                            sendPaymentRequestAfterAskingForTip(runSendPaymentRequestRunnable);
                        })
                        .build()
                )
        );

        // The keyboard is requested 250 ms later, after the dialog above has been created, instead
        // of immediately.
        tipValueEditText.postDelayed(() -> KeyboardHelper.showKeyboard(tipValueEditText), 250);
    }

    private void configureTipValueEditTextLayout(EditText tipValueEditText) {
        // Full width, height fitted to content, with the typed value centered.
        FrameLayout.LayoutParams tipValueEditTextLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        tipValueEditText.setLayoutParams(tipValueEditTextLayoutParams);
        tipValueEditText.setGravity(Gravity.CENTER);
    }

    private void configureTipValueEditTextInput(EditText tipValueEditText) {
        // The number class with the decimal flag allows digits and a decimal point; the signed
        // flag is not set.
        tipValueEditText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);

        tipValueEditText.setTypeface(ResourcesCompat.getFont(
                this,
                R.font.lato_regular
        ));

        TextHelper.setTextSize(tipValueEditText, R.dimen.text_regular);
    }
}
