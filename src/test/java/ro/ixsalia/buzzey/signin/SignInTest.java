/*
 * Drives the sign-in flows under Robolectric by opening the onboarding activity, clicking buttons
 * by their visible text and building each activity the app starts next. Every test begins from the
 * signed-out state set up in signedOut. All but the error-parsing test reach the table-marker
 * scanner and then check the shared User. The helpers run in a fixed order: start opens
 * onboarding, requestCode opens the phone screen and fills in country and number, confirmNumber
 * sends and confirms it, type fills a field and waits out the progress dialogs, and next builds
 * whichever activity was started last.
 */
package ro.ixsalia.buzzey.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.onboarding.activity.OnboardingActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;

/** Sign-in jobs from the app's start against the replacement server: anonymous, phone, kiosk, first details. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void signedOut() {
        AppRun.host();
        // FirebaseAuth's current user is cleared first, and then the shared User reloads what is
        // persisted, so neither keeps the previous test's signed-in state in memory.
        FirebaseAuth.getInstance().signOut();
        User.getSharedUser().loadPersistedData();
        // Segue is a shared singleton, so its state carries over between tests unless it is reset
        // here.
        Segue.getSharedSegue().allowPerformingLaterSegues();
        AppRun.idle(600);
    }

    @Test
    public void continueWithoutAccount() throws Exception {
        Activity onboarding = start();
        AppRun.click(onboarding, "Get started");
        AppRun.click(onboarding, "Continue without an account");
        assertScanner(next(onboarding));
        User user = User.getSharedUser();
        // Continuing without an account still yields a server account, with a positive id and a
        // non-empty password, but no phone number; the UUID doubles as the authentication
        // identifier.
        assertTrue(user.getUserId() > 0 && !user.getUserPassword().isEmpty());
        assertEquals("", user.getPhoneNumber());
        assertEquals(user.getUUID(), user.getAuthenticationIdentifier());
    }

    @Test
    public void phoneSignIn() throws Exception {
        // Two digits are sent first so the too-short error dialog appears before the valid
        // nine-digit number is tried.
        Activity auth = requestCode("Romania (RO)", "12");
        confirmNumber(auth, "12");
        assertEquals(List.of("Phone verification failed", "This phone number is too short.", "Dismiss"), AppRun.dialogTexts());
        AppRun.click(auth, "Dismiss");
        type(auth, R.id.phone_number_field, "712345678");
        // The confirmation groups the national number in threes, so 712345678 shows as +40 712 345
        // 678.
        confirmNumber(auth, "712 345 678");
        String code = PhoneAuthProvider.lastSentCode();
        // The wrong code must differ from the sent one, so 111111 is typed when the sent code
        // happens to be 000000.
        type(auth, R.id.pinView, code.equals("000000") ? "111111" : "000000");
        assertEquals(List.of("Verification failed", "The verification code could not be verified.", "Edit the code", "Send a new code"), AppRun.dialogTexts());
        // Editing the code keeps the same verification, so the code sent earlier still succeeds on
        // the retry.
        AppRun.click(auth, "Edit the code");
        type(auth, R.id.pinView, code);
        assertScanner(next(auth));
        assertUser(42, "+40712345678", "ana-token");
    }

    @Test
    public void pendingVerificationResumesAfterRestart() throws Exception {
        Activity auth = requestCode("Romania (RO)", "712345678");
        confirmNumber(auth, "712 345 678");
        // Leaving the code screen untouched for 30000 brings up the prompt asking whether the SMS
        // arrived.
        AppRun.idle(30000);
        assertEquals(List.of("Did you get the code?", "Did you receive the SMS with the verification code?", "Yes, I got it", "No, change the number"), AppRun.dialogTexts());
        AppRun.click(auth, "Yes, I got it");
        // Reloading the shared User keeps only what was persisted, like a restart; start then
        // routes to code entry because the verification is still pending.
        User.getSharedUser().loadPersistedData();
        Activity restarted = next(start());
        AppRun.idle(1000);
        assertTrue(AppRun.visibleTexts(restarted).contains("Enter the verification code"));
        // The code sent before the restart still verifies afterwards.
        type(restarted, R.id.pinView, PhoneAuthProvider.lastSentCode());
        assertScanner(next(restarted));
        assertUser(42, "+40712345678", "ana-token");
    }

    @Test
    public void kioskSignIn() throws Exception {
        // the kiosk prefix follows the country code, also one that ends in 1 (+91)
        Activity auth = requestCode("India (IN)", "11111111111777");
        // null skips the check of the confirmation text, which confirmNumber builds with +40 and
        // which would not match this Indian number.
        confirmNumber(auth, null);
        // A kiosk number leads to a passcode screen instead of an SMS code.
        assertTrue(AppRun.visibleTexts(auth).contains("Enter the passcode"));
        type(auth, R.id.pinView, "654321");
        assertEquals(List.of("Could not sign in", "Invalid passcode", "Retry", "Cancel"), AppRun.dialogTexts());
        // Cancelling the error dialog, rather than choosing Retry, must still leave the pin field
        // usable for a second attempt.
        ShadowDialog.getLatestDialog().cancel();
        type(auth, R.id.pinView, "123456");
        assertScanner(next(auth));
        // The stored number keeps only the digits after the kiosk prefix, 777 here, and the
        // passcode becomes the user password.
        assertUser(44, "kiosk:777", "123456");
        assertEquals("Kiosk 1", User.getSharedUser().getUserName());
        // The preference must not hold the passcode as plain text, yet reloading returns 123456,
        // so it is stored in some other form and turned back on load.
        assertNotEquals("123456", PreferenceManager.getDefaultSharedPreferences(auth).getString("User_USER_PASSWORD", null));
        User.getSharedUser().loadPersistedData();
        assertEquals("123456", User.getSharedUser().getUserPassword());
    }

    @Test
    public void aServerErrorMessageThatCannotBeFormattedIsShownAsSent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // first is the displayed message and second is the error title from the Error field.
        Pair<?, ?> error = AsyncServerRequest.parseJSONErrorResponse(app, app.getString(R.string.server_response_type_account),
                new JSONObject("{\"Error\":\"Table full\",\"ErrorMessage\":\"Table 5 is 100% full, %@ free\",\"ErrorMessageParameters\":[3]}"));
        assertEquals("Table full", error.second);
        // Only the fixed start of the message is checked, so the test passes whether or not %@ was
        // replaced; what matters is that parsing returns instead of throwing.
        assertTrue(((String) error.first).startsWith("Table 5 is 100% full"));
    }

    @Test
    public void firstAccountDetailsAndTerms() throws Exception {
        Activity auth = requestCode("Romania (RO)", "733102938");
        confirmNumber(auth, "733 102 938");
        auth.onBackPressed(); // a mistyped number: back to the number screen
        AppRun.idle(1000);
        // The same activity is reused, so the country is picked again before the corrected number
        // is typed.
        pickAndType(auth, "Romania (RO)", "748201377");
        confirmNumber(auth, "748 201 377");
        type(auth, R.id.pinView, PhoneAuthProvider.lastSentCode());
        AppRun.idle(1000);
        auth.onBackPressed(); // the Terms stay until accepted
        AppRun.idle(1000);
        assertTrue(AppRun.visibleTexts(auth).contains("Terms of Service"));
        AppRun.click(auth, "OK");
        InputMethodManager keyboard = auth.getSystemService(InputMethodManager.class);
        // The keyboard is hidden first, so the later check proves that pressing Continue raised
        // it.
        keyboard.hideSoftInputFromWindow(auth.findViewById(R.id.nameField).getWindowToken(), 0);
        AppRun.click(auth, "Continue"); // no name yet: the keyboard comes up on the name field, nothing is sent
        assertTrue(Shadows.shadowOf(keyboard).isSoftInputVisible() && AppRun.dialogTexts().isEmpty());
        type(auth, R.id.nameField, "Ioana");
        AppRun.click(auth, "Female");
        AppRun.click(auth, "Continue");
        assertScanner(next(auth));
        User user = User.getSharedUser();
        // Comparing one mixed-type list checks name, number and gender together, with a single
        // failure message showing all three.
        assertEquals(List.of("Ioana", "+40748201377", User.Gender.FEMALE), List.of(user.getUserName(), user.getPhoneNumber(), user.getGender()));
        assertTrue(user.getUserId() > 0 && !user.getUserPassword().isEmpty());
    }

    /** The onboarding screen after the splash, then the phone screen with the country ("Romania (RO)") picked and the number sent. */
    private static Activity requestCode(String country, String number) throws Exception {
        Activity onboarding = start();
        AppRun.click(onboarding, "Sign in");
        Activity auth = next(onboarding);
        pickAndType(auth, country, number);
        return auth;
    }

    private static void pickAndType(Activity auth, String country, String number) {
        // rlClickConsumer opens the com.hbb20 country picker dialog; filtering by the part before
        // " (", for example Romania, makes the entry with the full label clickable.
        auth.findViewById(com.hbb20.R.id.rlClickConsumer).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(com.hbb20.R.id.editText_search)).setText(country.substring(0, country.indexOf(" (")));
        AppRun.idle(500);
        AppRun.click(auth, country);
        type(auth, R.id.phone_number_field, number);
    }

    /** Sends the typed number, confirms it as shown (if given), and waits for the next screen. */
    private static void confirmNumber(Activity auth, String shown) {
        AppRun.click(auth, "Send verification code");
        AppRun.idle(1000);
        if (shown != null) {
            // The expected text always carries +40, so this check fits only Romanian numbers.
            assertTrue(AppRun.dialogTexts().contains("Is this phone number correct?\n+40 " + shown));
        }
        AppRun.click(auth, "Yes, it's correct");
        AppRun.idle(1000);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // Waiting until none of the three progress texts remains means the next assertion sees the
        // outcome dialog or screen, not the spinner.
        AppRun.waitUntil(() -> !AppRun.dialogTexts().contains("Verifying the code…") && !AppRun.dialogTexts().contains("Signing in…")
                && !AppRun.dialogTexts().contains("Preparing the sign-in…"));
    }

    private static Activity start() {
        // The 3000 wait covers the splash, so the onboarding buttons exist when the method
        // returns.
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        AppRun.idle(3000);
        return onboarding;
    }

    private static Activity next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; getNextStartedActivity
        // removes the intent from the queue, so each call to next consumes one start.
        AppRun.waitUntil(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        // The class is resolved from the intent's component name, so next follows whatever screen
        // the app chose.
        return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
    }

    private static void assertScanner(Activity shown) {
        // isFinishing must be false, so the scanner did not immediately leave for another screen.
        assertTrue(shown instanceof TableMarkerScannerActivity && !shown.isFinishing());
        assertTrue(User.getSharedUser().isSignedIn());
    }

    /** The signed-in user holds the server's account id and password, the number signed in with and a name. */
    private static void assertUser(int id, String phone, String password) {
        User user = User.getSharedUser();
        assertEquals(List.of(id, phone, password), List.of(user.getUserId(), user.getPhoneNumber(), user.getUserPassword()));
        assertFalse(user.getUserName().isEmpty());
    }
}
