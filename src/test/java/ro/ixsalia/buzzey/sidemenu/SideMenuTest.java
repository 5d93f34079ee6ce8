/*
 * Drives the side menu on the scanner and session screens: its header, each entry opening its
 * screen, and signing out. Every test starts signed out and signs in again through SideMenuRun, so
 * tests share no signed-in state. Signing out is checked on both the app's User and FirebaseAuth.
 * It is checked during a running restaurant session, which must reach CLOSED first, and for a
 * kiosk account, which needs its passcode.
 */
package ro.ixsalia.buzzey.sidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.ixsalia.buzzey.sidemenu.SideMenuRun.*;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.activity.TabsBaseActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;
import ro.ixsalia.buzzey.screens.side_menu.bills_history.activity.BillsHistoryActivity;
import ro.ixsalia.buzzey.screens.side_menu.info.activity.InfoActivity;
import ro.ixsalia.buzzey.screens.side_menu.loyalty_points.activity.LoyaltyPointsActivity;
import ro.ixsalia.buzzey.screens.side_menu.profile_details.activity.ProfileDetailsActivity;
import ro.ixsalia.buzzey.screens.side_menu.settings.activity.SettingsActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;

/** The side menu and its entries; signing out (with a session running, and a kiosk with its passcode). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SideMenuTest {

    @Before
    public void setUp() {
        signedOut();
    }

    @Test
    public void menuShowsProfileHeaderAndOpensEachScreen() {
        TableMarkerScannerActivity scanner = AppRun.signInWithoutAccount();
        openMenu(scanner);
        // an account without a phone number is invited to link one; the picture holds the name's acronym until it loads
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.linkPhoneNumberTextView).getVisibility());
        // The header image is checked for a drawable only, not for which image it is.
        assertNotNull(((ImageView) scanner.findViewById(R.id.profilePicture)).getDrawable());

        // "call the waiter" without a session only closes the menu
        AppRun.click(scanner, "Call the waiter");
        AppRun.idle(500);
        // Without a session, "Call the waiter" must start no activity.
        assertNull(shadowOf(scanner).getNextStartedActivity());

        String[] entries = {"Bills history", "Loyalty points", "Profile details", "Settings"};
        // The two arrays run in parallel, so entries[i] has to open screens[i].
        Class<?>[] screens = {BillsHistoryActivity.class, LoyaltyPointsActivity.class, ProfileDetailsActivity.class, SettingsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            menu(scanner, entries[i]);
            // asSubclass gives AppRun.next an Activity subtype. Finishing each screen brings the
            // scanner back to the front before the next entry.
            AppRun.next(scanner, screens[i].asSubclass(Activity.class)).finish();
        }
        openMenu(scanner);
        // The info screen is reached through its own button in the menu, not through a text entry.
        scanner.findViewById(R.id.infoButton).performClick();
        AppRun.next(scanner, InfoActivity.class).finish();

        menu(scanner, "Sign out");
        // Signing out finishes the scanner; the checks that follow confirm both sign-in states are
        // cleared.
        AppRun.waitUntil(scanner::isFinishing);
        assertFalse(User.getSharedUser().isSignedIn());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signOutDuringSessionClosesIt() throws Exception {
        // startSession opens a running session and returns its tabs screen; its argument is passed
        // exactly as the host expects it.
        RestaurantTabsActivity tabs = AppRun.startSession("131,6");
        menu(tabs, "Call the waiter");
        AppRun.idle(500);
        // currentTabIndex is private in TabsBaseActivity, so it is read through reflection.
        Field tab = TabsBaseActivity.class.getDeclaredField("currentTabIndex");
        tab.setAccessible(true);
        // "Call the waiter" during a session switches the tabs screen to tab index 2, instead of
        // only closing the menu.
        assertEquals(2, tab.getInt(tabs));

        menu(tabs, "Sign out");
        // The session must reach CLOSED, and only then is the tabs screen expected to finish.
        AppRun.waitUntil(() -> RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.CLOSED);
        AppRun.waitUntil(tabs::isFinishing);
        assertFalse(User.getSharedUser().isSignedIn());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void kioskSignsOutOnlyWithItsPasscode() {
        // The second argument is the kiosk's passcode, which is typed where a phone account would
        // type the SMS code.
        TableMarkerScannerActivity scanner = signIn("11111111111777", "123456");
        openMenu(scanner);
        // the header names the account; a kiosk has no history, points or profile
        assertEquals("Kiosk 1", ((TextView) scanner.findViewById(R.id.username)).getText().toString());
        assertFalse(AppRun.visibleTexts(scanner).contains("Bills history"));
        // A kiosk's menu hides the entries for history and profile.
        assertFalse(AppRun.visibleTexts(scanner).contains("Profile details"));

        AppRun.click(scanner, "Sign out");
        // A wrong passcode is refused, and the account stays signed in.
        typePIN("000000");
        waitForDialog("Could not sign out. Check the passcode and try again.");
        AppRun.click(scanner, "Dismiss");
        assertTrue(User.getSharedUser().isSignedIn());

        // The menu is opened again, because the refused attempt leaves it closed.
        menu(scanner, "Sign out");
        typePIN("123456");
        AppRun.waitUntil(scanner::isFinishing);
        assertFalse(User.getSharedUser().isSignedIn());
    }
}
