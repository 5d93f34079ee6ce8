package ro.ixsalia.buzzey.session;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTimeUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import replacementserver.ReplacementServer;
import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.onboarding.activity.OnboardingActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;
import ro.ixsalia.buzzey.views.custom_tab_bar.CustomTabBarItem;

/** The device and the app's state for the session tests, and lifecycle steps the system takes. */
final class SessionSupport {
    private SessionSupport() {}

    /** The host and a device with NFC (on) and a camera flash; signed out, no session, the clock not moved. */
    static ReplacementServer start() {
        ReplacementServer server = AppRun.host();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        DateTimeUtils.setCurrentMillisSystem();
        FirebaseAuth.getInstance().signOut();
        User.getSharedUser().loadPersistedData();
        RestaurantTableSession.resetSharedSession();
        Segue.getSharedSegue().allowPerformingLaterSegues();
        return server;
    }

    /** From the app's start, "Get started" without an account: the table scanner it opens. */
    static ActivityController<TableMarkerScannerActivity> signIn() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        AppRun.idle(3000);
        AppRun.click(onboarding, "Get started");
        AppRun.click(onboarding, "Continue without an account");
        return open(onboarding, TableMarkerScannerActivity.class);
    }

    /** Signs in and scans the table's code; the Terms accepted, returns the tabs once the session is STARTED. */
    static ActivityController<RestaurantTabsActivity> startSession(String tableCode) throws ReflectiveOperationException {
        ActivityController<TableMarkerScannerActivity> scanner = signIn();
        AppRun.scanQRCode(scanner.get(), tableCode);
        ActivityController<RestaurantTabsActivity> tabs = open(scanner.get(), RestaurantTabsActivity.class);
        AppRun.click(tabs.get(), "OK");
        waitFor(() -> RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.STARTED);
        return tabs;
    }

    /** Signs in and scans the table's code: the tabs it opens, the Terms not yet accepted. */
    static RestaurantTabsActivity scanToTabs(String tableCode) throws ReflectiveOperationException {
        ActivityController<TableMarkerScannerActivity> scanner = signIn();
        AppRun.scanQRCode(scanner.get(), tableCode);
        return open(scanner.get(), RestaurantTabsActivity.class).get();
    }

    /** Clicks the last view in the dialogs on screen whose text is the given one (a button after its title). */
    static void clickInDialog(String text) {
        View found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                for (View view : AppRun.views(dialog.getWindow().getDecorView())) {
                    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                        found = view;
                    }
                }
            }
        }
        if (found == null) {
            throw new AssertionError("no dialog shows \"" + text + "\"");
        }
        found.performClick();
        AppRun.idle(100);
    }

    /** Taps the tab bar's item that shows the text. */
    static void tab(Activity activity, String text) {
        tabItem(activity, text).performClick();
        AppRun.idle(500);
    }

    /** The badge on the tab bar's item that shows the text (null: none). */
    static String badge(Activity activity, String text) {
        return tabItem(activity, text).getBadgeText();
    }

    private static CustomTabBarItem tabItem(Activity activity, String text) {
        for (View view : AppRun.views(activity.findViewById(R.id.tabBar))) {
            if (view instanceof CustomTabBarItem && AppRun.texts(view).contains(text)) {
                return (CustomTabBarItem) view;
            }
        }
        throw new AssertionError("no tab " + text);
    }

    /** Opens the activity the given one started last, as the system would; the caller keeps its lifecycle. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        // system screens (no component here, e.g. the permission controller) are passed over
        waitFor(() -> {
            while ((started[0] = shadowOf(from).getNextStartedActivity()) != null && started[0].getComponent() == null) {
                // next
            }
            return started[0] != null;
        });
        if (!expected.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("started " + started[0]);
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, started[0]).setup();
        AppRun.idle(1000);
        return controller;
    }

    /** AppRun.waitUntil with room for a busy machine: runs the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            AppRun.idle(50);
        }
    }

    /** Delivers an intent to the running activity as the system does: paused, onNewIntent, resumed. */
    static void deliver(ActivityController<?> activity, Intent intent) {
        activity.pause().newIntent(intent).resume();
        AppRun.idle(500);
    }

    /**
     * An NFC tag holding a URI record tapped on the device: the NFC service adds the tag to the PendingIntent that the
     * activity registered for foreground dispatch and sends it; the activity it starts gets it as a new intent.
     */
    static void tapTag(ActivityController<?> activity, String uri) throws PendingIntent.CanceledException {
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(uri));
        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createUri(uri))});
        shadowOf(NfcAdapter.getDefaultAdapter(activity.get())).getIntent().send(activity.get(), 0, tag);
        deliver(activity, shadowOf(activity.get()).getNextStartedActivity());
    }

    /**
     * Whether the scanner tells the guest to scan: its message names NFC when the device has NFC on.
     */
    static boolean scanning(Activity scanner) {
        List<String> texts = AppRun.visibleTexts(scanner);
        return texts.contains(scanner.getString(R.string.table_qr_codes_scanning_proceed_with_nfc))
                || texts.contains(scanner.getString(R.string.table_qr_codes_scanning_proceed));
    }

    /** The decor view of the dialog on screen that shows the text. */
    static View dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppRun.texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog.getWindow().getDecorView();
            }
        }
        throw new AssertionError("no dialog shows \"" + text + "\"");
    }
}
