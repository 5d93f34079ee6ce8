/*
 * Tracks one call-the-waiter request through a finite set of states, and after each change writes
 * its id, state, promised minutes and seen time through Persistable so that one shared instance
 * can be restored. getSharedRequest creates that instance lazily and loads stored values into it,
 * while resetSharedRequest swaps in a fresh NOT_SENT instance and stores its defaults. Each
 * request method moves the state with transitionTo, declared by FiniteState to throw
 * InvalidStateTransitionException, against the (from, to) pairs the State enum lists.
 * getRemainingMinutes then counts down from the seen time plus the promised minutes.
 */
package ro.ixsalia.buzzey.model.session_requests;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.interfaces.Persistable;
import ro.ixsalia.buzzey.helpers.FormattingHelper;

public class CallWaiterRequest implements Persistable {

    /**
     * Rounds up to whole minutes. With promisedTime 5 and 150 seconds left, 150 / 60 = 2, plus 1
     * gives 3; with 1 second left it gives 1; at or past the end it gives 0.
     */
    public int getRemainingMinutes() {
        int remainingMinutes = 0;
        // Until the request reaches SEEN there is no seen time, so the result stays 0.
        if (seenDateTime != null) {
            LocalDateTime endDateTime = seenDateTime.plusMinutes(promisedTime);
            int remainingSeconds = Seconds.secondsBetween(LocalDateTime.now(), endDateTime).getSeconds();
            if (remainingSeconds > 0) {
                remainingMinutes = Math.max(0, remainingSeconds / 60) + 1;
            }
        }
        return remainingMinutes;
    }

    /**
     * Each state pairs a text resource with a status drawable. SEEN alone points to a plurals
     * resource, so it needs a quantity when it is formatted.
     */
    public enum State implements FiniteState {

        NOT_SENT(R.string.call_waiter_status_not_sent, R.drawable.symbol_status_not_sent),

        SENDING(R.string.call_waiter_status_sending, R.drawable.symbol_status_waiting),

        ERROR_SENDING(R.string.call_waiter_status_error_sending, R.drawable.symbol_status_error),

        SENT(R.string.call_waiter_status_sent, R.drawable.symbol_status_sent),

        ERROR_CHECKING(R.string.call_waiter_status_error_checking, R.drawable.symbol_status_error),

        SEEN(R.plurals.call_waiter_status_seen, R.drawable.symbol_status_seen),

        ELAPSED(R.string.call_waiter_status_elapsed, R.drawable.symbol_status_elapsed),

        CANCELLING(R.string.call_waiter_status_cancelling, R.drawable.symbol_status_waiting),

        ERROR_CANCELLING(R.string.call_waiter_status_error_cancelling, R.drawable.symbol_status_error),

        CANCELLED(R.string.call_waiter_status_cancelled, R.drawable.symbol_status_cancelled);

        private final int message;

        private final int drawableId;

        State(int message, int drawableId) {
            this.message = message;
            this.drawableId = drawableId;
        }

        /**
         * Builds a new list on each call. SEEN can only move on to ELAPSED, so a seen request
         * cannot be cancelled. ELAPSED and CANCELLED lead back to SENDING for a new call, and no
         * pair leads back to NOT_SENT, which only a reset produces.
         */
        @Override
        public List<Pair<State, State>> validStateTransitions() {
            List<Pair<State, State>> transitions = new ArrayList<>();
            transitions.add(new Pair<>(State.NOT_SENT, State.SENDING));
            transitions.add(new Pair<>(State.SENDING, State.CANCELLING));
            transitions.add(new Pair<>(State.SENDING, State.ERROR_SENDING));
            transitions.add(new Pair<>(State.SENDING, State.SENT));
            transitions.add(new Pair<>(State.ERROR_SENDING, State.SENDING));
            transitions.add(new Pair<>(State.SENT, State.CANCELLING));
            transitions.add(new Pair<>(State.SENT, State.ERROR_CHECKING));
            transitions.add(new Pair<>(State.SENT, State.SEEN));
            transitions.add(new Pair<>(State.ERROR_CHECKING, State.SENT));
            transitions.add(new Pair<>(State.ERROR_CHECKING, State.SEEN));
            transitions.add(new Pair<>(State.ERROR_CHECKING, State.CANCELLING));
            transitions.add(new Pair<>(State.SEEN, State.ELAPSED));
            transitions.add(new Pair<>(State.ELAPSED, State.SENDING));
            transitions.add(new Pair<>(State.CANCELLING, State.ERROR_CANCELLING));
            transitions.add(new Pair<>(State.CANCELLING, State.CANCELLED));
            transitions.add(new Pair<>(State.ERROR_CANCELLING, State.SENT));
            transitions.add(new Pair<>(State.ERROR_CANCELLING, State.SEEN));
            transitions.add(new Pair<>(State.ERROR_CANCELLING, State.CANCELLING));
            transitions.add(new Pair<>(State.CANCELLED, State.SENDING));
            return transitions;
        }

        public int getDrawableId() {
            return drawableId;
        }

        public int getMessage() {
            return message;
        }

    }

