/*
 * Checks how the app starts under Robolectric: the launcher intent opens OnboardingActivity, which
 * shows a splash, then the onboarding pages, and then routes by the shared User's sign-in state.
 * The static helpers launch and next are package-visible; next waits for the started intent,
 * asserts its target class and builds that activity. Page swipes are faked with raw touch events
 * on the pager container. The permission-usage test resolves an intent through the package manager
 * to show that the manifest sends it to the data-access rationale activity.
 */
package ro.ixsalia.buzzey.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.authentication.activity.AuthenticationActivity;
import ro.ixsalia.buzzey.screens.data_access.DataAccessRationaleActivity;
import ro.ixsalia.buzzey.screens.onboarding.activity.OnboardingActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;

/**
 * The start (splash, routing by sign-in state), the onboarding pages and their buttons, the
 * data-access rationale the system's permission-usage screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void signedOut() {
        AppRun.host();
        User user = User.getSharedUser();
        // Completing any pending phone verification before signing out clears both states, so
        // launch shows onboarding rather than the code screen.
        user.userPhoneNumberVerificationCompleted();
        user.userSignedOut();
        Segue.getSharedSegue().allowPerformingLaterSegues();
        AppRun.idle(700);
    }

    /** Starts the app from its launcher intent, as the host does; the splash is still up. */
    static Activity launch() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // The manifest's launcher entry must be OnboardingActivity before it is built with that
        // same intent.
        assertEquals(OnboardingActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(OnboardingActivity.class, launch).setup().get();
    }

    /** Opens the screen the app started next. */
    static Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent[] next = new Intent[1];
        // Like SignInTest's helper, getNextStartedActivity consumes the intent, so each call picks
        // up one new start.
        AppRun.waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(expected, next[0]).setup().get();
        AppRun.idle(700);
        return shown;
    }

    @Test
    public void startShowsTheSplashThenTheOnboardingPages() {
        Activity activity = launch();
        // At 600 the splash icon is still on the decor view and the onboarding buttons are not yet
        // there.
        AppRun.idle(600);
        View splashIcon = activity.getWindow().getDecorView().findViewById(R.id.splashscreen_icon_view);
        assertNotNull(splashIcon);
        assertTrue(splashIcon.isShown());
        assertNull(activity.findViewById(R.id.getStartedButton));

        // Another 2400, 3000 in all, and the splash view is gone from the decor view.
        AppRun.idle(2400);
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.splashscreen_icon_view));
        List<String> texts = AppRun.visibleTexts(activity);
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.onboarding_page_place_orders_title)));
        assertTrue(texts.contains(activity.getString(R.string.onboarding_page_place_orders_description)));
        assertTrue(texts.contains("Sign in"));
        assertTrue(texts.contains("Get started"));
        // While signed out, nothing is started without a tap.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startRoutesBySignInState() throws Exception {
        // A pending verification request routes launch to AuthenticationActivity.
        User.getSharedUser().userRequestedPhoneNumberVerification("+40700000001", "verification-1");
        Activity activity = launch();
        AppRun.idle(3000);
        next(activity, AuthenticationActivity.class);

        // With verification completed and the user signed in, the same launch routes to the
        // scanner instead.
        User.getSharedUser().userPhoneNumberVerificationCompleted();
        User.getSharedUser().userSignedIn();
        activity = launch();
        AppRun.idle(3000);
        Activity scanner = next(activity, TableMarkerScannerActivity.class);
        assertTrue(scanner.findViewById(R.id.showSideMenuButtonOverlay) != null && !scanner.isFinishing());
    }

    private static void swipe(View view, boolean toNext) {
        // Drags run horizontally at y 500, from x 900 to 100 for the next page and the reverse for
        // the previous one.
        float from = toNext ? 900 : 100;
        float to = toNext ? 100 : 900;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 500, 0));
        // Three events 20 apart, with a move through the midpoint, make a short quick drag that
        // the pager treats as a page change.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, to, 500, 0));
        AppRun.idle(1500);
    }

    @Test
    public void onboardingPagesSwipeAndTheirButtonsOpenTheNextScreens() throws Exception {
        Activity activity = launch();
        AppRun.idle(3000);
        View pages = activity.findViewById(R.id.onboardingContainer);
        int[] titles = {R.string.onboarding_page_request_bill_title, R.string.onboarding_page_earn_rewards_title,
                R.string.onboarding_page_call_waiter_title};
        // Three swipes from the first page show the later pages in this order.
        for (int title : titles) {
            swipe(pages, true);
            assertTrue(AppRun.visibleTexts(activity).contains(activity.getString(title)));
        }
        // A fourth swipe stays on the call-waiter page, so the pager stops at the end and does not
        // wrap.
        swipe(pages, true);
        assertTrue(AppRun.visibleTexts(activity).contains(activity.getString(R.string.onboarding_page_call_waiter_title)));
        swipe(pages, false);
        assertTrue(AppRun.visibleTexts(activity).contains(activity.getString(R.string.onboarding_page_earn_rewards_title)));

        AppRun.click(activity, "Sign in");
        // next consumes the started intent while onboarding stays, so its other buttons can still
        // be clicked.
        next(activity, AuthenticationActivity.class);

        AppRun.click(activity, "Get started");
        AppRun.click(activity, activity.getString(R.string.onboarding_sign_in_with_a_phone_number));
        Activity authentication = next(activity, AuthenticationActivity.class);
        assertTrue(AppRun.visibleTexts(authentication).contains(authentication.getString(R.string.authentication_request_send_verification_code)));
    }

    @Test
    public void permissionUsageScreenOpensTheDataAccessRationale() {
        // This is the intent the system's permission-usage screen sends for the camera group.
        Intent usage = new Intent(Intent.ACTION_VIEW_PERMISSION_USAGE_FOR_PERIOD)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(Intent.EXTRA_PERMISSION_GROUP_NAME, Manifest.permission_group.CAMERA);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(usage, PackageManager.MATCH_DEFAULT_ONLY);
        // Exactly one activity must answer, and it must be guarded by START_VIEW_PERMISSION_USAGE.
        assertEquals(1, found.size());
        ActivityInfo info = found.get(0).activityInfo;
        assertEquals(DataAccessRationaleActivity.class.getName(), info.name);
        assertEquals(Manifest.permission.START_VIEW_PERMISSION_USAGE, info.permission);

        // setClassName makes the intent explicit for the resolved activity.
        Activity rationale = Robolectric.buildActivity(DataAccessRationaleActivity.class, usage.setClassName(info.packageName, info.name)).setup().get();
        List<String> texts = AppRun.visibleTexts(rationale);
        assertTrue(texts.toString(), texts.contains(rationale.getString(R.string.camera_permission_reason)));
        // For the camera group, only the camera reason is listed.
        assertTrue(!texts.contains(rationale.getString(R.string.location_permission_reason)));

        // Replacing the extra with another group, microphone here, lists both the camera and
        // location reasons.
        usage.putExtra(Intent.EXTRA_PERMISSION_GROUP_NAME, "android.permission-group.MICROPHONE");
        texts = AppRun.visibleTexts(Robolectric.buildActivity(DataAccessRationaleActivity.class, usage).setup().get());
        assertTrue(texts.contains(rationale.getString(R.string.camera_permission_reason)));
        assertTrue(texts.contains(rationale.getString(R.string.location_permission_reason)));
    }
}
