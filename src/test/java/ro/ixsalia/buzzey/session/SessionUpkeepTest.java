/*
 * Tests what happens to a table session around and after its start: the Terms must be accepted
 * first, a minimum app version can force an upgrade, an alert with restaurant details can hold the
 * start, presence is confirmed by a re-scan after an hour, and the device's location can be
 * checked against the restaurant. Each test starts from SessionSupport.start() and reaches the
 * tabs with scanToTabs or startSession. They change state that outlives a test: the Joda clock
 * offset, restaurant 131's features and its minimum version on the server. That state is put back
 * in restore(). The location tests move the clock forward with a static counter, so cached results
 * from an earlier test are no longer used.
 */
package ro.ixsalia.buzzey.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import java.util.Map;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import replacementserver.Backend;
import replacementserver.ReplacementServer;
import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.google_play_services_helper.ConfirmGooglePlayServicesActivity;
import ro.ixsalia.buzzey.helpers.location_helper.LocationHelper;
import ro.ixsalia.buzzey.helpers.location_helper.location_settings_helper.ConfirmLocationSettingsActivity;
import ro.ixsalia.buzzey.helpers.permissions_helper.RequestPermissionsActivity;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;

/** The Terms gate, the upgrade and details alerts, the presence re-scan, the location check. */
@RunWith(RobolectricTestRunner.class)
public class SessionUpkeepTest {
    /**
     * The server returned by start(); restore() and minAppVersion change restaurant 131 on it.
     */
    private ReplacementServer server;
    private Application app;