    /**
     * Storage keys for the four persisted fields. STATE stores the constant's name, so renaming a
     * State constant breaks reading values stored under the old name.
     */
    enum PersistenceKeys {

        ID,

        STATE,

        PROMISED_TIME,

        SEEN_DATE

    }

    private static CallWaiterRequest sharedRequest;

    /**
     * Lazily creates the single instance and fills it from storage on first access; later calls
     * return the same object.
     */
    public static CallWaiterRequest getSharedRequest() {
        if (sharedRequest == null) {
            sharedRequest = new CallWaiterRequest();
            sharedRequest.loadPersistedData();
        }
        return sharedRequest;
    }

    /**
     * Replaces the shared instance rather than editing it, then overwrites the stored values with
     * a fresh instance's defaults: id 0, NOT_SENT, promised time 0 and no seen time.
     */
    public static void resetSharedRequest() {
        sharedRequest = new CallWaiterRequest();
        sharedRequest.persistData();
    }

    private int id;

    private CallWaiterRequest.State state = CallWaiterRequest.State.NOT_SENT;

    /**
     * Counted in minutes, since getRemainingMinutes adds it with plusMinutes. The SEEN transition
     * keeps it at zero or above.
     */
    private int promisedTime = 0;

    /**
     * Set only when the request becomes SEEN and cleared again by requestSentWithId.
     */
    private LocalDateTime seenDateTime;

    @Override public void loadPersistedData() {
        id = (int) getPersistedValue(PersistenceKeys.ID, -1);
        // valueOf throws IllegalArgumentException if the stored name matches no State constant.
        state = CallWaiterRequest.State.valueOf((String) getPersistedValue(PersistenceKeys.STATE, CallWaiterRequest.State.NOT_SENT.name()));
        promisedTime = (int) getPersistedValue(PersistenceKeys.PROMISED_TIME, 0);
        seenDateTime = FormattingHelper.getDateTimeFromString((String) getPersistedValue(PersistenceKeys.SEEN_DATE));
    }

    @Override public void persistData() {
        setPersistedValue(PersistenceKeys.ID, id);
        setPersistedValue(PersistenceKeys.STATE, state.name());
        setPersistedValue(PersistenceKeys.PROMISED_TIME, promisedTime);
        setPersistedValue(PersistenceKeys.SEEN_DATE, FormattingHelper.getFormattedDateTimeString(seenDateTime));
    }

    /**
     * transitionTo runs before the assignment, so a rejected transition leaves the state unchanged
     * and nothing is persisted.
     */
    private void changeAndPersistStateTo(CallWaiterRequest.State requestState) throws FiniteState.InvalidStateTransitionException {
        state = (CallWaiterRequest.State) state.transitionTo(requestState);
        persistData();
    }

    public void requestSending() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(CallWaiterRequest.State.SENDING);
    }

    public void requestErrorSending() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(CallWaiterRequest.State.ERROR_SENDING);
    }

    /**
     * Every path into SENT goes through here, including retries from ERROR_CHECKING and
     * ERROR_CANCELLING, so the countdown data from an earlier SEEN is always cleared. The
     * transition is checked first, so a rejected one leaves the id untouched.
     */
    public void requestSentWithId(int sentRequestId) throws FiniteState.InvalidStateTransitionException {
        state = (CallWaiterRequest.State) state.transitionTo(CallWaiterRequest.State.SENT);
        id = sentRequestId;
        promisedTime = 0;
        seenDateTime = null;
        persistData();
    }

    public void requestErrorChecking() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(CallWaiterRequest.State.ERROR_CHECKING);
    }

    public void requestSeenWithPromisedTime(int requestPromisedTime) throws FiniteState.InvalidStateTransitionException {
        // The transition is checked into a local variable first; if it throws, promisedTime,
        // seenDateTime and state all stay as they were.
        CallWaiterRequest.State nextState = (CallWaiterRequest.State) state.transitionTo(CallWaiterRequest.State.SEEN);
        // Negative values are clamped, so -3 becomes 0. The end time then equals the seen time,
        // and getRemainingMinutes returns 0 at once.
        promisedTime = Math.max(0, requestPromisedTime);
        seenDateTime = LocalDateTime.now();
        state = nextState;
        persistData();
    }

    /**
     * Valid only from SEEN, according to the listed transitions.
     */
    public void requestElapsed() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(CallWaiterRequest.State.ELAPSED);
    }

    /**
     * Allowed from SENDING, SENT, ERROR_CHECKING and ERROR_CANCELLING; the other states reject it.
     */
    public void requestCancelling() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(CallWaiterRequest.State.CANCELLING);
    }

    public void requestErrorCancelling() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(CallWaiterRequest.State.ERROR_CANCELLING);
    }

    public void requestCancelled() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(CallWaiterRequest.State.CANCELLED);
    }

    public int getId() {
        return id;
    }

    public int getPromisedTime() {
        return promisedTime;
    }

    public State getState() {
        return state;
    }

    @Override
    public String instancePersistenceKey() {
        return "CallWaiterRequest";
    }

}
