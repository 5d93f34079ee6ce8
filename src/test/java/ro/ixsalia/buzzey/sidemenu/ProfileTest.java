/*
 * Drives the profile details screen against the test host, and checks each change both on screen
 * and where the server or the shared User keeps it. Setup signs out, signs in through
 * AppRun.signInWithoutAccount, opens the screen from the side menu and keeps its
 * ActivityController, so a test can pause and resume it around the media picker. Most edits follow
 * the same order: done focuses, types and presses Done, then settled waits until no progress text
 * is left. serverDetails and status read the server's state over plain HTTP, apart from the app's
 * own requests.
 */
package ro.ixsalia.buzzey.sidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.ixsalia.buzzey.sidemenu.SideMenuRun.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.media_selection_helper.SelectMediaActivity;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.side_menu.profile_details.activity.ProfileDetailsActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;

/** Profile details (name, status, birthday, gender, picture); e-mail and phone; deleting the account. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "h1000dp")
public class ProfileTest {
    /**
     * Kept so the phone test can reopen the side menu once the profile screen is finished.
     */
    private TableMarkerScannerActivity scanner;
    /**
     * Holds the profile screen's lifecycle, which pictureChosenThenRemoved pauses while the media
     * picker is in front.
     */
    private ActivityController<ProfileDetailsActivity> controller;
    private ProfileDetailsActivity profile;

    @Before
    public void setUp() {
        signedOut();
        scanner = AppRun.signInWithoutAccount();
        menu(scanner, "Profile details");
        // The started intent is taken from the scanner's shadow rather than through AppRun.next,
        // so the test builds the activity itself and keeps its controller.
        Intent intent = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ProfileDetailsActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ProfileDetailsActivity.class, intent).setup();
        profile = controller.get();
        // Lets the screen's first load of the account details finish before any test types.
        settled();
    }

    @Test
    public void nameStatusBirthdayAndGenderReadBackFromTheServer() throws Exception {
        done(R.id.username, "Ioana Pop");
        done(R.id.userStatus, "Tea, please");
        AppRun.click(profile, "Date of birth");
        DatePicker picker = AppRun.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class);
        // DatePicker months count from zero, so month 2 is March: the server gets 1991-03-14 and
        // the row shows March 14, 1991.
        picker.updateDate(1991, 2, 14);
        AppRun.click(profile, "OK");
        settled();
        AppRun.click(profile, "Male");
        settled();
        // serverDetails returns the raw response body, so this string has to match the server's
        // field order and format exactly.
        assertEquals("{\"Success\":{\"email\":\"\",\"name\":\"Ioana Pop\",\"about\":\"Tea, please\",\"date_of_birth\":\"1991-03-14\",\"gender\":0}}",
                serverDetails());
        assertTrue(AppRun.visibleTexts(profile).containsAll(List.of("March 14, 1991", "Female")));

        // an empty name is refused: the row shows the name again and nothing is sent
        done(R.id.username, "");
        assertEquals("Ioana Pop", ((EditText) profile.findViewById(R.id.username)).getText().toString());
        assertTrue(serverDetails().contains("\"name\":\"Ioana Pop\""));
    }

    @Test
    public void pictureChosenThenRemoved() throws Exception {
        // The icon lives at API_CLIENT_ICONS_URL followed by the user id and ".jpg"; a 404 means
        // no picture has been uploaded yet.
        String icon = Constants.Api.API_CLIENT_ICONS_URL + User.getSharedUser().getUserId() + ".jpg";
        assertEquals(404, status(icon));
        profile.findViewById(R.id.profilePicture).performClick();
        AppRun.click(profile, "Choose an existing picture");
        SelectMediaActivity media = AppRun.next(profile, SelectMediaActivity.class);
        // The profile screen is paused while the media activity is in front, as a device would do;
        // it is resumed only after the media activity finishes.
        controller.pause();
        // the system photo picker answers with the picture the user chose
        Intent picker = shadowOf(media).getNextStartedActivityForResult().intent;
        File file = new File(media.getCacheDir(), "chosen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // A 2×2 ARGB bitmap built from four pixel colours; PNG is lossless, so the quality
            // argument of 100 has no effect.
            Bitmap.createBitmap(new int[]{Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW}, 2, 2, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(media).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppRun.waitUntil(media::isFinishing);
        controller.resume();
        // The upload runs in the background, so the icon URL is polled until it answers 200.
        AppRun.waitUntil(() -> status(icon) == 200);
        settled();

        profile.findViewById(R.id.profilePicture).performClick();
        AppRun.click(profile, "Remove the picture");
        // Removal is checked on the server only: the icon URL goes back to 404.
        AppRun.waitUntil(() -> status(icon) == 404);
    }

    @Test
    public void emailChangedAfterFirebaseSendsTheLink() throws Exception {
        // a malformed address is refused with the app's message
        done(R.id.informationItemField, "ana@");
        waitForDialog("This e-mail address is not valid.");
        AppRun.click(profile, "Close");
        // A refused address leaves no pending new address on the shared User.
        assertNull(User.getSharedUser().getNewEmailAddress());

        done(R.id.informationItemField, "ioana@example.com");
        waitForDialog("Check your e-mail");
        AppRun.click(profile, "OK");
        settled();
        assertEquals("ioana@example.com", User.getSharedUser().getEmailAddress());
        // The new address is read back from the server, not only from the app's shared User.
        assertTrue(serverDetails().contains("\"email\":\"ioana@example.com\""));
        // unconfirmed until the link is opened: shown in red
        assertEquals(Color.RED, ((EditText) profile.findViewById(R.id.informationItemField)).getCurrentTextColor());
    }

    @Test
    public void phoneNumberLinkedWithTheSmsCode() {
        chooseRomania(profile);
        done(R.id.phone_number_field, "733000001");
        // The PIN typed next always differs from PhoneAuthProvider.lastSentCode(): it is 111111
        // when the sent code is 000000, and 000000 otherwise.
        AppRun.click(profile, "Yes, it's correct");
        // a mistyped code is refused
        typePIN("000000".equals(PhoneAuthProvider.lastSentCode()) ? "111111" : "000000");
        waitForDialog("Your phone number could not be changed.");
        AppRun.click(profile, "Close");
        settled();
        // After the refusal the phone number is still the empty one the account began with.
        assertEquals("", User.getSharedUser().getPhoneNumber());

        chooseRomania(profile);
        done(R.id.phone_number_field, "733000001");
        AppRun.click(profile, "Yes, it's correct");
        typePIN(PhoneAuthProvider.lastSentCode());
        waitForDialog("Your phone number has been changed.");
        AppRun.click(profile, "OK");
        settled();
        // The Romania country code +40 is joined with the typed 733000001 into +40733000001.
        assertEquals("+40733000001", User.getSharedUser().getPhoneNumber());
        // The host now finds the same account id under the new number.
        assertEquals(User.getSharedUser().getUserId(), AppRun.host().accountId("+40733000001"));
        // the side menu no longer asks for a phone number
        profile.finish();
        openMenu(scanner);
        assertEquals(View.GONE, scanner.findViewById(R.id.linkPhoneNumberTextView).getVisibility());
    }

    @Test
    public void accountDeletedAndSignedOut() {
        profile.findViewById(R.id.deleteAccountButton).performClick();
        // the delete button is held back for a few seconds
        assertTrue(AppRun.dialogTexts().contains("Your account and all its data will be deleted. This can't be undone."));
        assertFalse(dialogButton("Delete the account").isEnabled());
        // An idle of 5100 ms outlasts the time the delete button is held back, so the click below
        // reaches an enabled button.
        AppRun.idle(5100);
        dialogButton("Delete the account").performClick();
        waitForDialog("Your account has been deleted.");
        AppRun.click(profile, "OK");
        AppRun.waitUntil(profile::isFinishing);
        assertFalse(User.getSharedUser().isSignedIn());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The host's lookup by the device UUID key answers -1 once the account is deleted.
        assertEquals(-1, AppRun.host().accountId("UUID:" + User.getSharedUser().getUUID()));
    }

    @Test
    public void refusedDeletionShowsTheError() {
        // The host is told to fail the next DeleteAccount.php call, so the app's error path runs.
        AppRun.host().failNextCall("DeleteAccount.php");
        profile.findViewById(R.id.deleteAccountButton).performClick();
        AppRun.idle(5100);
        dialogButton("Delete the account").performClick();
        settled();
        assertTrue(AppRun.dialogTexts().contains("Server error"));
        // The success text must not appear after the failed call.
        assertFalse(AppRun.dialogTexts().contains("Your account has been deleted."));
    }

    /** Picks Romania in the country list of the phone number row. */
    private static void chooseRomania(Activity activity) {
        // The CountryCodePicker opens its country dialog through its click-consumer view; the
        // idles let the dialog show and the search filter apply.
        activity.findViewById(R.id.country_code_picker).findViewById(com.hbb20.R.id.rlClickConsumer).performClick();
        AppRun.idle(300);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(com.hbb20.R.id.editText_search)).setText("Romania");
        AppRun.idle(300);
        AppRun.click(activity, "Romania (RO)");
    }

    /** Types into the field and presses the keyboard's Done. */
    private void done(int field, String text) {
        EditText editText = profile.findViewById(field);
        // The field gets focus and a short idle before the text is set, so the screen's focus
        // handling has run before the edit.
        editText.requestFocus();
        AppRun.idle(100);
        editText.setText(text);
        // Sending IME_ACTION_DONE runs the same editor-action handler as the keyboard's Done key.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settled();
    }

    /** Waits until no request of the screen runs. */
    private void settled() {
        AppRun.idle(200);
        // Any dialog text that ends in an ellipsis is taken as a request still running; the 200 ms
        // idle first gives such a request time to show its dialog.
        AppRun.waitUntil(() -> AppRun.dialogTexts().stream().noneMatch(t -> t.endsWith("…")));
    }

    /** The account's details as the server holds them (GetDetails with the app's credentials). */
    private static String serverDetails() throws Exception {
        User user = User.getSharedUser();
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.Api.GET_DETAILS).openConnection();
        // setDoOutput turns the request into a POST with a form body; both values are URL-encoded
        // so that characters such as "+" or "@" reach the server unchanged.
        connection.setDoOutput(true);
        connection.getOutputStream().write(("clientEmailOrPhone=" + URLEncoder.encode(user.getAuthenticationIdentifier(), "UTF-8")
                + "&clientPassword=" + URLEncoder.encode(user.getUserPassword(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static int status(String url) {
        try {
            // Failures are rethrown as AssertionError, an unchecked type, so status can be called
            // inside the lambdas passed to AppRun.waitUntil.
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
