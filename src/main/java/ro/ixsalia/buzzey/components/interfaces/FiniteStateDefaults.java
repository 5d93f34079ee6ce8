/*
 * Checks transitions by scanning the implementer's list linearly for a pair whose first equals the
 * current state and whose second equals the target. transitionTo throws when no pair matches, and
 * canTransitionToState returns false.
 */
package ro.ixsalia.buzzey.components.interfaces;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class FiniteStateDefaults {
    public static Enum transitionTo(@NonNull FiniteState self, Enum state) throws FiniteState.InvalidStateTransitionException {
        List<Pair> transitions = self.validStateTransitions();
        for (Pair transition : transitions) {
            // The first matching pair ends the scan, so duplicate pairs are harmless. A null
            // target throws NullPointerException at state.equals.
            if (self.equals(transition.first) && state.equals(transition.second)) {
                return state;
            }
        }

        // The cast requires the implementer to be an enum. Any other implementer fails here with
        // ClassCastException instead of the intended exception.
        throw new FiniteState.InvalidStateTransitionException((Enum)self, state);
    }

    public static boolean canTransitionToState(@NonNull FiniteState self, Enum state) {
        List<Pair> transitions = self.validStateTransitions();
        for (Pair transition : transitions) {
            if (self.equals(transition.first) && state.equals(transition.second)) {
                return true;
            }
        }

        return false;
    }
}
