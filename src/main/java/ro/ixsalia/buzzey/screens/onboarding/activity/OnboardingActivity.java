/*
 * Runs the onboarding screen once the splash animation ends. The splash completion sets the
 * layout, builds the paged intro and wires both buttons. It then sends a signed-in user to the
 * table marker scanner and a user with a pending phone verification to authentication. "Get
 * started" offers phone sign-in or anonymous sign-in. The anonymous path signs in with Firebase,
 * authenticates the user's UUID with the client profile API, checks pending email and phone
 * changes, and only then marks the user signed in. Every navigation goes through the shared Segue,
 * and signInDialog tracks the latest dialog so that pause and the callbacks can close it.
 */
package ro.ixsalia.buzzey.screens.onboarding.activity;

import static ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper.showErrorMessageDialog;
import static ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper.showMessageDialog;
import static ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper.showWaitingDialog;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.FirebaseHelper;
import ro.ixsalia.buzzey.helpers.LanguageHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.WindowHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper.DialogButtonOptionBuilder;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper.DialogType;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientProfileAPIHelper;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.authentication.activity.AuthenticationActivity;
import ro.ixsalia.buzzey.screens.onboarding.component.OnboardingEngine;
import ro.ixsalia.buzzey.screens.onboarding.component.OnboardingPage;
import ro.ixsalia.buzzey.screens.onboarding.component.SplashScreen;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.Setting;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;

/**
 * Represents the activity displaying the onboarding process
 */
public class OnboardingActivity extends AppCompatActivity {

