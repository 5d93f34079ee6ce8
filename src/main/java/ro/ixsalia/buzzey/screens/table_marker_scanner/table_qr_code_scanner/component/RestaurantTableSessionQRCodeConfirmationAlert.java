/*
 * Shows a non-cancellable dialog that scans for the shared session's own table marker by camera QR
 * code and, where enabled, by NFC, and confirms the shared RestaurantTableSession when it is
 * found. All state is static: one QRCodeScanningProcess, a weak reference to the camera view, the
 * dialog helper and a pending NFC intent, so a second show replaces the first. show builds the
 * dialog, attaches the view to the shared scanner, arms NFC, then drives the process through
 * performActionsForQRCodeScanningProcessState, which runs the step for each state. A confirming
 * scan marks the session confirmed and calls hide, which tears everything down.
 */
package ro.ixsalia.buzzey.screens.table_marker_scanner.table_qr_code_scanner.component;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogProgressBarHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.table_marker_scanner.component.TableMarkerScanner;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_nfc_tag_scanner.TableNFCTagScanner;
import ro.ixsalia.buzzey.views.qr_code_scanner.QRCodeScanningView;

abstract class RestaurantTableSessionQRCodeConfirmationAlert {
    private static QRCodeScanningProcess qrCodeScanningProcess;
    /**
     * Weak so the static field does not keep the dialog's view and its activity from being garbage
     * collected; each read goes through get() and gives up on null.
     */
    private static WeakReference<QRCodeScanningView> qrCodeScanningViewWeakReference;
    private static DialogProgressBarHelper dialogProgressBarHelper;

    /**
     * One scanner instance is reused across shows; show replaces its NFC-toggle callback each time
     * and hide cancels its scan.
     */
    private static final TableNFCTagScanner tableNFCTagScanner = new TableNFCTagScanner();
    /**
     * Set by handleNFCTagIntent and consumed once at the end of show, so an intent stored while no
     * alert is being set up is replayed by the next show.
     */
    private static Intent nfcTagIntent;

