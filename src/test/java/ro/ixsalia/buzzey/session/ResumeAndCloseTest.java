/*
 * Robolectric tests of a table session started through SessionSupport, each against a fresh
 * replacement server from setUp. A started session publishes two dynamic launcher shortcuts.
 * launchShortcut replays one through the onboarding, scanner and tabs screens and returns once the
 * server has received a new request. Closing the session ends it, removes the shortcuts and
 * returns to the scanner, even after the account is deleted. The session is also refused closing
 * while a pay request is open. The tests read state from the shared RestaurantTableSession,
 * CallWaiterRequest and User singletons.
 */
package ro.ixsalia.buzzey.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import java.util.ArrayList;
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
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientProfileAPIHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.session_requests.CallWaiterRequest;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.onboarding.activity.OnboardingActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;

/** A running session resumes from a launcher shortcut; closing it ends it and its shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class ResumeAndCloseTest {
    /**
     * Set anew before each test, so request and order ids start from that server's state.
     */
    private ReplacementServer server;

    @Before
    public void setUp() {
        server = SessionSupport.start();
    }

    @Test
    public void callWaiterShortcutResumesSessionAndCalls() throws Exception {
        SessionSupport.startSession("131,5");
        List<String> ids = new ArrayList<>();
        ShortcutManagerCompat.getDynamicShortcuts(RuntimeEnvironment.getApplication()).forEach(shortcut -> ids.add(shortcut.getId()));
        // Both shortcuts are checked, in this exact order.
        assertEquals(List.of("CALL_WAITER_SHORTCUT", "PAY_WHOLE_BILL_SHORTCUT"), ids);
        RestaurantTabsActivity tabs = launchShortcut("CALL_WAITER_SHORTCUT");
        assertEquals(5, RestaurantTableSession.getSharedSession().getTableId());
        // on another tab, the waiter's answer puts a badge on the call-waiter tab; opening that tab clears it
        SessionSupport.waitFor(() -> CallWaiterRequest.getSharedRequest().getState() == CallWaiterRequest.State.SENT);
        SessionSupport.tab(tabs, "Bill");
        server.markCallWaiterSeen(server.lastRequestId(), 5);
        // The badge shows two spaces while unread and is null once the tab has been opened.
        SessionSupport.waitFor(() -> "  ".equals(SessionSupport.badge(tabs, "Call waiter")));
        SessionSupport.tab(tabs, "Call waiter");
        assertNull(SessionSupport.badge(tabs, "Call waiter"));
    }

    @Test
    public void closeButtonClosesSessionBackToScanner() throws Exception {
        ActivityController<TableMarkerScannerActivity> scanner = SessionSupport.signIn();
        AppRun.scanQRCode(scanner.get(), "131,7");
        ActivityController<RestaurantTabsActivity> tabs = SessionSupport.open(scanner.get(), RestaurantTabsActivity.class);
        // The scanner is paused and stopped as it would be with the tabs in front of it, and
        // restarted below once they finish.
        scanner.pause().stop();
        AppRun.click(tabs.get(), "OK");
        SessionSupport.waitFor(() -> RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.STARTED);
        // the account is deleted elsewhere: closing never asks to sign in again: it still ends the session here
        String identifier = User.getSharedUser().getAuthenticationIdentifier();
        // Errors are ignored because the wait on the server's account id is what confirms the
        // deletion.
        ClientProfileAPIHelper.deleteAccount(tabs.get(), error -> { });
        SessionSupport.waitFor(() -> server.accountId(identifier) == -1);
        tabs.get().findViewById(R.id.closeSessionButton).performClick();
        AppRun.idle(500);
        SessionSupport.clickInDialog(tabs.get().getString(R.string.close_session_dialog_button));
        SessionSupport.waitFor(tabs.get()::isFinishing);
        tabs.pause().stop().destroy();
        // Bringing the scanner back shows that closing returns the user to scanning, not to
        // sign-in.
        scanner.restart().resume();
        AppRun.idle(1000);
        assertTrue(SessionSupport.scanning(scanner.get()));
        assertEquals(RestaurantTableSession.State.NOT_STARTED, RestaurantTableSession.getSharedSession().getState());
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void sessionWithPayRequestCannotBeClosed() throws Exception {
        SessionSupport.startSession("131,6");
        RestaurantTabsActivity tabs = launchShortcut("PAY_WHOLE_BILL_SHORTCUT");
        AppRun.idle(1000);
        // Back on the tabs asks to close the session; with the pay request open, the blocked
        // message appears instead.
        tabs.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idle(500);
        assertTrue(AppRun.dialogTexts().contains(tabs.getString(R.string.close_session_blocked_dialog_message)));
    }

    /** The launcher starts the shortcut's intent; returns the tabs once the shortcut's request is sent. */
    private RestaurantTabsActivity launchShortcut(String id) {
        // If several shortcuts share the id, the last one wins; with no match the intent stays
        // null.
        Intent intent = null;
        for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(RuntimeEnvironment.getApplication())) {
            intent = id.equals(shortcut.getId()) ? shortcut.getIntent() : intent;
        }
        // Taken before launch, so the wait below sees the request that the shortcut caused.
        int lastRequest = server.lastRequestId();
        // The intent starts at onboarding, which hands on to the scanner and then to the tabs, as
        // a real launcher launch would.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        AppRun.idle(1000);
        TableMarkerScannerActivity scanner = SessionSupport.open(onboarding, TableMarkerScannerActivity.class).get();
        RestaurantTabsActivity tabs = SessionSupport.open(scanner, RestaurantTabsActivity.class).get();
        SessionSupport.waitFor(() -> server.lastRequestId() > lastRequest);
        return tabs;
    }
}
