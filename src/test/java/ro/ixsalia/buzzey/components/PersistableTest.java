/*
 * Each test changes a shared instance of User, RestaurantTableSession, CallWaiterRequest or
 * LastRestaurantTableOrder, which stores its values. It then reads them back through a fresh
 * instance's loadPersistedData, or a shared reload. Values that went in must come back unchanged.
 * Sign-out, a shared reset and clear must each leave defaults on the next load, without touching
 * the values kept by other objects. The values are read from the app's default shared preferences,
 * so what one test leaves there can be seen by the next unless it resets first.
 */
package ro.ixsalia.buzzey.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.preference.PreferenceManager;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.session_requests.CallWaiterRequest;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.LastRestaurantTableOrder;

/** Persistable through its implementers: what they store is what a new instance loads, and what they clear is gone. */
@RunWith(RobolectricTestRunner.class)
public class PersistableTest {

    @Test
    public void userDetailsAreStoredAndSignOutClearsAllButTheUUIDAndOtherObjectsValues() throws Exception {
        // A STARTING session is stored before sign-out, so the test can show that signing out
        // leaves another object's stored state alone.
        RestaurantTableSession.resetSharedSession();
        RestaurantTableSession.getSharedSession().sessionStarting();
        User user = User.getSharedUser();
        // The arguments, in order: UUID, user id, email, phone, password, name, about, date of
        // birth, gender.
        user.userDetailsEdited("UUID:ABC-1", 42, "ana@example.com", "+40712345678", "secret", "Ana", "regular",
                new LocalDate(1990, 5, 17), User.Gender.FEMALE);
        user.userSignedIn();

        // A new User, not the shared one, so that every value below comes from storage rather than
        // memory.
        User stored = new User();
        stored.loadPersistedData();
        assertTrue(stored.isSignedIn());
        assertEquals(42, stored.getUserId());
        assertEquals("ana@example.com", stored.getEmailAddress());
        assertEquals("+40712345678", stored.getPhoneNumber());
        assertEquals("Ana", stored.getUserName());
        assertEquals("regular", stored.getAbout());
        assertEquals(new LocalDate(1990, 5, 17), stored.getDateOfBirth());
        assertEquals(User.Gender.FEMALE, stored.getGender());
        assertEquals("secret", stored.getUserPassword());
        assertEquals("UUID:ABC-1", stored.getUUID());
        // stored under "<instance key>_<key name>", the password only encoded
        assertNotEquals("secret", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("User_USER_PASSWORD", "secret"));

        user.userSignedOut();
        User cleared = new User();
        cleared.loadPersistedData();
        assertFalse(cleared.isSignedIn());
        assertEquals(0, cleared.getUserId());
        assertNull(cleared.getUserName());
        assertNull(cleared.getPhoneNumber());
        assertNull(cleared.getUserPassword());
        // After clearing, the gender loads as MALE rather than null.
        assertEquals(User.Gender.MALE, cleared.getGender());
        // The UUID survives sign-out, unlike the other user details.
        assertEquals("UUID:ABC-1", cleared.getUUID());
        RestaurantTableSession session = new RestaurantTableSession();
        session.loadPersistedData();
        assertEquals(RestaurantTableSession.State.STARTING, session.getState());
    }

    @Test
    public void sessionStoresEachAllowedStateChangeAndNoRefusedOne() throws Exception {
        RestaurantTableSession.resetSharedSession();
        RestaurantTableSession session = RestaurantTableSession.getSharedSession();
        session.initializeWithRestaurantId(131, 6);
        session.sessionStarting();
        session.sessionStartedWithRestaurantName("Demo Bistro", 5, "RON", new String[]{"Place orders"}, "Table 6",
                RestaurantTableSession.TableType.KIOSK);
        // STARTED to CLOSED is refused, and the state must stay STARTED after the exception.
        try {
            session.sessionClosed();
            fail("STARTED to CLOSED");
        } catch (FiniteState.InvalidStateTransitionException expected) {
            assertEquals(RestaurantTableSession.State.STARTED, session.getState());
        }

        RestaurantTableSession stored = new RestaurantTableSession();
        stored.loadPersistedData();
        // The stored state is STARTED too, so the refused change wrote nothing.
        assertEquals(RestaurantTableSession.State.STARTED, stored.getState());
        assertEquals(131, stored.getRestaurantId());
        assertEquals(6, stored.getTableId());
        assertEquals("Demo Bistro", stored.getRestaurantName());
        assertEquals(5, stored.getRestaurantLoyaltyPointsPercentage());
        assertEquals("RON", stored.getRestaurantCurrency().getCurrencyCode());
        assertArrayEquals(new String[]{"Place orders"}, stored.getRestaurantFeatures());
        assertEquals("Table 6", stored.getTableName());
        assertEquals(RestaurantTableSession.TableType.KIOSK, stored.getTableType());
        // Storing the features array ["Place orders"] makes PLACE_ORDERS active on the loaded
        // session.
        assertTrue(stored.isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.PLACE_ORDERS));

        // Resetting the shared session also resets what is stored: the same instance then loads
        // NOT_STARTED and restaurant id 0.
        RestaurantTableSession.resetSharedSession();
        stored.loadPersistedData();
        assertEquals(RestaurantTableSession.State.NOT_STARTED, stored.getState());
        assertEquals(0, stored.getRestaurantId());
    }

    @Test
    public void callWaiterRequestAndLastOrderKeepTheirNumbersAndTimes() throws Exception {
        CallWaiterRequest.resetSharedRequest();
        CallWaiterRequest request = CallWaiterRequest.getSharedRequest();
        request.requestSending();
        request.requestSentWithId(7);
        request.requestSeenWithPromisedTime(5);
        CallWaiterRequest storedRequest = new CallWaiterRequest();
        storedRequest.loadPersistedData();
        assertEquals(CallWaiterRequest.State.SEEN, storedRequest.getState());
        assertEquals(7, storedRequest.getId());
        assertEquals(5, storedRequest.getPromisedTime());
        // Remaining minutes are checked only from below, as at least the promised 5, just after
        // the call is seen.
        assertTrue(storedRequest.getRemainingMinutes() >= 5);

        // 9 000 000 001 is above Integer.MAX_VALUE (2 147 483 647), so it comes back equal only if
        // it is stored as a long.
        LastRestaurantTableOrder.getSharedLastRestaurantTableOrder().configureWithOrderId(9_000_000_001L, 42L, true);
        LastRestaurantTableOrder.reloadSharedLastTableOrder();
        LastRestaurantTableOrder lastOrder = LastRestaurantTableOrder.getSharedLastRestaurantTableOrder();
        assertEquals(9_000_000_001L, lastOrder.getOrderId());
        assertEquals(42L, lastOrder.getShortCode());
        assertTrue(lastOrder.wasPrepared());
        // After clear and a reload, the order id reads 0 and the prepared flag false.
        lastOrder.clear();
        LastRestaurantTableOrder.reloadSharedLastTableOrder();
        assertEquals(0L, LastRestaurantTableOrder.getSharedLastRestaurantTableOrder().getOrderId());
        assertFalse(LastRestaurantTableOrder.getSharedLastRestaurantTableOrder().wasPrepared());
    }
}
