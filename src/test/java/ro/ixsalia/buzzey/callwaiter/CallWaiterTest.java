/*
 * Drives the call-waiter tab end to end against the replacement server, sending synthetic touches
 * to the LongPressView and letting the app run through AppRun.idle and AppRun.waitUntil. Before
 * each test the shared user, session and request are reset, a session is started and tab index 2
 * is selected. Only after that order of steps does each test begin from a signed-out user and a
 * NOT_SENT request. Tests check the shared CallWaiterRequest's state, the texts on screen, and the
 * staff's copy of the request, read back through serverRequest. After each test the clock is
 * restored and the application's server reader and seen timer are stopped.
 */
package ro.ixsalia.buzzey.callwaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToneGenerator;

import replacementserver.ReplacementServer;
import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.session_requests.CallWaiterRequest;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.onboarding.activity.OnboardingActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;
import ro.ixsalia.buzzey.views.LongPressView;
import ro.ixsalia.buzzey.views.custom_tab_bar.CustomTabBarItem;

/**
 * Call the waiter by holding the button (or with a reason), the answer (seen, countdown, elapsed, badge,
 * tone), cancel a call, the reminder notification; from a running session at table 6, tab "Call waiter".
 */
@RunWith(RobolectricTestRunner.class)
public class CallWaiterTest {
    /**
     * Returned by AppRun.host; tests use it to mark a call seen, to read the last request id it
     * issued, and to build the staff/status URL.
     */
    private ReplacementServer server;
    /**
     * Reassigned in the reminder test to the screen reopened from the notification, so hold, tab
     * and badgeShown afterwards act on that screen.
     */
    private RestaurantTabsActivity tabs;

    @Before
    public void callWaiterTab() throws Exception {
        server = AppRun.host();
        // Clears any offset a previous test left on the Joda clock, such as the 61 s one in the
        // countdown test, before the session's times are taken.
        DateTimeUtils.setCurrentMillisSystem();
        FirebaseAuth.getInstance().signOut();
        User.getSharedUser().loadPersistedData();
        RestaurantTableSession.resetSharedSession();
        CallWaiterRequest.resetSharedRequest();
        Segue.getSharedSegue().allowPerformingLaterSegues();
        tabs = AppRun.startSession("131,6");
        // Index 2 of the tab bar items, counted from 0, is the tab holding the call button; the
        // badge test watches the same index.
        tab(2);
    }

    /**
     * Either object may be null, hence the checks; stopping them keeps a reader or timer from
     * running past the end of this test.
     */
    @After
    public void stopWaiting() {
        // Clears any offset this test set on the Joda clock.
        DateTimeUtils.setCurrentMillisSystem();
        BuzzeyApplication application = (BuzzeyApplication) RuntimeEnvironment.getApplication();
        if (application.getPeriodicalServerReader() != null) {
            application.getPeriodicalServerReader().setShouldRun(false);
        }
        if (application.getSeenTimer() != null) {
            application.getSeenTimer().forceStop();
        }
    }

    /**
     * A 1.5 s hold sends a plain call: the shared request's id must be the last one the server
     * handed out, and the staff see it as type 1.
     */
    @Test
    public void holdingTheButtonCallsTheWaiter() throws Exception {
        hold(1500);
        waitFor(CallWaiterRequest.State.SENT);
        assertTrue(AppRun.visibleTexts(tabs).contains("The waiter has been called"));
        int id = CallWaiterRequest.getSharedRequest().getId();
        assertEquals(server.lastRequestId(), id);
        assertEquals(1, serverRequest(id).getInt("type"));
    }

    /**
     * With hold(0) the touch goes down and up with no idle between, so the hint appears, the state
     * stays NOT_SENT and the server's last id is unchanged, which shows no request went out.
     */
    @Test
    public void aShortTapShowsTheHoldHintAndCallsNoOne() {
        int last = server.lastRequestId();
        hold(0);
        View hint = tabs.findViewById(R.id.longPressButtonAnimatedView);
        TextView message = hint.findViewById(R.id.messageTextView);
        AppRun.waitUntil(() -> "Hold the button to call the waiter".contentEquals(message.getText()));
        assertTrue(hint.isShown());
        assertEquals(CallWaiterRequest.State.NOT_SENT, CallWaiterRequest.getSharedRequest().getState());
        assertEquals(last, server.lastRequestId());
    }

