/*
 * Tracks one QR table-marker scan as a finite state machine and keeps the restaurant and table ids
 * it ended with. Each process method asks the current State for a transition through the
 * FiniteState interface and stores the returned State, so the process can only follow the pairs
 * listed in validStateTransitions. The completion methods also record the ids, either passed in or
 * read from the shared RestaurantTableSession. Each State carries a string and a drawable resource
 * that a view can show for it.
 */
package ro.ixsalia.buzzey.screens.table_marker_scanner.table_qr_code_scanner.component;

import android.util.Pair;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.interfaces.FiniteState.InvalidStateTransitionException;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_nfc_tag_scanner.TableNFCTagScanner;

public class QRCodeScanningProcess {
    /**
     * Stays 0 until one of the three completion methods succeeds; the start and error transitions
     * never touch it or scannedTableId.
     */
    private int scannedRestaurantId;
    private int scannedTableId;
    /**
     * Every new process begins here, and from here it can either start a camera scan or complete
     * at once without one.
     */
    private State _state = State.NOT_STARTED;
    // region STATE TRANSITIONS
    public void processStarting() throws InvalidStateTransitionException {
        // transitionTo runs before the assignment, so if it throws, _state keeps its old value and
        // the exception reaches the caller.
        _state = (State) _state.transitionTo(QRCodeScanningProcess.State.STARTING);
    }

    public void processErrorCameraAccessDenied() throws InvalidStateTransitionException {
        _state = (State) _state.transitionTo(QRCodeScanningProcess.State.ERROR_CAMERA_ACCESS_DENIED);
    }

    public void processErrorScanningFailed() throws InvalidStateTransitionException {
        _state = (State) _state.transitionTo(QRCodeScanningProcess.State.ERROR_SCANNING_FAILED);
    }

    public void processErrorBadCodeFormat() throws InvalidStateTransitionException {
        _state = (State) _state.transitionTo(QRCodeScanningProcess.State.ERROR_BAD_CODE_FORMAT);
    }

    public void processErrorScannedDifferentTable() throws InvalidStateTransitionException {
        _state = (State) _state.transitionTo(QRCodeScanningProcess.State.ERROR_SCANNED_DIFFERENT_TABLE);
    }

    public void processStarted() throws InvalidStateTransitionException {
        _state = (State) _state.transitionTo(QRCodeScanningProcess.State.STARTED);
    }

    public void processCompletedWithResumingSession() throws InvalidStateTransitionException {
        _state = (State) _state.transitionTo(QRCodeScanningProcess.State.COMPLETED_WITH_RESUMING_SESSION);

        // The ids are read only after the transition succeeds; a rejected transition throws first
        // and leaves the previous ids in place. Only NOT_STARTED lists this target, so it can't
        // follow a camera scan.
        RestaurantTableSession session = RestaurantTableSession.getSharedSession();
        this.scannedRestaurantId = session.getRestaurantId();
        this.scannedTableId = session.getTableId();
    }

    public void processCompletedWithNewSession(int scannedRestaurantId, int scannedTableId) throws InvalidStateTransitionException {
        _state = (State) _state.transitionTo(QRCodeScanningProcess.State.COMPLETED_WITH_NEW_SESSION);

        // As with every transition here, the ids are stored only if transitionTo returns; here
        // they come from the caller rather than the shared session.
        this.scannedRestaurantId = scannedRestaurantId;
        this.scannedTableId = scannedTableId;
    }

    public void processCompletedWithConfirmingSession(int scannedRestaurantId, int scannedTableId) throws InvalidStateTransitionException {
        _state = (State) _state.transitionTo(QRCodeScanningProcess.State.COMPLETED_WITH_CONFIRMING_SESSION);

        this.scannedRestaurantId = scannedRestaurantId;
        this.scannedTableId = scannedTableId;
    }
    // endregion STATE TRANSITIONS

    public int getScannedRestaurantId() {
        return scannedRestaurantId;
    }

    public int getScannedTableId() {
        return scannedTableId;
    }

    public State getState() {
        return _state;
    }

    /**
     * Each constant pairs a message string with a status drawable; the four ERROR states use the
     * error symbol and the three COMPLETED states use the elapsed symbol.
     */
    public enum State implements FiniteState {
        NOT_STARTED(R.string.table_markers_scanning_starting_scan, R.drawable.symbol_status_waiting),
        STARTING(R.string.table_markers_scanning_starting_scan, R.drawable.symbol_status_waiting),
        ERROR_CAMERA_ACCESS_DENIED(R.string.table_qr_codes_scanning_grant_access, R.drawable.symbol_status_error),
        ERROR_SCANNING_FAILED(R.string.table_qr_codes_scanning_failed, R.drawable.symbol_status_error),
        ERROR_BAD_CODE_FORMAT(R.string.table_qr_codes_scanning_bad_code, R.drawable.symbol_status_error),
        ERROR_SCANNED_DIFFERENT_TABLE(R.string.table_qr_codes_scanning_different_table, R.drawable.symbol_status_error),
        /**
         * The NFC check for this message runs in getMessage on every call, so turning NFC on or
         * off later changes the message STARTED shows.
         */
        STARTED(R.string.table_qr_codes_scanning_proceed, R.drawable.symbol_status_not_sent),
        COMPLETED_WITH_RESUMING_SESSION(R.string.table_markers_scanning_resuming_session, R.drawable.symbol_status_elapsed),
        COMPLETED_WITH_NEW_SESSION(R.string.table_markers_scanning_starting_session, R.drawable.symbol_status_elapsed),
        COMPLETED_WITH_CONFIRMING_SESSION(R.string.table_markers_scanning_confirming_session, R.drawable.symbol_status_elapsed);

