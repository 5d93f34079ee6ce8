/*
 * Coordinates the table QR scanning flow by moving the fragment's QRCodeScanningProcess between
 * states and then acting on whichever state results. Every transition method asks the process for
 * one transition, logs an InvalidStateTransitionException instead of throwing it, and then calls
 * performActionsForQRCodeScanningProcessState, which refreshes the UI and dispatches on the
 * current state. The handlers reuse those same transition methods, so one call can chain several
 * steps: NOT_STARTED either resumes the shared RestaurantTableSession or resets the shared session
 * and orders and moves to STARTING, which starts QR tracking. Completion states stop tracking and
 * poll the shared Segue before opening the session screen.
 */
package ro.ixsalia.buzzey.screens.table_marker_scanner.table_qr_code_scanner.fragment;

import android.os.Handler;
import android.os.Looper;

import org.joda.time.LocalDateTime;

import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.AppShortcutsHelper;
import ro.ixsalia.buzzey.helpers.LanguageHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.LastRestaurantTableOrder;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrder;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_qr_code_scanner.component.QRCodeScanningProcess;

class TableQRCodeScanningFragment_ProcessManagementDelegate {

    /**
     * The UI refresh runs before the dispatch, so each state shows on screen even when its handler
     * goes on to another transition. Because every transition method ends here, this also runs
     * when the transition was rejected, and then it acts on the unchanged state.
     */
    void performActionsForQRCodeScanningProcessState(final TableQRCodeScanningFragment tableQRCodeScanningFragment) {
        tableQRCodeScanningFragment.updateUserInterface();

        switch (tableQRCodeScanningFragment.getQrCodeScanningProcess().getState()) {
            case NOT_STARTED:
                qrCodeScanningProcessNotStarted(tableQRCodeScanningFragment);
                break;
            case STARTING:
                qrCodeScanningProcessStarting(tableQRCodeScanningFragment);
                break;
            case COMPLETED_WITH_RESUMING_SESSION:
                qrCodeScanningProcessCompletedWithResumingSession(tableQRCodeScanningFragment);
                break;
            case COMPLETED_WITH_NEW_SESSION:
                qrCodeScanningProcessCompletedWithNewSession(tableQRCodeScanningFragment);
                break;
            case ERROR_BAD_CODE_FORMAT:
                // Resume scanning after a 5 second delay
                Handler handler = new Handler(Looper.getMainLooper());
                // The delayed call runs on the main thread and calls processStarted on whatever
                // state the process is in when the 5000 ms are up, then dispatches again.
                handler.postDelayed(() -> startedQRCodeScanningProcess(tableQRCodeScanningFragment), 5000);
                break;
            // Any state not listed above gets only the UI refresh.
            default:
                break;
        }
    }

    private void qrCodeScanningProcessNotStarted(final TableQRCodeScanningFragment tableQRCodeScanningFragment) {
        ro.ixsalia.buzzey.model.session.RestaurantTableSession restaurantTableSession = ro.ixsalia.buzzey.model.session.RestaurantTableSession.getSharedSession();
        RestaurantTableSession.State restaurantTableSessionState = restaurantTableSession.getState();
        // The existing session is resumed only if it is STARTED or PENDING_CONFIRMATION and it is
        // still within its timeout; kiosk users ignore the timeout. For example, an expired
        // STARTED session is resumed for a kiosk user but reset for anyone else.
        if ((restaurantTableSessionState == RestaurantTableSession.State.STARTED ||
                restaurantTableSessionState == RestaurantTableSession.State.PENDING_CONFIRMATION) &&
                (!restaurantTableSession.isSessionTimeoutExpired() || User.getSharedUser().isKioskUser())) {
            completeQRCodeScanningProcessWithResumingSession(tableQRCodeScanningFragment);
        } else {
            // The shared session and both shared orders are cleared before scanning starts, so a
            // new scan never inherits an earlier table's data.
            RestaurantTableSession.resetSharedSession();

            // getContext() is null when the fragment is not attached, and then the resets that
            // need the activity are skipped, while the shared-model resets below still run.
            TableMarkerScannerActivity tableMarkerScannerActivity = (TableMarkerScannerActivity) tableQRCodeScanningFragment.getContext();
            if (tableMarkerScannerActivity != null) {
                SessionBaseActivity.resetRestaurantData(tableMarkerScannerActivity);
                AppShortcutsHelper.RemoveSessionShortcuts(tableMarkerScannerActivity);
            }
            RestaurantTableOrder.resetSharedTableOrder();
            LastRestaurantTableOrder.resetSharedLastTableOrder();
            // This call goes through STARTING and starts QR tracking before the app language is
            // applied again.
            startQRCodeScanningProcess(tableQRCodeScanningFragment);
            LanguageHelper.applyCurrentLanguageToApp(tableQRCodeScanningFragment.getContext());
        }
    }

    private void qrCodeScanningProcessStarting(final TableQRCodeScanningFragment tableQRCodeScanningFragment) {
        tableQRCodeScanningFragment.startTrackingQRCodes();
    }