    /**
     * Holds the dialog shown most recently and is overwritten by each new one. It stays null until
     * the first dialog, a case that dismissSignInDialog allows for.
     */
    private AppCompatDialog signInDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WindowHelper.setStatusBarColor(this.getWindow(), ContextCompat.getColor(this, R.color.backgroundPurple), true);
        // The layout is not set here. SplashScreen.show calls initialize as its completion, 500 ms
        // after the 1000 ms icon slide-up ends and the splash view is removed, so about 1.5 s
        // after layout.
        SplashScreen.show(this, this::initialize);
        super.onCreate(savedInstanceState);
    }

    private void initialize() {
        setContentView(R.layout.onboarding_activity);

        // The settings list is initialized before any route below can leave this screen.
        Setting.initializeSettingsList(this);

        // The engine is not kept in a field; the container and the four pages are handed to it at
        // construction.
        new OnboardingEngine(findViewById(R.id.onboardingContainer), getDataForOnboarding(), getApplicationContext());

        findViewById(R.id.signInButton).setOnClickListener(v -> {
            continueToAuthentication();
        });

        // Unlike the sign-in button, "get started" asks first, through the choice dialog.
        findViewById(R.id.getStartedButton).setOnClickListener(v -> {
            chooseSignInRoute();
        });

        User user = User.getSharedUser();

        // A user who is already signed in skips onboarding entirely. The language is only applied
        // on the else path.
        if (user.isSignedIn()) {
            continueToTableMarkerScanner();
        } else {
            if (user.getPhoneNumberVerificationID() != null) {
                // a phone number verification is pending, continue on the authentication screen
                continueToAuthentication();
                return;
            }
            // Reached only when the user stays on onboarding, that is, when not signed in and no
            // verification ID is pending.
            LanguageHelper.applyCurrentLanguageToApp(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        User.attachActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the dialog on pause keeps no waiting, choice or error dialog open once another
        // activity covers this one.
        dismissSignInDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        User currentUser = User.getSharedUser();

        // The new intent is not stored with setIntent, so continueToTableMarkerScanner still
        // forwards the intent this activity was started with. If the user is not signed in, the
        // new intent has no effect.
        if (currentUser.isSignedIn()) {
            continueToTableMarkerScanner();
        }
    }

    /**
     * All pages share one style: the purple background, white title and description, and Lato
     * regular. The same icon is used for content and bottom bar. Sizes are converted from
     * dimension pixels to sp because OnboardingEngine applies them with COMPLEX_UNIT_SP.
     */
    private OnboardingPage createPage(int titleStringResource,
                                      int descriptionStringResource,
                                      int iconResource) {
        return new OnboardingPage(
                this,
                titleStringResource,
                descriptionStringResource,
                iconResource,
                iconResource,
                R.color.backgroundPurple,
                android.R.color.white,
                android.R.color.white,
                R.font.lato_regular,
                DisplayHelper.pxToSp(this, getResources().getDimension(R.dimen.text_xxxlarge)),
                R.font.lato_regular,
                DisplayHelper.pxToSp(this, getResources().getDimension(R.dimen.text_regular))
        );
    }

    /**
     * Returns the data for setting up the onboarding content
     *
     * @return an array of onboarding pages
     */
    private ArrayList getDataForOnboarding() {
        // Insertion order is the page order: place orders, request bill, earn rewards, call
        // waiter.
        ArrayList<OnboardingPage> onboardingPages = new ArrayList<>();

        // PLACE ORDERS
        onboardingPages.add(createPage(
                R.string.onboarding_page_place_orders_title,
                R.string.onboarding_page_place_orders_description,
                R.drawable.onboarding_page_place_orders
        ));

        onboardingPages.add(createPage(
                R.string.onboarding_page_request_bill_title,
                R.string.onboarding_page_request_bill_description,
                R.drawable.onboarding_page_request_bill
        ));

        onboardingPages.add(createPage(
                R.string.onboarding_page_earn_rewards_title,
                R.string.onboarding_page_earn_rewards_description,
                R.drawable.onboarding_page_earn_rewards
        ));

        onboardingPages.add(createPage(
                R.string.onboarding_page_call_waiter_title,
                R.string.onboarding_page_call_waiter_description,
                R.drawable.onboarding_page_call_waiter
        ));

        return onboardingPages;
    }

    private void chooseSignInRoute() {
        // The dialog has no title or message, only two choices: phone number sign-in leads to
        // authentication, and continuing without leads to anonymous Firebase sign-in.
        signInDialog = showMessageDialog(this, (builder) -> builder
                .setTitle(null)
                .setMessage(null)
                .setDialogType(DialogType.INFO)
                .setDialogButtonOptions(
                        new DialogButtonOptionBuilder()
                                .setTitle(R.string.onboarding_sign_in_with_a_phone_number)
                                .setButtonAction(this::continueToAuthentication)
                                .build(),
                        new DialogButtonOptionBuilder()
                                .setTitle(R.string.onboarding_continue_without)
                                .setButtonAction(this::signInAnonymousUser)
                                .build()
                )
        );
    }

    private void signInAnonymousUser() {
        Segue.getSharedSegue().performSegue(() -> {
            // The waiting dialog stays until the Firebase callback closes it on failure, or the
            // server callback closes it after authentication.
            signInDialog = showWaitingDialog(this, R.string.onboarding_getting_started);

            FirebaseHelper.signInAnonymously(this, (firebaseAnonymousUser, errorMessage) -> {
                // Failure means no user or any error message. With a null user the generic
                // no-account text is shown even if an error message came back. With a user plus an
                // error, that error's text is shown.
                if (firebaseAnonymousUser == null || errorMessage != null) {
                    dismissSignInDialog();

                    String displayError = firebaseAnonymousUser == null
                            ?
                            getString(R.string.firebase_error_no_account)
                            :
                            errorMessage;

                    signInDialog = showErrorMessageDialog(this, (errorBuilder) -> errorBuilder
                            .setTitle(R.string.authentication_validation_sign_in_error_title)
                            .setMessage(displayError));
                    return;
                }

                // The server step starts only once a Firebase anonymous user exists, and it uses
                // the shared user's UUID.
                authenticateCurrentUser();
            });
        });
    }

    private void authenticateCurrentUser() {
        ClientProfileAPIHelper.authenticateAnonymousUser(this, User.getSharedUser().getUUID(), (authenticateUserError) -> {
            // The waiting dialog is closed first in both outcomes, before an error dialog replaces
            // it or navigation starts.
            dismissSignInDialog();

            if (authenticateUserError != null) {
                DebugLog.print("Error Signing In " + authenticateUserError);
                signInDialog = showErrorMessageDialog(this, (errorBuilder) -> errorBuilder
                        .setTitle(R.string.authentication_validation_sign_in_error_title)
                        .setMessage(authenticateUserError));
                return;
            }

            User user = User.getSharedUser();

            // The checks run in order: pending email change, then pending phone number change, and
            // only then the user is marked signed in. The scanner opens from the activity handed
            // to the phone check's callback, with a null intent.
            user.checkPendingEmailChange((emailChangeActivity) -> {
                user.checkPendingPhoneNumberChange((signInActivity) -> {
                    User.getSharedUser().userSignedIn();
                    TableMarkerScannerActivity.show(signInActivity, null);
                });
            });
        });
    }

    private void dismissSignInDialog() {
        // Does nothing when no dialog was ever shown or the latest one is already closed.
        if (signInDialog != null) {
            if (signInDialog.isShowing()) {
                signInDialog.dismiss();
            }
        }
    }

    private void continueToTableMarkerScanner() {
        Segue.getSharedSegue().performSegue(() -> {
            // Forwards this activity's launching intent to the scanner, unlike the anonymous
            // sign-in path, which passes null.
            TableMarkerScannerActivity.show(this, getIntent());
        });
    }

    private void continueToAuthentication() {
        Segue.getSharedSegue().performSegue(() -> {
            // Opens authentication with the slide-in-from-right animation, both from the button
            // and for a pending phone verification.
            NavigationHelper.navigateToActivity(this, AuthenticationActivity.class, R.anim.slide_in_right);
        });
    }
}
