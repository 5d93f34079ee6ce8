package ro.ixsalia.buzzey.server;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.FirebaseHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientProfileAPIHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientSessionsAPIHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.onboarding.activity.OnboardingActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.ApiResponseListener;
import replacementserver.ReplacementServer;

/** Steps the server API tests share: the app's first screen as host, signing in as the app does, waiting for a reply. */
final class ApiRun {
    static ReplacementServer server;
    static OnboardingActivity host;

    private ApiRun() {}

    /** The replacement server and the app's first screen, on a device where nobody is signed in. */
    static void open() {
        server = AppRun.host();
        FirebaseHelper.signOut();
        User.getSharedUser().userSignedOut();
        RestaurantTableSession.resetSharedSession();
        host = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
    }

    /** A callback's arguments, once it has run. */
    static final class Reply implements ApiResponseListener {
        volatile Object[] args;

        void set(Object... values) { args = values; }

        @Override public void onSuccess(Object result) { set("success", result); }

        @Override public void onError(Object result) { set("error", result); }
    }

    interface Call { void start(Reply reply); }

    /** Starts a call and runs the app until its callback has run; returns the callback's arguments. */
    static Object[] await(Call call) {
        Reply reply = new Reply();
        call.start(reply);
        AppRun.waitUntil(() -> reply.args != null);
        return reply.args;
    }

    /** A task callback (any interface) that records which of its methods ran, and with what. */
    static <T> T callback(Class<T> type, Reply reply) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> { reply.set(method.getName(), args == null ? null : args[0]); return null; }));
    }

    /** "Continue without an account": Firebase anonymous sign-in, then UUIDAuthentication with a new device UUID. */
    static User signInAnonymously() {
        String uuid = "UUID:" + UUID.randomUUID().toString().toUpperCase(Locale.US);
        assertNull(await(r -> FirebaseHelper.signInAnonymously(host, (firebaseUser, error) ->
                ClientProfileAPIHelper.authenticateAnonymousUser(host, uuid, r::set)))[0]);
        return User.getSharedUser();
    }

    /** Phone sign-in: the SMS code, Firebase sign-in, a fresh ID token, then FirebaseTokenAuthentication. */
    static User signInWithPhone(String phone) {
        Object[] sent = await(r -> FirebaseHelper.requestVerification(phone, host, r::set));
        await(r -> FirebaseHelper.signIn(PhoneAuthProvider.getCredential((String) sent[1], PhoneAuthProvider.lastSentCode()), host, r::set));
        Object[] token = await(r -> FirebaseHelper.getNewIdTokenForCurrentUser(host, r::set));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertNull(await(r -> ClientProfileAPIHelper.authenticateUser(host, uid, phone, User.getSharedUser().getUUID(), (String) token[0], r::set))[0]);
        return User.getSharedUser();
    }

    /** What the session screen does after a scan of restaurant,table: STARTING, StartSession, STARTED. */
    static RestaurantTableSession startSession(int restaurantId, int tableId) throws Exception {
        RestaurantTableSession session = RestaurantTableSession.getSharedSession();
        session.initializeWithRestaurantId(restaurantId, tableId);
        session.sessionStarting();
        Object[] r = await(reply -> ClientSessionsAPIHelper.startClientSession(host, restaurantId, tableId, reply::set));
        assertNull(r[7]);
        session.sessionStartedWithRestaurantName((String) r[0], (Integer) r[1], (String) r[2], ((List<?>) r[3]).toArray(new String[0]),
                (String) r[4], (RestaurantTableSession.TableType) r[5]);
        return session;
    }

    /** Deletes the signed-in account on the server, so the credentials the app keeps are refused from now on. */
    static void deleteAccount() {
        assertNull(await(r -> ClientProfileAPIHelper.deleteAccount(host, r::set))[0]);
    }

    /** Runs a call whose credentials the server refuses and checks the app's re-authentication dialog shows. */
    static void assertAuthenticationDialog(Runnable call) {
        String message = host.getString(R.string.server_error_authentication_failed);
        call.run();
        AppRun.waitUntil(() -> shownDialog(message) != null);
        shownDialog(message).dismiss();
    }

    private static Dialog shownDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppRun.texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    static void assertContains(String expected, Object actual) {
        assertTrue("\"" + actual + "\" should contain \"" + expected + "\"", String.valueOf(actual).contains(expected));
    }
}