    /**
     * The 1.5 s idle after the ACTION_CANCEL gives the app time to send a call if it were going
     * to; the last id must still not move.
     */
    @Test
    public void aHoldTakenOverByTheScreenCallsNoOne() {
        int last = server.lastRequestId();
        hold(0, MotionEvent.ACTION_CANCEL);
        AppRun.idle(1500);
        assertEquals(CallWaiterRequest.State.NOT_SENT, CallWaiterRequest.getSharedRequest().getState());
        assertEquals(last, server.lastRequestId());
    }

    @Test
    public void theWaitersAnswerIsCountedDownToElapsed() {
        // Resets the recorded tones so that only a tone played in this test makes the played list
        // non-empty.
        ShadowToneGenerator.reset();
        hold(1500);
        waitFor(CallWaiterRequest.State.SENT);
        // Switching away before the call is seen is what lets the badge appear on tab 2; coming
        // back to tab 2 must hide it again.
        tab(1);
        // A promised time of 1 is shown as "about 1 minute".
        server.markCallWaiterSeen(CallWaiterRequest.getSharedRequest().getId(), 1);
        waitFor(CallWaiterRequest.State.SEEN);
        AppRun.waitUntil(() -> badgeShown(2));
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());

        tab(2);
        assertFalse(badgeShown(2));
        AppRun.waitUntil(() -> AppRun.visibleTexts(tabs).contains("The waiter saw your call and will come in about 1 minute"));

