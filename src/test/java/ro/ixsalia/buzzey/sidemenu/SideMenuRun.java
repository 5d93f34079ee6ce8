package ro.ixsalia.buzzey.sidemenu;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;

import com.chaos.view.PinView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;


import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.authentication.activity.AuthenticationActivity;
import ro.ixsalia.buzzey.screens.onboarding.activity.OnboardingActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;

/** Test side of the side-menu jobs: signing in as a seed account, the drawer, dialogs. */
final class SideMenuRun {

    /** A signed-out app (Firebase stand-in and User cleared), as after "Sign out". */
    static void signedOut() {
        AppRun.host();
        FirebaseAuth.getInstance().signOut();
        User.getSharedUser().userSignedOut();
        User.getSharedUser().loadPersistedData();
        RestaurantTableSession.resetSharedSession();
        Segue.getSharedSegue().allowPerformingLaterSegues();
    }

    /** From the app's start, "Sign in" with a Romanian number: the "SMS" code (or, for a kiosk, the passcode) typed in. */
    static TableMarkerScannerActivity signIn(String number, String code) {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        AppRun.idle(3000);
        AppRun.click(onboarding, "Sign in");
        AuthenticationActivity auth = AppRun.next(onboarding, AuthenticationActivity.class);
        auth.findViewById(R.id.country_code_picker).findViewById(com.hbb20.R.id.rlClickConsumer).performClick();
        AppRun.idle(300);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) ((EditText) dialog.findViewById(com.hbb20.R.id.editText_search)).setText("Romania");
        }
        AppRun.idle(300);
        AppRun.click(auth, "Romania (RO)");
        ((EditText) auth.findViewById(R.id.phone_number_field)).setText(number);
        AppRun.click(auth, "Send verification code");
        AppRun.idle(500);
        AppRun.click(auth, "Yes, it's correct");
        AppRun.idle(1000);
        ((EditText) auth.findViewById(R.id.pinView)).setText(code != null ? code : PhoneAuthProvider.lastSentCode());
        return AppRun.next(auth, TableMarkerScannerActivity.class);
    }

    /** Ana (seed account 42, +40712345678) signed in with her phone. */
    static TableMarkerScannerActivity signInAsAna() {
        return signIn("712345678", null);
    }

    /** Taps the menu button and lets the drawer slide in. */
    static void openMenu(Activity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // a menu closed by a tap first slides out
        slide(drawer);
        activity.findViewById(R.id.showSideMenuButton).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
    }

    /** Steps the drawer's slide until it rests (a device steps it when drawing frames, which Robolectric does not). */
    private static void slide(DrawerLayout drawer) {
        View menu = drawer.findViewById(R.id.sideMenuNavigationView);
        for (int still = 0; still < 3; ) {
            float x = menu.getX();
            drawer.computeScroll();
            AppRun.idle(20);
            still = x == menu.getX() ? still + 1 : 0;
        }
    }

    /** Opens the menu and taps one of its entries. */
    static void menu(Activity activity, String entry) {
        openMenu(activity);
        AppRun.click(activity, entry);
    }

    /** Types a PIN into the PIN prompt shown. */
    static void typePIN(String pin) {
        AppRun.waitUntil(() -> AppRun.dialogTexts().contains("Cancel"));
        PinView pinView = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) pinView = AppRun.first(dialog.getWindow().getDecorView(), PinView.class);
        }
        assertTrue("no PIN prompt", pinView != null);
        pinView.setText(pin);
        AppRun.idle(100);
    }

    /** The button of the dialog shown that bears the text. */
    static View dialogButton(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ViewGroup buttons = dialog.isShowing() ? dialog.findViewById(R.id.buttonsContainer) : null;
            for (int i = 0; buttons != null && i < buttons.getChildCount(); i++) {
                if (AppRun.texts(buttons.getChildAt(i)).contains(text)) return AppRun.first(buttons.getChildAt(i), Button.class);
            }
        }
        throw new AssertionError("no dialog button " + text);
    }

    /** Waits until a dialog shows the text. */
    static void waitForDialog(String text) {
        AppRun.waitUntil(() -> AppRun.dialogTexts().contains(text));
    }
}
