/*
 * Checks the settings screen, meaning a toggle kept across a restart and the interface language,
 * and the info screen, meaning the version, terms, privacy and the support request. Choosing a
 * different language makes the app start again from onboarding. language() follows that restart by
 * hand: it captures the intent, sets resource qualifiers to match the chosen locale, builds the
 * onboarding activity and waits until it moves on to the scanner. The per-app locale outlives a
 * test, so the @After hook resets it and the default Locale. The support request is verified
 * through the host's staff/status page, which staffStatus reads.
 */
package ro.ixsalia.buzzey.sidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.ixsalia.buzzey.sidemenu.SideMenuRun.*;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.os.LocaleListCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.screens.onboarding.activity.OnboardingActivity;
import ro.ixsalia.buzzey.screens.side_menu.info.activity.InfoActivity;
import ro.ixsalia.buzzey.screens.side_menu.settings.activity.SettingsActivity;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.LanguageSetting;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;
import ro.ixsalia.buzzey.views.RoundedImageLabelView;

/** Settings and the interface language; the info screen: version, terms, privacy, support request. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "h1000dp")
public class SettingsInfoTest {

    @Before
    public void setUp() {
        signedOut();
    }

    /** The per-app language is kept by the system beyond one test: back to the device's. */
    @After
    public void deviceLanguage() {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
        // The JVM default locale is changed by each language switch too (language() asserts it),
        // so it is reset by hand as well.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void settingKeptAcrossRestartAndLanguageApplied() {
        TableMarkerScannerActivity scanner = AppRun.signInWithoutAccount();
        menu(scanner, "Settings");
        SettingsActivity settings = AppRun.next(scanner, SettingsActivity.class);
        // The row is looked up again after the click, because the RecyclerView may rebind its
        // rows.
        toggle(settings, "Ask for confirmation").performClick();
        assertFalse(toggle(settings, "Ask for confirmation").isChecked());
        settings.finish();

        // the app started again keeps the choice
        OnboardingActivity again = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // Onboarding waits before it moves on, and three seconds of idle covers that wait, the
        // same as in SideMenuRun.signIn; a signed-in user then lands on the scanner.
        AppRun.idle(3000);
        TableMarkerScannerActivity scanner2 = AppRun.next(again, TableMarkerScannerActivity.class);
        menu(scanner2, "Settings");
        settings = AppRun.next(scanner2, SettingsActivity.class);
        assertFalse(toggle(settings, "Ask for confirmation").isChecked());
        // A toggle that was never touched keeps its default after the restart.
        assertTrue(toggle(settings, "Remind me about calls to the waiter").isChecked());

        // the language in force chosen again: no restart
        AppRun.first(settings.findViewById(R.id.settingsRecycler), RoundedImageLabelView.class).performClick();
        AppRun.idle(300);
        assertTrue(AppRun.dialogTexts().containsAll(List.of("Română", "English", "Nederlands")));
        dialogButton("English").performClick();
        AppRun.idle(1000);
        // Choosing the language already in force starts no activity, so there is no restart.
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Romanian, Dutch, then English chosen: each time the app starts again in it, side menu included
        TableMarkerScannerActivity ro = language(settings, "Română", "ro");
        // The menu entry is named in the new language, which shows that the side menu follows the
        // switch.
        menu(ro, "Setări");
        TableMarkerScannerActivity nl = language(AppRun.next(ro, SettingsActivity.class), "Nederlands", "nl");
        menu(nl, "Instellingen");
        TableMarkerScannerActivity en = language(AppRun.next(nl, SettingsActivity.class), "English", "en");
        menu(en, "Settings");
    }

    /** Settings → interface language → the one named: the app starts again, in it, and reaches the scanner. */
    private static TableMarkerScannerActivity language(SettingsActivity settings, String name, String code) {
        AppRun.first(settings.findViewById(R.id.settingsRecycler), RoundedImageLabelView.class).performClick();
        AppRun.idle(300);
        dialogButton(name).performClick();
        Intent[] restart = new Intent[1];
        // The lambda can only capture effectively final variables, so the one-element array
        // carries the captured intent out of the wait.
        AppRun.waitUntil(() -> (restart[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(OnboardingActivity.class.getName(), restart[0].getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means the restart replaces the whole task, not just the
        // settings screen.
        assertTrue((restart[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // the system gives the app started again the per-app language it asked for (Robolectric's LocaleManager does not)
        RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().get(0).getLanguage());
        // The onboarding activity is built from the captured intent, so it starts with the same
        // flags as the real restart.
        OnboardingActivity restarted = Robolectric.buildActivity(OnboardingActivity.class, restart[0]).setup().get();
        assertEquals(code, restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(code, Locale.getDefault().getLanguage());
        // Resources, the JVM default locale and the stored setting must all agree on the chosen
        // code, for example "ro".
        assertEquals(code, LanguageSetting.getSettingValue(restarted));
        AppRun.idle(3000);
        return AppRun.next(restarted, TableMarkerScannerActivity.class);
    }

    @Test
    public void versionTermsPrivacyAndSupportRequest() throws Exception {
        TableMarkerScannerActivity scanner = AppRun.signInWithoutAccount();
        openMenu(scanner);
        scanner.findViewById(R.id.infoButton).performClick();
        InfoActivity info = AppRun.next(scanner, InfoActivity.class);
        // The version label is read as shown on the info screen.
        assertTrue(AppRun.visibleTexts(info).contains("v 1.0.1"));

        AppRun.click(info, "Terms of Service");
        AppRun.waitUntil(() -> AppRun.visibleTexts(info).contains(info.getString(R.string.terms_of_service_text)));
        info.getOnBackPressedDispatcher().onBackPressed();
        // The terms text has to disappear before the privacy link is clicked, so that back is
        // known to have closed the terms.
        AppRun.waitUntil(() -> !AppRun.visibleTexts(info).contains(info.getString(R.string.terms_of_service_text)));
        AppRun.click(info, "Privacy Policy");
        AppRun.waitUntil(() -> AppRun.visibleTexts(info).contains(info.getString(R.string.privacy_policy_text)));
        info.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idle(500);

        // too short a message can't be sent
        EditText message = info.findViewById(R.id.messageField);
        message.setText("hi");
        // The two-letter message "hi" is too short, so Send stays disabled.
        assertFalse(info.findViewById(R.id.sendButton).isEnabled());
        message.setText("The lamp at table 6 is broken");
        // the picker that Send opened cancelled: a category picked later with its own button sends nothing
        AppRun.click(info, "Send");
        AppRun.click(info, "Cancel");
        info.findViewById(R.id.categoriesButton).performClick();
        AppRun.click(info, "Problem");
        // This idle gives a wrongly sent request time to reach the host before the negative check
        // below.
        AppRun.idle(1000);
        // Picking a category with its own button must not send the message, and the typed text
        // stays in the field.
        assertFalse(staffStatus().contains("The lamp at table 6 is broken"));
        assertEquals("The lamp at table 6 is broken", message.getText().toString());
        AppRun.click(info, "Send");
        // an account without an e-mail address is asked for one
        waitForDialog("Add an e-mail address to your profile so we can answer you.");
        // Declining to add an e-mail address still sends the request, with the category chosen
        // earlier.
        AppRun.click(info, "Not now");
        AppRun.waitUntil(() -> staffStatus().contains("The lamp at table 6 is broken"));
        assertTrue(staffStatus().contains("\"category\":\"Problem\""));
        // The field is emptied once the request has been sent.
        assertEquals("", message.getText().toString());
    }

    private static SwitchCompat toggle(SettingsActivity settings, String name) {
        RecyclerView list = settings.findViewById(R.id.settingsRecycler);
        // Only rows that are attached as children of the RecyclerView are searched, so a setting
        // that is not laid out throws "no setting".
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i).findViewById(R.id.toggleSwitch);
        }
        throw new AssertionError("no setting " + name);
    }

    private static String staffStatus() {
        try {
            // An HTTP GET to the host's staff/status page; failures are rethrown as AssertionError
            // so that it can be used inside waitUntil lambdas.
            return new String(new URL(AppRun.host().rootUrl() + "staff/status").openStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