        // 61 000 ms is the promised minute (60 000 ms) plus one second, so the promised time has
        // passed and the request moves from SEEN to ELAPSED.
        DateTimeUtils.setCurrentMillisOffset(61_000);
        waitFor(CallWaiterRequest.State.ELAPSED);
        assertTrue(AppRun.visibleTexts(tabs).contains("The waiter should be here any moment"));
    }

    @Test
    public void aCallWithAReasonIsCancelled() throws Exception {
        // Choosing a reason sends the call without any hold; the staff then see type 10 rather
        // than the type 1 of a plain hold.
        AppRun.click(tabs, "Why are you calling?");
        AppRun.click(tabs, "Bring napkins");
        waitFor(CallWaiterRequest.State.SENT);
        int id = CallWaiterRequest.getSharedRequest().getId();
        assertEquals(10, serverRequest(id).getInt("type"));

        // Holding the button again while the call is SENT cancels it, and the staff's copy is then
        // marked cancelled.
        hold(1500);
        waitFor(CallWaiterRequest.State.CANCELLED);
        assertTrue(AppRun.visibleTexts(tabs).contains("The call was cancelled"));
        assertTrue(serverRequest(id).getBoolean("cancelled"));
    }

    @Test
    public void aCallCancelledWhileItIsBeingSentEndsCancelled() {
        // The assertion checks the request is still SENDING while this thread holds the server's
        // monitor; the second hold therefore comes during SENDING, which may only move on to
        // CANCELLING, SENT or ERROR_SENDING.
        synchronized (server) { // the restaurant's server is slow to answer
            hold(1500);
            assertEquals(CallWaiterRequest.State.SENDING, CallWaiterRequest.getSharedRequest().getState());
            hold(1500);
        }
        waitFor(CallWaiterRequest.State.CANCELLED);
        assertTrue(AppRun.visibleTexts(tabs).contains("The call was cancelled"));
    }

    @Test
    public void aSeenCallRemindsTheGuestUntilTheSessionCloses() {
        Context app = RuntimeEnvironment.getApplication();
        // Notification permission and exact alarms are granted first so that the reminder can be
        // scheduled and posted at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        hold(1500);
        waitFor(CallWaiterRequest.State.SENT);
        // Marked seen with 5, so the reminder is expected 5 × 60 000 = 300 000 ms later.
        server.markCallWaiterSeen(CallWaiterRequest.getSharedRequest().getId(), 5);
        waitFor(CallWaiterRequest.State.SEEN);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The 5000 ms tolerance absorbs the time the idles and waits moved the clock since the
        // alarm was set.
        assertEquals(300_000, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime(), 5000);
        // the device restarts: its alarms are dropped, and the stored reminder is set again once it has booted
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Gives the boot receiver time to schedule the reminder again before the alarm list is
        // read.
        AppRun.idle(300);
        alarm = alarms.peekNextScheduledAlarm();
        assertEquals(300_000, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime(), 5000);
        alarms.fireAlarm(alarm);
        AppRun.idle(300);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The first posted notification is taken to be the reminder; its title proves it.
        Notification reminder = notifications.getAllNotifications().get(0);
        assertEquals("Is the waiter on the way?", reminder.extras.getString(Notification.EXTRA_TITLE));

        // The saved intent is what the system would start when the notification is tapped.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals("APP_NOTIFICATION", tap.getAction());
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, tap).setup().get();
        AppRun.idle(1000);
        // Onboarding opens the scanner and the scanner opens the tabs, which resume the stored
        // session with its 5-minute promise.
        tabs = AppRun.next(AppRun.next(onboarding, TableMarkerScannerActivity.class), RestaurantTabsActivity.class);
        AppRun.waitUntil(() -> AppRun.visibleTexts(tabs).contains("The waiter saw your call and will come in about 5 minutes"));

        tabs.findViewById(R.id.closeSessionButton).performClick();
        AppRun.idle(500);
        // Of the dialog's texts, only the clickable one reading "Close the session" is pressed, so
        // a non-clickable view with the same words is passed over.
        AppRun.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class).stream().filter(o -> o.isClickable() && "Close the session".contentEquals(o.getText())).findFirst().get().performClick();
        AppRun.waitUntil(() -> RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.CLOSED);
        // Once the session is CLOSED no notification is left, so closing removes the reminder.
        assertEquals(0, notifications.size());
    }

    /**
     * Holds the call-waiter circle for the given time of the app's clock, then lets go; 0 is a quick tap (any idle
     * would run the circle's whole arc animation, whose frames move Robolectric's clock on).
     */
    private void hold(long millis) {
        // ACTION_UP is an ordinary release, after which the button acts on the hold.
        hold(millis, MotionEvent.ACTION_UP);
    }

    /** As hold, ending the touch with the given action (ACTION_CANCEL: the screen takes the gesture over). */
    private void hold(long millis, int end) {
        // The first LongPressView inside the tab content; x and y are its centre in its own
        // coordinates, because the events go straight to the button, not through the window.
        LongPressView button = AppRun.first(tabs.findViewById(R.id.tabContent), LongPressView.class);
        float x = button.getWidth() / 2f, y = button.getHeight() / 2f;
        // Both events carry this down time; the release's event time is read after the idle, so
        // the gap between them equals the held millis.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (millis > 0) {
            AppRun.idle(millis);
        }
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), end, x, y, 0));
        // Lets the release and the state change it starts run before the caller checks anything.
        AppRun.idle(100);
    }

    /**
     * Waits for the shared request's state, then idles 300 ms more so the screen has drawn the
     * texts for that state before they are asserted.
     */
    private static void waitFor(CallWaiterRequest.State state) {
        AppRun.waitUntil(() -> CallWaiterRequest.getSharedRequest().getState() == state);
        AppRun.idle(300);
    }

    /** The tab bar's item at the index. */
    private CustomTabBarItem tabItem(int index) {
        // Items are found in the bar's view order and indexed from 0.
        return AppRun.all(tabs.findViewById(R.id.tabBar), CustomTabBarItem.class).get(index);
    }

    private void tab(int index) {
        tabItem(index).performClick();
        // Lets the new tab's content lay out before any view in it is looked up.
        AppRun.idle(300);
    }

    /**
     * True only when the item's badge image is VISIBLE; INVISIBLE and GONE both count as not
     * shown.
     */
    private boolean badgeShown(int tab) {
        return tabItem(tab).findViewById(R.id.itemBadgeImage).getVisibility() == View.VISIBLE;
    }

    /** The staff's view of a request (GET /staff/status of the replacement server). */
    private JSONObject serverRequest(int id) throws Exception {
        // rootUrl is joined to "staff/status" with no slash between them, so it must end with one.
        try (InputStream in = new URL(server.rootUrl() + "staff/status").openStream()) {
            // The reply's Success.requests array is searched for the entry whose id matches; the
            // stream is closed before the AssertionError is thrown for an id that is absent.
            JSONArray requests = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("Success").getJSONArray("requests");
            for (int i = 0; i < requests.length(); i++) {
                if (requests.getJSONObject(i).getInt("id") == id) {
                    return requests.getJSONObject(i);
                }
            }
        }
        throw new AssertionError("no request " + id);
    }
}