    static void show(AppCompatActivity activity, Runnable goBackAction) {
        // A dialog already on screen is torn down first, so its scans are cancelled and it is
        // dismissed before the static fields are reused.
        if (dialogProgressBarHelper != null && dialogProgressBarHelper.isProgressBarDialogShowing()) {
            hide();
        }

        if (activity.isFinishing() || activity.isDestroyed()) return;
        qrCodeScanningProcess = new QRCodeScanningProcess();

        // DIALOG BUTTONS
        List<DialogHelper.DialogButtonOption> dialogButtonOptions = new ArrayList<>();
        dialogButtonOptions.add(
            new DialogHelper.DialogButtonOptionBuilder()
                .setTitle(R.string.close_session_dialog_button)
                .setButtonAction(() -> {
                    // Scanning stops and the dialog closes before the caller's back action runs.
                    hide();
                    goBackAction.run();
                }).build());

        // CALCULATING RELEVANT INFORMATION
        int sessionElapsedTimeInSeconds = Seconds.secondsBetween(
            RestaurantTableSession.getSharedSession().getLastInteractionDateTime(),
            LocalDateTime.now()).getSeconds();
        // 3780 seconds is 3600 plus the 180-second window the progress bar shows; with 3700
        // seconds since the last interaction, remainingSessionTime is 80.
        int sessionLifetimeSeconds = 3780;
        int remainingSessionTime = sessionLifetimeSeconds - sessionElapsedTimeInSeconds;

        // Once the lifetime has passed, no dialog is shown; exactly 0 seconds remaining still
        // shows it.
        if (remainingSessionTime < 0) return;

        // SHOWING DIALOG
        // The progress bar covers the last 180 seconds of the session lifetime
        int progressBarHeight = DisplayHelper.dpToPx(activity, 5);
        int progressBarMaximum = 180;
        long progressBarDuration = remainingSessionTime * 1000L;
        // Progress counts the seconds elapsed past 3600, so it reaches the maximum of 180 when the
        // remaining time reaches 0: with 3700 elapsed it starts at 100 of 180 and the duration is
        // 80000 ms, while at 3000 elapsed it starts at -600.
        int progressBarInitialProgress = sessionElapsedTimeInSeconds - 3600;

        dialogProgressBarHelper = DialogProgressBarHelper.showProgressBarDialog(
            activity,
            progressBarHeight,
            progressBarDuration,
            progressBarInitialProgress,
            progressBarMaximum,
            false,
            (progressBar) -> {
                // createContentView also stores the camera view in the weak reference that the
                // rest of show depends on.
                LinearLayout dialogContentView = createContentView(activity, progressBar);

                return DialogHelper.showMessageDialog(activity,
                    (builder) -> builder
                        .setTitle(null)
                        .setMessage(null)
                        .setDialogCustomSubview(dialogContentView)
                        .setDialogCancellable(false)
                        .setDialogButtonOptions(dialogButtonOptions.toArray(new DialogHelper.DialogButtonOption[]{})));
            });

        // If the reference was never set or the view is gone, show stops here, so the scanner
        // view, NFC and the state machine are not started.
        if (qrCodeScanningViewWeakReference == null) return;
        QRCodeScanningView qrCodeScanningView = qrCodeScanningViewWeakReference.get();
        if (qrCodeScanningView == null) return;
        ((TableQRCodeScanner)TableMarkerScanner.getSharedScanner()).setScannerView(qrCodeScanningView);

        if (TableNFCTagScanner.deviceSupportsNFC()) {
            RestaurantTableSession session = RestaurantTableSession.getSharedSession();
            // The callback holds the view directly and updates its NFC indicator whenever NFC is
            // switched on or off.
            tableNFCTagScanner.setNFCToggledRunnable((hasNFCEnabled) -> qrCodeScanningView.toggleNFCIndicator((Boolean) hasNFCEnabled));
            boolean deviceHasNFCEnabled = TableNFCTagScanner.deviceHasNFCEnabled();
            if (deviceHasNFCEnabled) {
                // Scans for the session's own restaurant and table; a read error shows its message
                // on the camera view and, 5 seconds later, re-runs the step for whatever state the
                // process is then in, while a match confirms the session just as the QR path does.
                tableNFCTagScanner.scanSpecificImmediateMarker(
                    activity,
                    session.getRestaurantId(),
                    session.getTableId(),
                    null,
                    (errorMessage) -> {
                        qrCodeScanningView.showScanMessage((String) errorMessage, true);
                        qrCodeScanningView.postDelayed(() -> performActionsForQRCodeScanningProcessState(activity), 5000L);
                    },
                    null,
                    () -> completeQRCodeScanningProcessWithConfirmingSession(activity, session.getRestaurantId(), session.getTableId()));
            }
        }

        // The fresh process is NOT_STARTED, so this call moves it to STARTING, which in turn
        // starts camera tracking.
        performActionsForQRCodeScanningProcessState(activity);

        if (nfcTagIntent != null) {
            // Replayed only after the NFC scan above is configured, then cleared so the same
            // intent is not handled by a later show.
            tableNFCTagScanner.handleNFCTagIntent(nfcTagIntent);
            nfcTagIntent = null;
        }
    }

    static void hide() {
        // Scans are cancelled and the process is nulled; the tracking callbacks, the NFC result
        // callbacks and the delayed steps all check for a null process, so anything still pending
        // after hide does nothing.
        stopTrackingQRCode();
        tableNFCTagScanner.cancelScan();

        if (qrCodeScanningViewWeakReference != null) {
            qrCodeScanningViewWeakReference.clear();
            qrCodeScanningViewWeakReference = null;
        }

        qrCodeScanningProcess = null;

        ((TableQRCodeScanner)TableMarkerScanner.getSharedScanner()).setScannerView(null);

        if (dialogProgressBarHelper != null)
            dialogProgressBarHelper.dismissProgressBarDialog();

        dialogProgressBarHelper = null;
    }

