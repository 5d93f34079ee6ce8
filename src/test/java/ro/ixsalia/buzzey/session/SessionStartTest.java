/*
 * Tests the three ways a guest starts a table session: a scanned QR code, a tapped NFC tag, and a
 * view link that resolves to the table scanner. Each test begins from the reset state that
 * SessionSupport.start() sets up in setUp. It then drives the real activities through
 * SessionSupport and AppRun, and checks the shared RestaurantTableSession and the texts on screen.
 * Table codes read as restaurant, then table: "131,6" ends on a screen showing "Table 6". The
 * tests that change restaurant 131's features on the server put them back to FEATURES afterwards.
 */
package ro.ixsalia.buzzey.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import replacementserver.ReplacementServer;
import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;

/** A session starts from the table's QR code, its NFC tag or a link. */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    @Before
    public void setUp() {
        SessionSupport.start();
    }

    @Test
    public void qrCodeStartsSessionAtTable() throws Exception {
        // startSession returns only once the shared session is STARTED, so the tab labels and the
        // table name are already on screen here.
        RestaurantTabsActivity tabs = SessionSupport.startSession("https://buzzey.example/table?131,6").get();
        assertTrue(AppRun.visibleTexts(tabs).containsAll(List.of("Demo Bistro", "Table 6", "Bill", "Menu", "Call waiter", "Social")));
    }

    @Test
    public void codeOfNoTableIsRefused() throws Exception {
        TableMarkerScannerActivity scanner = SessionSupport.signIn().get();
        AppRun.scanQRCode(scanner, "0,6");
        // A code naming restaurant 0 gives the bad-code message. waitFor runs the main looper in
        // 50 ms steps for up to 40 s of wall time.
        SessionSupport.waitFor(() -> AppRun.visibleTexts(scanner).contains(scanner.getString(R.string.table_qr_codes_scanning_bad_code)));
        // A refused code must not start any activity; the scanner stays in front.
        assertNull(shadowOf(scanner).getNextStartedActivity());
        // the message stays for 5 s, then the next code is read
        AppRun.idle(5000);
        // After the pause the scanner accepts a code again, and this one opens the tabs for table
        // 2.
        AppRun.scanQRCode(scanner, "131,2");
        SessionSupport.open(scanner, RestaurantTabsActivity.class);
        assertEquals(2, RestaurantTableSession.getSharedSession().getTableId());
    }

    @Test
    public void nfcTagInScannerStartsSession() throws Exception {
        ActivityController<TableMarkerScannerActivity> scanner = SessionSupport.signIn();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(scanner.get());
        // The scanner must have registered NFC foreground dispatch while resumed; tapTag sends the
        // tag through the PendingIntent kept by that registration.
        assertSame(scanner.get(), shadowOf(nfc).getEnabledActivity());
        // the NFC service sends the tapped tag through the scanner's foreground dispatch
        SessionSupport.tapTag(scanner, "buzzey://table?menu");
        assertTrue(AppRun.visibleTexts(scanner.get()).contains(scanner.get().getString(R.string.table_nfc_tags_scanning_bad_tag)));
        AppRun.idle(5000);
        SessionSupport.tapTag(scanner, "buzzey://table?131,3");
        RestaurantTabsActivity tabs = SessionSupport.open(scanner.get(), RestaurantTabsActivity.class).get();
        // "OK" accepts the Terms; the session moves to STARTED only after that.
        AppRun.click(tabs, "OK");
        SessionSupport.waitFor(() -> RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.STARTED);
        assertTrue(AppRun.visibleTexts(tabs).contains("Table 3"));
    }

    @Test
    public void linkOpensScannerThatStartsSession() throws Exception {
        SessionSupport.signIn();
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so the check below shows that the app's own
        // manifest routes the link to the scanner.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("buzzey://table?131,4")).setPackage(app.getPackageName());
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(TableMarkerScannerActivity.class.getName(), target.activityInfo.name);
        // The scanner is built with the link as its launching intent, as the system would start
        // it; it then opens the tabs by itself, with no scan.
        TableMarkerScannerActivity scanner = Robolectric.buildActivity(TableMarkerScannerActivity.class, link).setup().get();
        RestaurantTabsActivity tabs = SessionSupport.open(scanner, RestaurantTabsActivity.class).get();
        AppRun.click(tabs, "OK");
        SessionSupport.waitFor(() -> RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.STARTED);
        assertTrue(AppRun.visibleTexts(tabs).contains("Table 4"));
    }

    @Test
    public void restaurantRefusingLinksClosesSession() throws Exception {
        // start() runs again only for the server it returns; it also repeats the resets from
        // setUp.
        ReplacementServer server = SessionSupport.start();
        // The list leaves out "Allow opening sessions from links", so the restaurant refuses
        // sessions that come from a link.
        server.setRestaurantFeatures(131, "Card payments", "Place orders");
        try {
            SessionSupport.signIn();
            TableMarkerScannerActivity scanner = Robolectric.buildActivity(TableMarkerScannerActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("buzzey://table?131,5"))).setup().get();
            RestaurantTabsActivity tabs = SessionSupport.open(scanner, RestaurantTabsActivity.class).get();
            AppRun.click(tabs, "OK");
            SessionSupport.waitFor(() -> AppRun.dialogTexts().contains(tabs.getString(R.string.opening_session_from_app_links_forbidden)));
            AppRun.click(tabs, "Dismiss");
            SessionSupport.waitFor(tabs::isFinishing);
            // Dismissing the refusal finishes the tabs and leaves the shared session CLOSED, not
            // just unstarted.
            assertEquals(RestaurantTableSession.State.CLOSED, RestaurantTableSession.getSharedSession().getState());
        } finally {
            // Runs even when an assertion fails, so later tests see restaurant 131 with its full
            // feature list, links allowed.
            server.setRestaurantFeatures(131, FEATURES);
        }
    }

    @Test
    public void linkAfterFailedStartOpensNewSession() throws Exception {
        ActivityController<TableMarkerScannerActivity> scanner = SessionSupport.signIn();
        // Table 99 leads to the error dialog below rather than a started session.
        AppRun.scanQRCode(scanner.get(), "131,99");
        ActivityController<RestaurantTabsActivity> failed = SessionSupport.open(scanner.get(), RestaurantTabsActivity.class);
        AppRun.click(failed.get(), "OK");
        SessionSupport.waitFor(() -> AppRun.dialogTexts().contains(failed.get().getString(R.string.opening_session_error_title)));
        // the user leaves the error as it is, and later opens a table's link
        failed.pause().stop();
        scanner.pause().stop();
        // The new scanner comes from the link while the failed session's tabs are still stopped
        // behind it.
        TableMarkerScannerActivity linked = Robolectric.buildActivity(TableMarkerScannerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("buzzey://table?131,5"))).setup().get();
        RestaurantTabsActivity tabs = SessionSupport.open(linked, RestaurantTabsActivity.class).get();
        // No "OK" is clicked here; it was already clicked on the failed attempt's tabs, and this
        // session still reaches STARTED.
        SessionSupport.waitFor(() -> RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.STARTED);
        assertTrue(AppRun.visibleTexts(tabs).contains("Table 5"));
    }

    /**
     * Restaurant 131's full feature list. This class and SessionUpkeepTest use it to restore the
     * server after tests that narrow it.
     */
    static final String[] FEATURES = {"Client feedback after payment", "Card payments", "Multiple Call Waiter reasons",
            "Place orders", "Notify order preparation", "Allow opening sessions from links", "Allow fractional bills",
            "Leave tips on Pay Bill requests"};
}
