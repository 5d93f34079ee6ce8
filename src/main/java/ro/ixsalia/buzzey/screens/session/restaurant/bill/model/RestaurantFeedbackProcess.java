/*
 * Tracks the sending of restaurant feedback as a single shared state machine that is saved to
 * storage. getSharedProcess creates the instance once and loads the stored state, while
 * resetSharedProcess replaces it with a fresh NOT_SENT instance and saves that. Each process
 * method asks FiniteState.transitionTo for the move, which may throw
 * InvalidStateTransitionException. The new state is saved only when the move succeeds. SENT and
 * CANCELLED have no outgoing transitions.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.interfaces.Persistable;

public class RestaurantFeedbackProcess implements Persistable {

    private static RestaurantFeedbackProcess sharedRestaurantFeedbackProcess;


    /**
     * NOT_SENT is the starting state before anything is loaded and after a reset.
     */
    private State state = State.NOT_SENT;


    public static RestaurantFeedbackProcess getSharedProcess() {
        if (sharedRestaurantFeedbackProcess == null) {
            sharedRestaurantFeedbackProcess = new RestaurantFeedbackProcess();
            // The state is loaded right after construction, so the first caller already sees the
            // stored state rather than the default.
            sharedRestaurantFeedbackProcess.loadPersistedData();
        }
        return sharedRestaurantFeedbackProcess;
    }

    public static void resetSharedProcess() {
        sharedRestaurantFeedbackProcess = new RestaurantFeedbackProcess();
        // Saving at once overwrites the stored state, so a later load cannot bring back the old
        // process.
        sharedRestaurantFeedbackProcess.persistData();
    }


    enum PersistenceKeys {
        STATE
    }


    public enum State implements FiniteState {

        NOT_SENT,
        CANCELLED,
        SENDING,
        ERROR_SENDING,
        SENT;

        @Override
        public List<Pair<State, State>> validStateTransitions() {
            List<Pair<State, State>> transitions = new ArrayList<>();

            transitions.add(new Pair<>(NOT_SENT, CANCELLED));
            transitions.add(new Pair<>(NOT_SENT, SENDING));

            transitions.add(new Pair<>(SENDING, ERROR_SENDING));
            transitions.add(new Pair<>(SENDING, SENT));

            transitions.add(new Pair<>(ERROR_SENDING, SENDING));
            transitions.add(new Pair<>(ERROR_SENDING, CANCELLED));

            return transitions;
        }
    }


    @Override
    public void loadPersistedData() {
        // The stored string must be a State constant name, otherwise valueOf throws
        // IllegalArgumentException. When nothing is stored, the state falls back to NOT_SENT.
        state = State.valueOf((String) getPersistedValue(
                PersistenceKeys.STATE,
                State.NOT_SENT.name()
        ));
    }

    @Override
    public void persistData() {
        setPersistedValue(PersistenceKeys.STATE, state.name());
    }

    @Override
    public String instancePersistenceKey() {
        return "RestaurantFeedbackProcess";
    }


    private void changeAndPersistStateTo(State state) throws FiniteState.InvalidStateTransitionException {
        // If transitionTo throws, neither the field nor storage changes. For example, calling
        // processSent from NOT_SENT leaves NOT_SENT in place.
        this.state = (State) this.state.transitionTo(state);
        this.persistData();
    }

    public void processCancelled() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(State.CANCELLED);
    }

    public void processSending() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(State.SENDING);
    }

    public void processErrorSending() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(State.ERROR_SENDING);
    }

    public void processSent() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(State.SENT);
    }


    public State getState() {
        return state;
    }
}
