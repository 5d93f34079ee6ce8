/*
 * Tests moving between the restaurant's tabs and the socialize screen. A session is started at
 * table 4, the Menu and then Social tabs are tapped, and the socialize screen opens over the
 * stopped tabs. Back there asks before closing the session. The side menu's call-waiter item
 * finishes the screen with RESULT_OK, and the test hands that result back to the tabs by hand, as
 * the system would. The tabs must then show the call-waiter view with the session still STARTED.
 */
package ro.ixsalia.buzzey.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.CallWaiterCustomViewGroup;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment.MenuCategoriesListFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;
import ro.ixsalia.buzzey.screens.session.socialize.tabs_activity.SocializeTabsActivity;

/** The restaurant's tabs, the socialize screen, and the way back from it to a tab. */
@RunWith(RobolectricTestRunner.class)
public class TabsAndSocializeTest {

    @Before
    public void setUp() {
        SessionSupport.start();
    }

    @Test
    public void socializeThenSideMenuBackToCallWaiterTab() throws Exception {
        ActivityController<RestaurantTabsActivity> tabs = SessionSupport.startSession("131,4");
        SessionSupport.tab(tabs.get(), "Menu");
        // Waits until the Menu tab's fragment is the current one before moving on.
        SessionSupport.waitFor(() -> FragmentHelper.getCurrentTabFragment(tabs.get()) instanceof MenuCategoriesListFragment);
        SessionSupport.tab(tabs.get(), "Social");
        // The Social tab starts a separate activity rather than a fragment; the tabs are stopped
        // behind it.
        ActivityController<SocializeTabsActivity> social = SessionSupport.open(tabs.get(), SocializeTabsActivity.class);
        tabs.pause().stop();
        assertTrue(AppRun.visibleTexts(social.get()).containsAll(java.util.List.of("Restaurant", "People", "Chats")));
        // Back here closes the session: the app asks first, and Cancel keeps it
        social.get().getOnBackPressedDispatcher().onBackPressed();
        AppRun.idle(500);
        assertTrue(AppRun.dialogTexts().contains(social.get().getString(R.string.close_session_dialog_message)));
        SessionSupport.clickInDialog(social.get().getString(R.string.cancel));
        AppRun.idle(700);
        // the side menu's "Call the waiter" leaves for the restaurant's tabs, on the call-waiter tab
        DrawerLayout drawer = social.get().findViewById(R.id.drawerLayout);
        // Opens the drawer without animation, so its items can be clicked at once.
        drawer.openDrawer(GravityCompat.END, false);
        AppRun.click(social.get(), social.get().getString(R.string.side_menu_call_waiter));
        // (the drawer's slide is drawn frame by frame, which this host doesn't draw)
        drawer.closeDrawer(GravityCompat.END, false);
        SessionSupport.waitFor(social.get()::isFinishing);
        // Leaving through the side menu finishes the socialize screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(social.get()).getResultCode());
        // The tabs started the socialize screen for a result; its recorded intent is used to send
        // the result back.
        Intent started = shadowOf(tabs.get()).peekNextStartedActivityForResult().intent;
        social.pause().stop().destroy();
        // The result goes to the tabs before they restart and resume, as when the user returns to
        // them.
        shadowOf(tabs.get()).receiveResult(started, Activity.RESULT_OK, new Intent());
        tabs.restart().resume();
        AppRun.idle(1000);
        // The call-waiter view must now be inside the tab content.
        assertNotNull(AppRun.first(tabs.get().findViewById(R.id.tabContent), CallWaiterCustomViewGroup.class));
        assertEquals(RestaurantTableSession.State.STARTED, RestaurantTableSession.getSharedSession().getState());
    }
}
