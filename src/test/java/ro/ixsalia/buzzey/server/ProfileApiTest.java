package ro.ixsalia.buzzey.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ro.ixsalia.buzzey.server.ApiRun.await;
import static ro.ixsalia.buzzey.server.ApiRun.host;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientProfileAPIHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.UserSupportAPIHelper;
import ro.ixsalia.buzzey.model.user.User;

/** ClientProfileAPIHelper and UserSupportAPIHelper against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileApiTest {

    @Before
    public void open() {
        ApiRun.open();
    }

    @Test
    public void signInRoutesAndTheirRefusals() {
        User anonymous = ApiRun.signInAnonymously();
        assertTrue(anonymous.getUserId() > 0);
        assertTrue(anonymous.getAuthenticationIdentifier().startsWith("UUID:"));
        assertEquals("", anonymous.getUserName());

        User ana = ApiRun.signInWithPhone("+40712345678");
        assertEquals(42, ana.getUserId());
        assertEquals("Ana Popescu", ana.getUserName());
        assertEquals("+40712345678", ana.getAuthenticationIdentifier());
        assertEquals(User.Gender.FEMALE, ana.getGender());
        // an ID token of another Firebase user
        assertEquals("Invalid Firebase token", await(r -> ClientProfileAPIHelper.authenticateUser(host,
                "another-uid", "+40712345678", ana.getUUID(), "stub-id-token:some-uid:+40712345678", r::set))[0]);

        assertNull(await(r -> ClientProfileAPIHelper.authenticateKioskUser(host, "kiosk:777", "123456", r::set))[0]);
        assertEquals(44, User.getSharedUser().getUserId());
        assertTrue(User.getSharedUser().isKioskUser());
        assertEquals("Invalid passcode", await(r -> ClientProfileAPIHelper.authenticateKioskUser(host, "kiosk:777", "000000", r::set))[0]);
    }

    @Test
    public void profileEditsSupportAndDeletion() throws Exception {
        User user = ApiRun.signInAnonymously();
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        assertNull(await(r -> ClientProfileAPIHelper.updateDetails(host, icon, false, "Mara", "Tea", new LocalDate(1995, 3, 4), User.Gender.FEMALE, r::set))[0]);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.JPEG, 100, sent);
        try (InputStream in = new URL(Constants.Api.API_CLIENT_ICONS_URL + user.getUserId() + ".jpg").openStream()) {
            assertArrayEquals(sent.toByteArray(), in.readAllBytes());
        }
        assertNull(await(r -> ClientProfileAPIHelper.updateEmailAddress(host, "mara@example.com", r::set))[0]);
        // the server's copy, read back into the app's user
        assertNull(await(r -> ClientProfileAPIHelper.getDetails(host, r::set))[0]);
        assertEquals("Mara", user.getUserName());
        assertEquals("Tea", user.getAbout());
        assertEquals(new LocalDate(1995, 3, 4), user.getDateOfBirth());
        assertEquals("mara@example.com", user.getEmailAddress());

        // a phone number another account holds, then a free one, which becomes the identifier at once
        assertEquals("Phone number already in use", await(r -> ClientProfileAPIHelper.updatePhoneNumber(host, "+40712345678", r::set))[0]);
        String phone = "+4075" + (1000000 + user.getUserId());
        assertNull(await(r -> ClientProfileAPIHelper.updatePhoneNumber(host, phone, r::set))[0]);
        assertEquals(phone, user.getAuthenticationIdentifier());
        assertNull(await(r -> ClientProfileAPIHelper.getDetails(host, r::set))[0]);

        Object[] support = await(r -> UserSupportAPIHelper.sendSupportRequest(host, "Question", "Where is the menu?", r::set));
        assertTrue((Integer) support[0] > 0);
        assertNull(support[1]);
        assertEquals("Invalid category", await(r -> UserSupportAPIHelper.sendSupportRequest(host, "Spam", "Hi", r::set))[1]);

        ApiRun.deleteAccount();
        ApiRun.assertAuthenticationDialog(() -> ClientProfileAPIHelper.getDetails(host, error -> { }));
        ApiRun.assertAuthenticationDialog(() -> UserSupportAPIHelper.sendSupportRequest(host, "Problem", "Locked out", (id, error) -> { }));
    }
}