        @StringRes
        private final int message;
        @DrawableRes
        private final int drawableId;

        State(int message, int drawableId) {
            this.message = message;
            this.drawableId = drawableId;
        }

        @Override
        public List<Pair<State, State>> validStateTransitions() {
            // Builds a fresh list on every call, and the list is the same whichever constant it is
            // called on; each Pair is a (from, to) edge, so a target missing for a given source is
            // a disallowed move.
            List<Pair<State, State>> stateTransitions = new ArrayList<>();

            // FROM NOT_STARTED
            stateTransitions.add(new Pair<>(NOT_STARTED, STARTING));
            // These three edges let a process finish without ever passing through STARTING.
            stateTransitions.add(new Pair<>(NOT_STARTED, COMPLETED_WITH_NEW_SESSION));
            stateTransitions.add(new Pair<>(NOT_STARTED, COMPLETED_WITH_RESUMING_SESSION));
            stateTransitions.add(new Pair<>(NOT_STARTED, COMPLETED_WITH_CONFIRMING_SESSION));

            // FROM STARTING
            stateTransitions.add(new Pair<>(STARTING, ERROR_CAMERA_ACCESS_DENIED));
            stateTransitions.add(new Pair<>(STARTING, ERROR_SCANNING_FAILED));
            stateTransitions.add(new Pair<>(STARTING, STARTED));

            // FROM STARTED
            stateTransitions.add(new Pair<>(STARTED, ERROR_SCANNING_FAILED));
            stateTransitions.add(new Pair<>(STARTED, ERROR_BAD_CODE_FORMAT));
            stateTransitions.add(new Pair<>(STARTED, ERROR_SCANNED_DIFFERENT_TABLE));
            stateTransitions.add(new Pair<>(STARTED, COMPLETED_WITH_NEW_SESSION));
            stateTransitions.add(new Pair<>(STARTED, COMPLETED_WITH_CONFIRMING_SESSION));

            // FROM ERROR_BAD_CODE_FORMAT
            stateTransitions.add(new Pair<>(ERROR_BAD_CODE_FORMAT, ERROR_SCANNING_FAILED));
            // The self-edge lets the same error be reported again, for example two malformed codes
            // in a row, without throwing.
            stateTransitions.add(new Pair<>(ERROR_BAD_CODE_FORMAT, ERROR_BAD_CODE_FORMAT));
            stateTransitions.add(new Pair<>(ERROR_BAD_CODE_FORMAT, ERROR_SCANNED_DIFFERENT_TABLE));
            stateTransitions.add(new Pair<>(ERROR_BAD_CODE_FORMAT, STARTED));
            stateTransitions.add(new Pair<>(ERROR_BAD_CODE_FORMAT, COMPLETED_WITH_NEW_SESSION));
            stateTransitions.add(new Pair<>(ERROR_BAD_CODE_FORMAT, COMPLETED_WITH_CONFIRMING_SESSION));

            // FROM ERROR_SCANNED_DIFFERENT_TABLE
            stateTransitions.add(new Pair<>(ERROR_SCANNED_DIFFERENT_TABLE, ERROR_SCANNING_FAILED));
            stateTransitions.add(new Pair<>(ERROR_SCANNED_DIFFERENT_TABLE, ERROR_BAD_CODE_FORMAT));
            stateTransitions.add(new Pair<>(ERROR_SCANNED_DIFFERENT_TABLE, ERROR_SCANNED_DIFFERENT_TABLE));
            stateTransitions.add(new Pair<>(ERROR_SCANNED_DIFFERENT_TABLE, STARTED));
            stateTransitions.add(new Pair<>(ERROR_SCANNED_DIFFERENT_TABLE, COMPLETED_WITH_NEW_SESSION));
            stateTransitions.add(new Pair<>(ERROR_SCANNED_DIFFERENT_TABLE, COMPLETED_WITH_CONFIRMING_SESSION));

            // FROM ERROR_CAMERA_ACCESS_DENIED
            stateTransitions.add(new Pair<>(ERROR_CAMERA_ACCESS_DENIED, STARTED));

            return stateTransitions;
        }

        public int getMessage() {
            // Only STARTED picks its message at call time; every other constant returns the
            // resource passed to its constructor.
            if (this == STARTED) {
                return TableNFCTagScanner.deviceHasNFCEnabled() ? R.string.table_qr_codes_scanning_proceed_with_nfc : R.string.table_qr_codes_scanning_proceed;
            }
            return message;
        }
    }
}