    private static LinearLayout createContentView(AppCompatActivity activity, ProgressBar progressBar) {
        QRCodeScanningView qrCodeScanningView = new QRCodeScanningView(activity);
        qrCodeScanningView.shouldShowQRCodeExample(false);
        qrCodeScanningView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayHelper.dpToPx(activity, 270)));
        // This is the only place the weak reference is set; show reads it right after the dialog
        // is built.
        qrCodeScanningViewWeakReference = new WeakReference<>(qrCodeScanningView);

        LinearLayout contentView = new LinearLayout(activity);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentView.addView(qrCodeScanningView);
        contentView.addView(progressBar);

        return contentView;
    }

    // region QR CODE TRACKING
    private static void startTrackingQRCode(AppCompatActivity activity) {
        RestaurantTableSession session = RestaurantTableSession.getSharedSession();

        // Scans for the shared session's own restaurant and table, so the completion callback
        // passes the session's ids, not ids read from the code.
        TableMarkerScanner.scanForSpecificImmediateMarker(activity, session.getRestaurantId(), session.getTableId(),
            () -> {
              // Each callback checks canTransitionToState first, so a report the state table
              // disallows is dropped silently instead of throwing and being logged.
              if (qrCodeScanningProcess != null && qrCodeScanningProcess.getState().canTransitionToState(QRCodeScanningProcess.State.STARTED))
                startedQRCodeScanningProcess(activity);
            },
            (errorMessage) -> {
                if (qrCodeScanningProcess == null) return;
                QRCodeScanningProcess.State processState = qrCodeScanningProcess.getState();
                // Errors arrive as the name of a TableQRCodeScanError constant; any string other
                // than the three matched here is treated as a different table.
                if (errorMessage.equals(TableQRCodeScanner.TableQRCodeScanError.CAMERA_ACCESS_DENIED.name())) {
                    if (processState.canTransitionToState(QRCodeScanningProcess.State.ERROR_CAMERA_ACCESS_DENIED))
                        reportQRCodeScanningProcessErrorCameraAccessDenied(activity);
                }
                else if (errorMessage.equals(TableQRCodeScanner.TableQRCodeScanError.SCANNING_FAILED.name())) {
                    if (processState.canTransitionToState(QRCodeScanningProcess.State.ERROR_SCANNING_FAILED))
                        reportQRCodeScanningProcessErrorScanningFailed(activity);
                }
                else if (errorMessage.equals(TableQRCodeScanner.TableQRCodeScanError.BAD_CODE_FORMAT.name())) {
                    if (processState.canTransitionToState(QRCodeScanningProcess.State.ERROR_BAD_CODE_FORMAT))
                        reportQRCodeScanningProcessErrorBadCodeFormat(activity);
                }
                else {
                    if (processState.canTransitionToState(QRCodeScanningProcess.State.ERROR_SCANNED_DIFFERENT_TABLE))
                        reportQRCodeScanningProcessErrorScannedDifferentTable(activity);
                }
            },
            null,
            () -> completeQRCodeScanningProcessWithConfirmingSession(activity, session.getRestaurantId(), session.getTableId()));
    }

    private static void stopTrackingQRCode() {
        TableMarkerScanner.cancelScanning();
    }
    // endregion QR CODE TRACKING

    // region QR CODE PROCESSING

    private static void performActionsForQRCodeScanningProcessState(AppCompatActivity activity) {
        // Needs both the view and a live process; after hide either check ends the call.
        if (qrCodeScanningViewWeakReference == null) return;
        if (qrCodeScanningProcess == null) return;
        QRCodeScanningView qrCodeScanningView = qrCodeScanningViewWeakReference.get();
        if (qrCodeScanningView == null) return;

        // The view is updated for every state, including those without a case below, such as
        // STARTED or ERROR_CAMERA_ACCESS_DENIED, which only wait for the next callback.
        qrCodeScanningView.showQRCodeScanningProcessState(qrCodeScanningProcess);

        switch (qrCodeScanningProcess.getState()) {
            case NOT_STARTED: {
                qrCodeScanningProcessNotStarted(activity);
                break;
            }

            case STARTING: {
                qrCodeScanningProcessStarting(activity);
                break;
            }

            case ERROR_BAD_CODE_FORMAT:
            case ERROR_SCANNED_DIFFERENT_TABLE: {
                // Retries by returning to STARTED on the main thread after 5 seconds; both error
                // states list STARTED as an allowed target.
                Handler delay = new Handler(Looper.getMainLooper());
                delay.postDelayed(() -> startedQRCodeScanningProcess(activity), 5000);
                break;
            }

            case COMPLETED_WITH_CONFIRMING_SESSION: {
                qrCodeScanningProcessCompletedWithConfirmingSession();
                break;
            }
        }
    }

    private static void qrCodeScanningProcessNotStarted(AppCompatActivity activity) {
        startQRCodeScanningProcess(activity);
    }

    private static void qrCodeScanningProcessStarting(AppCompatActivity activity) {
        startTrackingQRCode(activity);
    }

    private static void qrCodeScanningProcessCompletedWithConfirmingSession() {
        try {
            RestaurantTableSession.getSharedSession().sessionConfirmed();
        }
        catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
        // Runs whether or not the session accepted the confirmation, so the dialog closes even
        // when the session rejects the transition.
        hide();
    }
    // endregion QR CODE PROCESSING

    // region QR CODE PROCESS LIFECYCLE
    private static void startQRCodeScanningProcess(AppCompatActivity activity) {
        if (qrCodeScanningProcess == null) return;
        try {
            // Here and in the report methods below, a rejected transition is only logged, and the
            // step for the unchanged state is then run again.
            qrCodeScanningProcess.processStarting();
        }
        catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
        performActionsForQRCodeScanningProcessState(activity);
    }

    private static void reportQRCodeScanningProcessErrorCameraAccessDenied(AppCompatActivity activity) {
        if (qrCodeScanningProcess == null) return;
        try {
            qrCodeScanningProcess.processErrorCameraAccessDenied();
        }
        catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
        performActionsForQRCodeScanningProcessState(activity);
    }

    private static void reportQRCodeScanningProcessErrorScanningFailed(AppCompatActivity activity) {
        if (qrCodeScanningProcess == null) return;
        try {
            qrCodeScanningProcess.processErrorScanningFailed();
        }
        catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
        performActionsForQRCodeScanningProcessState(activity);
    }

    private static void reportQRCodeScanningProcessErrorBadCodeFormat(AppCompatActivity activity) {
        if (qrCodeScanningProcess == null) return;
        try {
            qrCodeScanningProcess.processErrorBadCodeFormat();
        }
        catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
        performActionsForQRCodeScanningProcessState(activity);
    }

    private static void reportQRCodeScanningProcessErrorScannedDifferentTable(AppCompatActivity activity) {
        if (qrCodeScanningProcess == null) return;
        try {
            qrCodeScanningProcess.processErrorScannedDifferentTable();
        }
        catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
        performActionsForQRCodeScanningProcessState(activity);
    }

    private static void startedQRCodeScanningProcess(AppCompatActivity activity) {
        if (qrCodeScanningProcess == null) return;
        try {
            qrCodeScanningProcess.processStarted();
        }
        catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
        performActionsForQRCodeScanningProcessState(activity);
    }

    /***
     * Marker of the current table scanned, confirming the existing session
     */

    private static void completeQRCodeScanningProcessWithConfirmingSession(AppCompatActivity activity, int restaurantId, int tableId) {
        // Uses the ids it is given, which both the QR and NFC callers take from the shared
        // session.
        if (qrCodeScanningProcess == null) return;
        try {
            qrCodeScanningProcess.processCompletedWithConfirmingSession(restaurantId, tableId);
        }
        catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
        performActionsForQRCodeScanningProcessState(activity);
    }
    // endregion QR CODE PROCESS LIFECYCLE

    public static void handleNFCTagIntent(Intent intent) {
        // Only stores the intent, overwriting one not yet handled; it is processed at the end of
        // the next show.
        nfcTagIntent = intent;
    }
}