    /**
     * Tracking stops first, so no further codes are reported while the screen waits to navigate.
     * The newSession flag is passed unchanged to goToSessionScreen.
     */
    private void qrCodeScanningProcessCompleted(final TableQRCodeScanningFragment thisFragment, final boolean newSession) {
        thisFragment.stopTrackingQRCodes();

        // Poll until a segue can be performed, then go to the session screen
        final Handler goToSessionHandler = new Handler(Looper.getMainLooper());
        // An anonymous Runnable is used because it has to repost itself through this. Inside a
        // lambda, this would refer to the delegate instead. The first check runs after 300 ms, and
        // it checks again every 300 ms until the Segue allows it.
        goToSessionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Segue.getSharedSegue().canPerformSegue()) {
                    thisFragment.goToSessionScreen(newSession);
                } else {
                    goToSessionHandler.postDelayed(this, 300);
                }
            }
        }, 300);
    }

    private void qrCodeScanningProcessCompletedWithResumingSession(final TableQRCodeScanningFragment tableQRCodeScanningFragment) {
        // If the session is pending confirmation, move its last interaction date one hour back
        RestaurantTableSession sharedSession = RestaurantTableSession.getSharedSession();
        if (sharedSession.getState() == RestaurantTableSession.State.PENDING_CONFIRMATION) {
            LocalDateTime dateTime = LocalDateTime.now().minusSeconds(60 * 60);
            sharedSession.setLastInteractionDateTime(dateTime);
        }
        qrCodeScanningProcessCompleted(tableQRCodeScanningFragment, false);
    }

    private void qrCodeScanningProcessCompletedWithNewSession(final TableQRCodeScanningFragment tableQRCodeScanningFragment) {
        QRCodeScanningProcess qrCodeScanningProcess = tableQRCodeScanningFragment.getQrCodeScanningProcess();

        // Mark the newly connected table session ...
        RestaurantTableSession restaurantTableSession = ro.ixsalia.buzzey.model.session.RestaurantTableSession.getSharedSession();
        // The restaurant and table ids come from the ones the process stored in
        // completeQRCodeScanningProcessWithNewSession.
        restaurantTableSession.initializeWithRestaurantId(qrCodeScanningProcess.getScannedRestaurantId(), qrCodeScanningProcess.getScannedTableId());

        // ... and proceed
        qrCodeScanningProcessCompleted(tableQRCodeScanningFragment, true);
    }


    private void startQRCodeScanningProcess(final TableQRCodeScanningFragment tableQRCodeScanningFragment)
    {
        // Only this transition goes to STARTING. The dispatch that follows then calls
        // startTrackingQRCodes.
        try {
            tableQRCodeScanningFragment.getQrCodeScanningProcess().processStarting();
        } catch (FiniteState.InvalidStateTransitionException ex) {
            DebugLog.error("INVALID TRANSITION " + ex);
        }
        performActionsForQRCodeScanningProcessState(tableQRCodeScanningFragment);
    }

    /**
     * The three error reports below share one pattern: try the process transition, log a rejected
     * one, then dispatch on the resulting state.
     */
    void reportQRCodeScanningProcessErrorCameraAccessDenied(final TableQRCodeScanningFragment tableQRCodeScanningFragment) {
        try {
            tableQRCodeScanningFragment.getQrCodeScanningProcess().processErrorCameraAccessDenied();
        } catch (FiniteState.InvalidStateTransitionException ex) {
            DebugLog.error("INVALID TRANSITION " + ex);
        }
        performActionsForQRCodeScanningProcessState(tableQRCodeScanningFragment);
    }

    void reportQRCodeScanningProcessErrorScanningFailed(final TableQRCodeScanningFragment tableQRCodeScanningFragment) {
        try {
            tableQRCodeScanningFragment.getQrCodeScanningProcess().processErrorScanningFailed();
        } catch (FiniteState.InvalidStateTransitionException ex) {
            DebugLog.error("INVALID TRANSITION " + ex);
        }
        performActionsForQRCodeScanningProcessState(tableQRCodeScanningFragment);
    }

    void reportQRCodeScanningProcessErrorBadCodeFormat(final TableQRCodeScanningFragment tableQRCodeScanningFragment) {
        try {
            tableQRCodeScanningFragment.getQrCodeScanningProcess().processErrorBadCodeFormat();
        } catch (FiniteState.InvalidStateTransitionException ex) {
            DebugLog.error("INVALID TRANSITION " + ex);
        }
        performActionsForQRCodeScanningProcessState(tableQRCodeScanningFragment);
    }

    /**
     * Used both by the fragment and by the 5000 ms retry after a bad code format.
     */
    void startedQRCodeScanningProcess(final TableQRCodeScanningFragment tableQRCodeScanningFragment) {
        try {
            tableQRCodeScanningFragment.getQrCodeScanningProcess().processStarted();
        } catch (FiniteState.InvalidStateTransitionException ex) {
            DebugLog.error("INVALID TRANSITION " + ex);
        }
        performActionsForQRCodeScanningProcessState(tableQRCodeScanningFragment);
    }

    private void completeQRCodeScanningProcessWithResumingSession(final TableQRCodeScanningFragment tableQRCodeScanningFragment) {
        try {
            tableQRCodeScanningFragment.getQrCodeScanningProcess().processCompletedWithResumingSession();
        } catch (FiniteState.InvalidStateTransitionException ex) {
            DebugLog.error("INVALID TRANSITION " + ex);
        }
        performActionsForQRCodeScanningProcessState(tableQRCodeScanningFragment);
    }

    /**
     * The scanned ids go into the process with the transition, and the COMPLETED_WITH_NEW_SESSION
     * handler reads them back from the process to set up the shared session.
     */
    void completeQRCodeScanningProcessWithNewSession(final TableQRCodeScanningFragment tableQRCodeScanningFragment, int restaurantId, int restaurantTableId) {
        try {
            tableQRCodeScanningFragment.getQrCodeScanningProcess().processCompletedWithNewSession(restaurantId, restaurantTableId);
        } catch (FiniteState.InvalidStateTransitionException ex) {
            DebugLog.error("INVALID TRANSITION " + ex);
        }
        performActionsForQRCodeScanningProcessState(tableQRCodeScanningFragment);
    }
}
