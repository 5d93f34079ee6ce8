/*
 * Checks six state enums in full: for each one, every ordered pair of its constants, self-pairs
 * included, is put to both canTransitionToState and transitionTo. A pair written "FROM>TO" in a
 * test's list must be accepted by both, with transitionTo returning the very target constant. Any
 * other pair must get false from canTransitionToState and an InvalidStateTransitionException from
 * transitionTo carrying the exact message built below. Adding a constant or a transition to one of
 * these enums therefore means updating that test's list.
 */
package ro.ixsalia.buzzey.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.session_requests.CallWaiterRequest;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.RestaurantFeedbackProcess;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrder;
import ro.ixsalia.buzzey.screens.side_menu.component.paginated_data_list.PaginatedDataListActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_qr_code_scanner.component.QRCodeScanningProcess;

/**
 * The state machines (each enum implementing FiniteState): every pair of states, through transitionTo and
 * canTransitionToState, is allowed exactly when it is listed below and refused with the app's message otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class FiniteStateTest {

    /** Checks every (from, to) pair of the enum against the allowed ones, written "FROM>TO". */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void machine(Class<? extends Enum> states, String... allowed) throws Exception {
        // A pair spelled wrongly in the list never matches, so if the enum allows that transition
        // it fails here as one not listed.
        List<String> allowedPairs = Arrays.asList(allowed);
        for (Enum from : states.getEnumConstants()) {
            for (Enum to : states.getEnumConstants()) {
                // For example "SEEN>ELAPSED": the constant names joined by ">".
                String pair = from.name() + ">" + to.name();
                // Throws ClassCastException if the enum does not implement FiniteState.
                FiniteState state = (FiniteState) from;
                // The pair is the assertion message, so a failure names the transition that
                // disagrees with the list.
                assertEquals(pair, allowedPairs.contains(pair), state.canTransitionToState(to));
                try {
                    // Runs for every pair; a refusal skips the next assertion and lands in the
                    // catch.
                    assertSame(pair, to, state.transitionTo(to));
                    // Reached only when transitionTo did not throw, so the pair must be listed.
                    assertEquals(pair + " was allowed", true, allowedPairs.contains(pair));
                } catch (FiniteState.InvalidStateTransitionException refused) {
                    assertEquals(pair + " was refused", false, allowedPairs.contains(pair));
                    // The message must match exactly, e.g. "Invalid transition from STARTED to
                    // CLOSED".
                    assertEquals("Invalid transition from " + from.name() + " to " + to.name(), refused.getMessage());
                }
            }
        }
    }

    @Test
    public void tableSessionClosesOnlyFromStartedPendingStartingOrError() throws Exception {
        // CLOSED can be reached only from CLOSING and has no way out; NOT_STARTED leads only to
        // STARTING.
        machine(RestaurantTableSession.State.class,
                "NOT_STARTED>STARTING", "STARTING>ERROR", "STARTING>CLOSING", "STARTING>STARTED",
                "STARTED>PENDING_CONFIRMATION", "STARTED>CLOSING", "PENDING_CONFIRMATION>CONFIRMED",
                "PENDING_CONFIRMATION>CLOSING", "CONFIRMED>STARTED", "ERROR>STARTING", "ERROR>CLOSING", "CLOSING>CLOSED");
    }

    @Test
    public void callWaiterRequestSeenCannotBeCancelledAndEndedCallsStartAgain() throws Exception {
        // SEEN can only go on to ELAPSED, so a seen call cannot be cancelled; ELAPSED and
        // CANCELLED go back to SENDING for a new call.
        machine(CallWaiterRequest.State.class,
                "NOT_SENT>SENDING", "SENDING>CANCELLING", "SENDING>ERROR_SENDING", "SENDING>SENT", "ERROR_SENDING>SENDING",
                "SENT>CANCELLING", "SENT>ERROR_CHECKING", "SENT>SEEN", "ERROR_CHECKING>SENT", "ERROR_CHECKING>SEEN",
                "ERROR_CHECKING>CANCELLING", "SEEN>ELAPSED", "ELAPSED>SENDING", "CANCELLING>ERROR_CANCELLING",
                "CANCELLING>CANCELLED", "ERROR_CANCELLING>SENT", "ERROR_CANCELLING>SEEN", "ERROR_CANCELLING>CANCELLING",
                "CANCELLED>SENDING");
    }

    @Test
    public void feedbackProcessEndsAtSentOrCancelled() throws Exception {
        // SENT and CANCELLED appear on no left-hand side, so they have no way out.
        machine(RestaurantFeedbackProcess.State.class,
                "NOT_SENT>CANCELLED", "NOT_SENT>SENDING", "SENDING>ERROR_SENDING", "SENDING>SENT",
                "ERROR_SENDING>SENDING", "ERROR_SENDING>CANCELLED");
    }

    @Test
    public void tableOrderReentersItsStatesAndEndsBackAtEmpty() throws Exception {
        // EMPTY, NOT_PLACED, PLACED and PAID may transition to themselves, unlike the states of
        // the other machines here.
        machine(RestaurantTableOrder.State.class,
                "EMPTY>EMPTY", "EMPTY>NOT_PLACED", "EMPTY>PREPARED", "NOT_PLACED>EMPTY", "NOT_PLACED>NOT_PLACED",
                "NOT_PLACED>CANCELLED", "NOT_PLACED>PLACED", "NOT_PLACED>PAID", "NOT_PLACED>ERROR", "PLACED>EMPTY",
                "PLACED>PLACED", "PLACED>CANCELLED", "PLACED>PAID", "PLACED>ERROR", "PLACED>PREPARED", "CANCELLED>EMPTY",
                "PAID>EMPTY", "PAID>PAID", "PAID>ERROR", "PAID>PREPARED", "ERROR>NOT_PLACED", "PREPARED>EMPTY");
    }

    @Test
    public void qrScanningResumesASessionOnlyBeforeTheScanStarts() throws Exception {
        // COMPLETED_WITH_RESUMING_SESSION is reached only from NOT_STARTED; none of the three
        // COMPLETED states has a way out.
        machine(QRCodeScanningProcess.State.class,
                "NOT_STARTED>STARTING", "NOT_STARTED>COMPLETED_WITH_NEW_SESSION", "NOT_STARTED>COMPLETED_WITH_RESUMING_SESSION",
                "NOT_STARTED>COMPLETED_WITH_CONFIRMING_SESSION", "STARTING>ERROR_CAMERA_ACCESS_DENIED",
                "STARTING>ERROR_SCANNING_FAILED", "STARTING>STARTED", "STARTED>ERROR_SCANNING_FAILED",
                "STARTED>ERROR_BAD_CODE_FORMAT", "STARTED>ERROR_SCANNED_DIFFERENT_TABLE", "STARTED>COMPLETED_WITH_NEW_SESSION",
                "STARTED>COMPLETED_WITH_CONFIRMING_SESSION", "ERROR_BAD_CODE_FORMAT>ERROR_SCANNING_FAILED",
                "ERROR_BAD_CODE_FORMAT>ERROR_BAD_CODE_FORMAT", "ERROR_BAD_CODE_FORMAT>ERROR_SCANNED_DIFFERENT_TABLE",
                "ERROR_BAD_CODE_FORMAT>STARTED", "ERROR_BAD_CODE_FORMAT>COMPLETED_WITH_NEW_SESSION",
                "ERROR_BAD_CODE_FORMAT>COMPLETED_WITH_CONFIRMING_SESSION", "ERROR_SCANNED_DIFFERENT_TABLE>ERROR_SCANNING_FAILED",
                "ERROR_SCANNED_DIFFERENT_TABLE>ERROR_BAD_CODE_FORMAT", "ERROR_SCANNED_DIFFERENT_TABLE>ERROR_SCANNED_DIFFERENT_TABLE",
                "ERROR_SCANNED_DIFFERENT_TABLE>STARTED", "ERROR_SCANNED_DIFFERENT_TABLE>COMPLETED_WITH_NEW_SESSION",
                "ERROR_SCANNED_DIFFERENT_TABLE>COMPLETED_WITH_CONFIRMING_SESSION", "ERROR_CAMERA_ACCESS_DENIED>STARTED");
    }

    @Test
    public void paginatedListLoadsOnceThenCompletes() throws Exception {
        // ERROR and COMPLETED have no way out, and LOADED can go only to COMPLETED.
        machine(PaginatedDataListActivity.State.class, "LOADING>ERROR", "LOADING>LOADED", "LOADED>COMPLETED");
    }
}
