/*
 * Hosts the table scanning screen for signed-in users and, on creation, checks whether a launch
 * link already names a restaurant table. Launch intents built by show() carry an app or NFC link.
 * handleStartingSessionFromAppLink reads that link, waits on the shared RestaurantTableSession
 * state and on the shared Segue, then moves to RestaurantTabsActivity. The scanner fragment comes
 * from the shared TableMarkerScanner and sits in markerScannerHost, and NFC tags that reach this
 * activity through onNewIntent are passed to that fragment. Back press closes the side menu or
 * shows the device home screen instead of finishing.
 */
package ro.ixsalia.buzzey.screens.table_marker_scanner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.SideMenuHelper;
import ro.ixsalia.buzzey.helpers.permissions_helper.PermissionsHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.component.TableMarkerScanner;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_nfc_tag_scanner.TableNFCTagHandlingFragment;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_nfc_tag_scanner.TableNFCTagScanningDialog;

public class TableMarkerScannerActivity extends AppCompatActivity {

    /**
     * Added in onCreate for this activity's lifecycle. A back press with the side menu open only
     * closes the menu; otherwise it opens the launcher without finishing this activity.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (SideMenuHelper.closeSideMenuIfOpened(TableMarkerScannerActivity.this)) { return; }

            navigateToHomeScreen();
        }
    };


    /**
     * Copies the action, data and extras of userActivity onto the launch intent so that a link
     * which opened the app reaches handleStartingSessionFromAppLink here. With a null userActivity
     * the screen opens with a plain intent.
     */
    public static void show(FragmentActivity sourceActivity, Intent userActivity) {
        NavigationHelper.navigateToActivity(
                sourceActivity,
                openIntent -> {
                    if (userActivity == null) { return; }

                    openIntent.setAction(userActivity.getAction());
                    openIntent.setData(userActivity.getData());

                    Bundle extras = userActivity.getExtras();
                    if (extras != null) {
                        openIntent.putExtras(extras);
                    }
                },
                TableMarkerScannerActivity.class,
                R.anim.slide_in_right
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.table_marker_scanner_activity);
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        User user = User.getSharedUser();
        // Setup runs only for a signed-in user; otherwise the layout stays bare and onResume
        // finishes the activity.
        if (user.isSignedIn()) {
            View bypassScanButton = findViewById(R.id.bypassScanButton);
            bypassScanButton.setOnClickListener(v -> bypassScan());
            bypassScanButton.setVisibility(View.GONE);

            String phoneNumber = user.getPhoneNumber();
            // A user whose phone number is null or empty is treated as a kiosk user and gets the
            // side menu overlay button.
            boolean userIsKioskUser = phoneNumber == null || phoneNumber.length() == 0;
            View showSideMenuButtonOverlay = findViewById(R.id.showSideMenuButtonOverlay);
            if (userIsKioskUser) {
                showSideMenuButtonOverlay.setVisibility(View.VISIBLE);
            } else {
                showSideMenuButtonOverlay.setVisibility(View.GONE);
            }

            SideMenuHelper.attachSideMenu(this);

            // Either shows the scanner at once or first resolves a link carried by the launch
            // intent.
            handleStartingSessionFromAppLink();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SideMenuHelper.closeSideMenuDelayed(this);

        User user = User.getSharedUser();
        if (user.isSignedIn()) {
            RestaurantTableSession session = RestaurantTableSession.getSharedSession();
            RestaurantTableSession.State sessionState = session.getState();
            // A CLOSED shared session is reset each time this screen resumes, so the next scan or
            // link can start a fresh one; other states are left alone.
            if (sessionState == RestaurantTableSession.State.CLOSED) {
                RestaurantTableSession.resetSharedSession();
            }
        } else {
            finish();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Dialogs tied to this screen are closed whenever it leaves the foreground.
        SideMenuHelper.dismissKioskUserSignOutDialog();
        PermissionsHelper.cancelPermissionRequestDialog();
        TableNFCTagScanningDialog.hide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        PermissionsHelper.cancelPermissionRequestDialog();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // NFC foreground dispatch relaunches this activity as single top, so scanned tags arrive
        // here and go to whatever fragment sits in markerScannerHost. Nothing happens when the
        // host is empty.
        TableNFCTagHandlingFragment fragment = (TableNFCTagHandlingFragment) FragmentHelper.getCurrentFragment(this,
                R.id.markerScannerHost);
        if (fragment == null) { return; }

        fragment.handleNFCTagIntent(intent);
    }


    private void handleStartingSessionFromAppLink() {
        // The app link read from this activity takes precedence. A negative restaurant id means no
        // link was found, so the NFC link in the launch intent is tried next.
        NavigationHelper.AppLinkDetails appLinkDetails = NavigationHelper.handleAppLinkNavigation(this);
        if (appLinkDetails.getRestaurantId() < 0) {
            appLinkDetails = NavigationHelper.handleNFCLinkNavigation(getIntent());
        }

        int restaurantId = appLinkDetails.getRestaurantId();
        int tableId = appLinkDetails.getTableId();

        // Only a positive restaurant id starts a session. For example, restaurant 12, table 3 goes
        // to the overload below, while 0 or a negative id just shows the scanner.
        if (restaurantId > 0) {
            handleStartingSessionFromAppLink(restaurantId, tableId, this::startScanning);
        } else {
            startScanning();
        }
    }

    private void handleStartingSessionFromAppLink(int restaurantId, int tableId, Runnable startScanning) {
        RestaurantTableSession session = RestaurantTableSession.getSharedSession();
        RestaurantTableSession.State sessionState = session.getState();
        // With no usable session, the scanner is shown and the link's session is started once
        // segues allow it.
        if (sessionState == RestaurantTableSession.State.NOT_STARTED || sessionState == RestaurantTableSession.State.ERROR) {
            startScanning.run();

            startSessionFromAppLink(restaurantId, tableId);

        } else if (sessionState == RestaurantTableSession.State.STARTED
                || sessionState == RestaurantTableSession.State.PENDING_CONFIRMATION) {
            // The link names the table that is already in session, so only the scanner is shown
            // and no navigation starts.
            if (session.getRestaurantId() == restaurantId && session.getTableId() == tableId) {
                startScanning.run();

            } else {
                // A link to a different table replaces the current session's restaurant and table
                // before navigating.
                session.initializeWithRestaurantId(restaurantId, tableId);
                startScanning.run();

                startSessionFromAppLink(restaurantId, tableId);
            }

        } else {
            // Session is in a transitional state; retry shortly
            Handler handler = new Handler(Looper.getMainLooper());
            // There is no attempt limit; this polls every 100 ms until the state is NOT_STARTED,
            // ERROR, STARTED or PENDING_CONFIRMATION.
            handler.postDelayed(() -> {
                handleStartingSessionFromAppLink(restaurantId, tableId, startScanning);
            }, 100);
        }
    }

    private void startSessionFromAppLink(int restaurantId, int tableId) {
        // Polls every 100 ms, with no limit, until the shared Segue allows a transition. The
        // session is initialized again at that point so it holds the link's ids even if the state
        // changed in the meantime.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (Segue.getSharedSegue().canPerformSegue()) {
                RestaurantTableSession.getSharedSession().initializeWithRestaurantId(restaurantId, tableId);

                // Passing false keeps the launch intent's action for the next screen.
                navigateToSessionScreen(false);
            } else {
                startSessionFromAppLink(restaurantId, tableId);
            }
        }, 100);
    }


    private void navigateToHomeScreen() {
        // Shows the launcher home screen, as the Home button would, leaving this activity in
        // place.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startMain.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    public void navigateToSessionScreen(boolean bypassScan) {
        // Navigation runs inside the shared Segue. The launch intent's data is always passed on,
        // and so is its action unless bypassScan is true, in which case ACTION_MAIN is sent. With
        // no launch intent, the new screen opens with neither.
        Segue.getSharedSegue().performSegue(() -> {
            NavigationHelper.navigateToActivity(
                    this,
                    openIntent -> {
                        Intent intent = getIntent();
                        if (intent == null) { return; }

                        openIntent.setAction(bypassScan ? Intent.ACTION_MAIN : intent.getAction());
                        openIntent.setData(intent.getData());
                    },
                    RestaurantTabsActivity.class,
                    R.anim.slide_in_right
            );
        });
    }

    private void startScanning() {
        // Each call replaces the host's fragment with a new one from the shared scanner and adds
        // no back stack entry, so repeated calls do not pile up fragments.
        FragmentHelper.replaceFragmentWithoutAddingToStack(
                R.id.markerScannerHost,
                this,
                TableMarkerScanner.getSharedScanner().createFragment()
        );
    }

    private void bypassScan() {
        // Returns at once while the shared Segue refuses a transition, so repeated taps cannot
        // start two navigations.
        if (! Segue.getSharedSegue().canPerformSegue()) { return; }

        RestaurantTableSession.getSharedSession().initializeWithRestaurantId(131, 6);

        navigateToSessionScreen(true);
    }

}