    @Before
    public void setUp() {
        server = SessionSupport.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs after every test, even a failed one, because the clock offset is global to Joda time
     * and the server keeps the features and minimum version it was given.
     */
    @After
    public void restore() {
        DateTimeUtils.setCurrentMillisSystem();
        server.setRestaurantFeatures(131, SessionStartTest.FEATURES);
        // A minimum of "0" lets the other tests start sessions without an upgrade prompt.
        minAppVersion("0");
    }

    @Test
    public void termsMustBeAcceptedBeforeSessionStarts() throws Exception {
        // scanToTabs stops before "OK", so the Terms are still on screen.
        RestaurantTabsActivity tabs = SessionSupport.scanToTabs("131,9");
        assertTrue(AppRun.visibleTexts(tabs).contains(app.getString(R.string.terms_of_service)));
        // Back must neither dismiss the Terms nor move the session out of NOT_STARTED.
        tabs.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idle(700);
        assertTrue(AppRun.visibleTexts(tabs).contains(app.getString(R.string.terms_of_service)));
        assertEquals(RestaurantTableSession.State.NOT_STARTED, RestaurantTableSession.getSharedSession().getState());
        AppRun.click(tabs, "OK");
        SessionSupport.waitFor(() -> RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.STARTED);
    }

    @Test
    public void requiredUpgradeSendsToStoreAndClosesSession() throws Exception {
        // A minimum above the app's version must stop the start with an upgrade prompt once the
        // Terms are accepted.
        minAppVersion("9.0");
        RestaurantTabsActivity tabs = SessionSupport.scanToTabs("131,9");
        AppRun.click(tabs, "OK");
        String update = app.getString(R.string.app_upgrade_title);
        SessionSupport.waitFor(() -> AppRun.dialogTexts().contains(update));
        // The dialog's title and its button show the same text; clickInDialog clicks the last
        // match, which is the button.
        SessionSupport.clickInDialog(update);
        Intent store = shadowOf(tabs).getNextStartedActivity();
        // The upgrade button opens the store page for this app's package id.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        SessionSupport.waitFor(tabs::isFinishing);
        // After sending the user to the store, the tabs finish and the session is CLOSED.
        assertEquals(RestaurantTableSession.State.CLOSED, RestaurantTableSession.getSharedSession().getState());
    }

    @Test
    public void upgradeIsRequiredWhenOnlyALaterPartOfTheMinimumIsHigher() throws Exception {
        // the app is 1.0.1 (versionName 1.0, versionCode 1)
        minAppVersion("1.0.10");
        // As the test's name says, versions are compared part by part: 1 = 1, 0 = 0, then 1 < 10,
        // so 1.0.1 is below 1.0.10.
        RestaurantTabsActivity tabs = SessionSupport.scanToTabs("131,9");
        AppRun.click(tabs, "OK");
        String update = app.getString(R.string.app_upgrade_title);
        // The wait also ends on STARTED, so if no prompt comes, the assertion below fails at once
        // and prints the dialogs shown, instead of timing out.
        SessionSupport.waitFor(() -> AppRun.dialogTexts().contains(update)
                || RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.STARTED);
        assertTrue(AppRun.dialogTexts().toString(), AppRun.dialogTexts().contains(update));
    }

    @Test
    public void restaurantDetailsAreConfirmedBeforeStart() throws Exception {
        // Only card payments and the details alert are enabled; getServerName gives the alert's
        // name as the server lists it.
        server.setRestaurantFeatures(131, "Card payments", RestaurantTableSession.RestaurantFeature.RESTAURANT_DETAILS_ALERT.getServerName());
        RestaurantTabsActivity tabs = SessionSupport.scanToTabs("131,9");
        AppRun.click(tabs, "OK");
        String welcome = app.getString(R.string.restaurant_details_title);
        SessionSupport.waitFor(() -> AppRun.dialogTexts().contains(welcome));
        // While the details dialog is open, the session waits in STARTING.
        assertEquals(RestaurantTableSession.State.STARTING, RestaurantTableSession.getSharedSession().getState());
        // Lets 5.5 s of main-looper time pass before the dialog's OK is pressed.
        AppRun.idle(5500);
        SessionSupport.clickInDialog(app.getString(R.string.ok));
        SessionSupport.waitFor(() -> RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.STARTED);
    }

    @Test
    public void presenceIsConfirmedByRescanningAfterAnHour() throws Exception {
        SessionSupport.startSession("131,9");
        // an hour on, the next check of the session's timer asks the user to scan the table's code again
        DateTimeUtils.setCurrentMillisOffset(3601 * 1000L);
        // Runs 300,000 ms of main-looper time, so the session's timer makes its check after the
        // clock jump.
        AppRun.idle(300_000);
        SessionSupport.waitFor(() -> RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.PENDING_CONFIRMATION);
        // The confirmation alert is found by its close-session button; later scans and text checks
        // work inside this view.
        View alert = SessionSupport.dialogWith(app.getString(R.string.close_session_dialog_button));
        AppRun.idle(500);
        // A code for table 8 of the same restaurant is refused with the different-table message;
        // the session is for table 9.
        scan(alert, "131,8");
        String otherTable = app.getString(R.string.table_qr_codes_scanning_different_table);
        SessionSupport.waitFor(() -> AppRun.texts(alert).contains(otherTable));
        // Waits out the 5 s message before the next code is read.
        AppRun.idle(5000);
        // Scanning the session's own table confirms presence and returns the session to STARTED.
        scan(alert, "131,9");
        SessionSupport.waitFor(() -> RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.STARTED);
    }

    @Test
    public void locationAtTheRestaurantIsValidated() throws Exception {
        // Shifts the clock so no location fix or validation from an earlier test is reused.
        laterThanLastLocationCheck();
        server.setRestaurantFeatures(131, "Card payments", Backend.LOCATION);
        // With location turned off, the app has to go through the location-settings screen.
        locationManager().setLocationEnabled(false);
        ActivityController<RestaurantTabsActivity> tabs = SessionSupport.startSession("131,9");
        // the location permission, asked by the app, then granted in the system's dialog
        SessionSupport.waitFor(() -> AppRun.dialogTexts().contains(app.getString(R.string.permission_allow_access)));
        SessionSupport.clickInDialog(app.getString(R.string.permission_allow_access));
        // The app's dialog leads to the permission-request activity; the tabs are paused behind
        // it.
        ActivityController<RequestPermissionsActivity> request = SessionSupport.open(tabs.get(), RequestPermissionsActivity.class);
        tabs.pause();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Replies with the request code the activity used, so it matches the grant to its own
        // request.
        request.get().onRequestPermissionsResult(shadowOf(request.get()).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        tabs.resume();
        // After the permissions, the Play services check opens on a screen of its own; the pause
        // and resume mimic returning to the tabs.
        SessionSupport.open(tabs.get(), ConfirmGooglePlayServicesActivity.class);
        tabs.pause().resume();
        // location is off: the app asks Play services to have it turned on, which opens the system's location settings
        ActivityController<ConfirmLocationSettingsActivity> settings = SessionSupport.open(tabs.get(), ConfirmLocationSettingsActivity.class);
        // The settings screen is started from the application, so it is read from the
        // application's shadow, not the activity's.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        settings.pause();
        locationManager().setLocationEnabled(true);
        // The result uses the request code of the settings screen's last IntentSender request,
        // sent after location is turned on, as if the user had turned it on there.
        shadowOf(settings.get()).callOnActivityResult(shadowOf(settings.get()).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        tabs.pause().resume();
        AppRun.idle(500);
        // With location on, the app shows a location-finding dialog until a fix arrives.
        assertTrue(AppRun.dialogTexts().contains(app.getString(R.string.location_finding)));
        // A fix that the server accepts for restaurant 131.
        deviceAt(44.4270, 26.1027);
        // found, then checked with the restaurant: no dialog is left
        SessionSupport.waitFor(() -> AppRun.dialogTexts().isEmpty());
        assertEquals(RestaurantTableSession.State.STARTED, RestaurantTableSession.getSharedSession().getState());
    }

    @Test
    public void locationAwayFromRestaurantIsRefused() throws Exception {
        laterThanLastLocationCheck();
        server.setRestaurantFeatures(131, "Card payments", Backend.LOCATION);
        // Granting the permissions before the start skips the permission dialog, so the test goes
        // straight to the Play services screens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<RestaurantTabsActivity> tabs = SessionSupport.startSession("131,9");
        checkedByPlayServices(tabs);
        // A fix the server rejects; the reason it reports, "Client not in range", shows in the
        // error dialog.
        deviceAt(45.0, 26.0);
        String problem = app.getString(R.string.location_error_title);
        SessionSupport.waitFor(() -> AppRun.dialogTexts().contains(problem));
        assertTrue(AppRun.dialogTexts().contains("Client not in range"));
        // The error dialog's close-session button ends the session and finishes the tabs.
        SessionSupport.clickInDialog(app.getString(R.string.close_session_dialog_title));
        SessionSupport.waitFor(tabs.get()::isFinishing);
    }

    @Test
    public void locationPermissionRefusedShowsDeniedView() throws Exception {
        laterThanLastLocationCheck();
        server.setRestaurantFeatures(131, "Card payments", Backend.LOCATION);
        // the first check of a new process: the app has made no location request yet
        ReflectionHelpers.setStaticField(LocationHelper.class, "locationRequest", null);
        RestaurantTabsActivity tabs = SessionSupport.startSession("131,9").get();
        SessionSupport.waitFor(() -> AppRun.dialogTexts().contains(app.getString(R.string.permission_allow_access)));
        // Cancelling the permission request shows the denied view, and its close button then
        // finishes the tabs.
        SessionSupport.clickInDialog(app.getString(R.string.cancel));
        SessionSupport.waitFor(() -> AppRun.dialogTexts().contains(app.getString(R.string.location_permission_denied)));
        SessionSupport.clickInDialog(app.getString(R.string.close_session_dialog_button));
        SessionSupport.waitFor(tabs::isFinishing);
    }

    /**
     * Static, so it keeps counting across the tests in this class and each location test sees a
     * later clock.
     */
    private static long locationChecks;

    /** Five minutes after the last location test's: the app keeps neither that fix (180 s) nor that validation (300 s). */
    private static void laterThanLastLocationCheck() {
        // The first call sets the offset to 301,000 ms, the second to 602,000 ms; each step is
        // longer than both kept times.
        DateTimeUtils.setCurrentMillisOffset(++locationChecks * 301_000);
    }

    /** The Play services check and the location settings check, each on a screen of its own over the tabs. */
    private static void checkedByPlayServices(ActivityController<RestaurantTabsActivity> tabs) {
        SessionSupport.open(tabs.get(), ConfirmGooglePlayServicesActivity.class);
        tabs.pause().resume();
        SessionSupport.open(tabs.get(), ConfirmLocationSettingsActivity.class);
        tabs.pause().resume();
        // Lets the app ask for a fix before the test reports one.
        AppRun.idle(500);
    }

    /** The device's GPS reports a fix. */
    private static void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        // The time comes from the shifted Joda clock, so the app sees the fix as current despite
        // the offset.
        location.setTime(DateTimeUtils.currentTimeMillis());
        locationManager().simulateLocation(location);
        // Gives the app 2.5 s of looper time to take the fix and check it with the server.
        AppRun.idle(2500);
    }

    private static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** The camera of the confirmation alert reads a code. */
    private static void scan(View root, String text) {
        // Takes the private listener from the first QRCodeReaderView inside the alert and calls it
        // directly, as if the camera had read the code.
        QRCodeReaderView.OnQRCodeReadListener listener = ReflectionHelpers.getField(AppRun.first(root, QRCodeReaderView.class), "mOnQRCodeReadListener");
        // Three corner points of the code in the camera frame go with each read.
        listener.onQRCodeRead(text, new PointF[]{new PointF(100, 100), new PointF(300, 100), new PointF(100, 300)});
    }

    /** The restaurant's minimum Android app version (min_Android_app_version), set on the replacement server. */
    private void minAppVersion(String version) {
        // Holds the server's monitor while changing its restaurant entry, so any code that
        // synchronizes on the same server doesn't see the change halfway.
        synchronized (server) {
            // Goes by reflection through the server's "restaurants" map to restaurant 131's
            // "minVersion" field.
            ReflectionHelpers.setField(((Map<?, ?>) ReflectionHelpers.getField(server, "restaurants")).get(131), "minVersion", version);
        }
    }
}
