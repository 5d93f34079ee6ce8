package ro.ixsalia.buzzey.screens.table_marker_scanner.table_qr_code_scanner.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.PINAlert;
import ro.ixsalia.buzzey.helpers.permissions_helper.PermissionsHelper;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;
import ro.ixsalia.buzzey.screens.table_marker_scanner.component.TableMarkerScanner;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_nfc_tag_scanner.TableNFCTagHandlingFragment;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_nfc_tag_scanner.TableNFCTagScanner;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_qr_code_scanner.component.QRCodeScanningProcess;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_qr_code_scanner.component.TableQRCodeScanner;
import ro.ixsalia.buzzey.views.qr_code_scanner.QRCodeScanningView;

/**
 * This implementation of the {@link Fragment} class is used for implementing the user
 * interface for the process of QR-Code scanning.
 *
 * <p>
 * This fragments manages the QR-Code scanning process.
 * </p>
 *
 */
public class TableQRCodeScanningFragment extends Fragment implements TableNFCTagHandlingFragment {
    // A pending NFC Tag Intent, handled on the next resume.
    private static Intent nfcTagIntent;

    // The QR-Code scanning view.
    private QRCodeScanningView qrCodeScanningView;

    // The delegate responsible for managing the QR Code scanning process logic.
    private final TableQRCodeScanningFragment_ProcessManagementDelegate processManagementDelegate =
            new TableQRCodeScanningFragment_ProcessManagementDelegate();

    // A flag indicating if a permission was being requested when the fragment was paused.
    private boolean wasRequestingCameraPermission = false;

    // The model representing the QR Code scanning process.
    private QRCodeScanningProcess qrCodeScanningProcess;

    // The NFC Tag scanner component.
    private final TableNFCTagScanner tableNFCTagScanner;

    /**
     * The empty constructor.
     */
    public TableQRCodeScanningFragment() {
        super();

        // Each fragment instance owns its own NFC scanner. Only the QR scanner is shared through
        // TableMarkerScanner.
        tableNFCTagScanner = new TableNFCTagScanner();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.table_marker_scanner_fragment_scan_qr_code, container, false);

        // Fetch references to the views.
        qrCodeScanningView = view.findViewById(R.id.qrCodeScanningView);

        // Shows the example QR code in the scanning view.
        qrCodeScanningView.shouldShowQRCodeExample(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the activity is no longer valid, then don't continue.
        final TableMarkerScannerActivity activity = (TableMarkerScannerActivity) getActivity();

        if (activity == null) {
            return;
        }

        // Attached before the pending phone-number check below, which reports back with an
        // activity.
        User.attachActivity(activity);

        // Inform the scanner to draw the scanned markers in the specified view.
        ((TableQRCodeScanner) TableMarkerScanner.getSharedScanner()).setScannerView(qrCodeScanningView);

        // Restart the process, unless it was only paused while a permission was being requested.
        if (qrCodeScanningProcess == null || !wasRequestingCameraPermission) {
            // A fresh process resets the state. It is skipped when the pause came only from a
            // permission dialog, so the state survives the dialog.
            qrCodeScanningProcess = new QRCodeScanningProcess();

            // Check for a pending phone number change, then start the scanning.
            User.getSharedUser().checkPendingPhoneNumberChange(currentActivity -> {
                // The check hands back the current activity, which the NFC scan needs.

                if (TableNFCTagScanner.deviceSupportsNFC()) {
                    // Keeps the NFC indicator in the scanning view in step with the system NFC
                    // toggle.
                    tableNFCTagScanner.setNFCToggledRunnable(enabled -> {
                        qrCodeScanningView.toggleNFCIndicator((Boolean) enabled);
                    });

                    if (TableNFCTagScanner.deviceHasNFCEnabled()) {
                        // The NFC scan runs alongside the QR scan, and either can complete the
                        // process with a new session.
                        tableNFCTagScanner.scanFirstImmediateMarker(
                                currentActivity,
                                null,
                                error -> {
                                    qrCodeScanningView.showScanMessage((String) error, true);
                                    // The error stays on screen for 5000 ms (5 s), then the
                                    // actions for the current state run again.
                                    qrCodeScanningView.postDelayed(this::performActionsForQRCodeScanningProcessState, 5000);
                                },
                                null,
                                (restaurantId, tableId) -> completeQRCodeScanningProcessWithNewSession((Integer) restaurantId, (Integer) tableId)
                        );
                    }
                }

                // Runs on every restart, whether or not NFC is supported or enabled.
                performActionsForQRCodeScanningProcessState();

                // A pending tag is handled only after the NFC scan above is set up, then cleared
                // so it is handled once.
                if (nfcTagIntent != null) {
                    tableNFCTagScanner.handleNFCTagIntent(nfcTagIntent);
                    nfcTagIntent = null;
                }
            });
        }

        PermissionsHelper.attachActivity(activity);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Read before scanning is stopped, so the next onResume can tell whether only a permission
        // dialog caused this pause.
        wasRequestingCameraPermission = PermissionsHelper.isRequestingPermission();

        // Stop scanning.
        stopTrackingQRCodes();

        // Detach the scanner view.
        ((TableQRCodeScanner) TableMarkerScanner.getSharedScanner()).setScannerView(null);

        // Hide the keyboard.
        PINAlert.hideKeyboard();

        // Cancel any scan.
        tableNFCTagScanner.cancelScan();
    }

    /**
     * Starts the process of scanning QR-Codes.
     */
    void startTrackingQRCodes() {
        final TableMarkerScannerActivity activity = (TableMarkerScannerActivity) getActivity();

        if (activity == null) {
            return;
        }

        // Uses the shared scanner instance, the same one whose view was set in onResume.
        TableMarkerScanner.scanForFirstImmediateMarker(
                activity,
                () -> {
                    // The start callback can fire again after a retry. The transition happens only
                    // when the current state allows it.
                    if (qrCodeScanningProcess.getState().canTransitionToState(QRCodeScanningProcess.State.STARTED)) {
                        startedQRCodeScanningProcess();
                    }
                },
                arg -> {
                    // Errors arrive as TableQRCodeScanError names.
                    final String error = (String) arg;
                    final QRCodeScanningProcess.State state = qrCodeScanningProcess.getState();

                    // SCANNED_DIFFERENT_TABLE has no branch here. Errors whose transition the
                    // current state forbids are ignored.
                    if (error.equals(TableQRCodeScanner.TableQRCodeScanError.CAMERA_ACCESS_DENIED.name())
                            && state.canTransitionToState(QRCodeScanningProcess.State.ERROR_CAMERA_ACCESS_DENIED)) {
                        reportQRCodeScanningProcessErrorCameraAccessDenied();
                    } else if (error.equals(TableQRCodeScanner.TableQRCodeScanError.SCANNING_FAILED.name())
                            && state.canTransitionToState(QRCodeScanningProcess.State.ERROR_SCANNING_FAILED)) {
                        reportQRCodeScanningProcessErrorScanningFailed();
                    } else if (error.equals(TableQRCodeScanner.TableQRCodeScanError.BAD_CODE_FORMAT.name())
                            && state.canTransitionToState(QRCodeScanningProcess.State.ERROR_BAD_CODE_FORMAT)) {
                        reportQRCodeScanningProcessErrorBadCodeFormat();
                    }
                },
                null,
                (restaurantId, tableId) -> completeQRCodeScanningProcessWithNewSession((Integer) restaurantId, (Integer) tableId)
        );
    }

    /**
     * Stops the process of scanning QR-Codes.
     */
    void stopTrackingQRCodes() {
        TableMarkerScanner.cancelScanning();
    }

    /**
     * An internal method for updating the user interface.
     */
    void updateUserInterface() {
        // Show the state.
        qrCodeScanningView.showQRCodeScanningProcessState(qrCodeScanningProcess);
    }

    /**
     * This method is used for going to the session screen representing the new restaurant table
     * session.
     *
     * @param completedWithDirectLink {@code boolean}, a flag forwarded to the activity's session
     * screen navigation.
     */
    void goToSessionScreen(boolean completedWithDirectLink) {
        final TableMarkerScannerActivity activity = (TableMarkerScannerActivity) getActivity();

        if (activity == null) {
            return;
        }

        activity.navigateToSessionScreen(completedWithDirectLink);
    }

    /**
     * An internal method for performing the actions needed to be accomplished for the current QR
     * code scanning process state.
     */
    private void performActionsForQRCodeScanningProcessState() {
        processManagementDelegate.performActionsForQRCodeScanningProcessState(this);
    }

    /**
     * An internal method for changing the state to {@link QRCodeScanningProcess.State#STARTED}.
     */
    private void startedQRCodeScanningProcess() {
        processManagementDelegate.startedQRCodeScanningProcess(this);
    }

    /**
     * An internal method for changing the state to {@link QRCodeScanningProcess.State#ERROR_CAMERA_ACCESS_DENIED}.
     */
    private void reportQRCodeScanningProcessErrorCameraAccessDenied() {
        processManagementDelegate.reportQRCodeScanningProcessErrorCameraAccessDenied(this);
    }

    /**
     * An internal method for changing the state to {@link QRCodeScanningProcess.State#ERROR_SCANNING_FAILED}.
     */
    private void reportQRCodeScanningProcessErrorScanningFailed() {
        processManagementDelegate.reportQRCodeScanningProcessErrorScanningFailed(this);
    }

    /**
     * An internal method for changing the state to {@link QRCodeScanningProcess.State#ERROR_BAD_CODE_FORMAT}.
     */
    private void reportQRCodeScanningProcessErrorBadCodeFormat() {
        processManagementDelegate.reportQRCodeScanningProcessErrorBadCodeFormat(this);
    }

    /**
     * An internal method for completing the process with a new restaurant table session.
     */
    private void completeQRCodeScanningProcessWithNewSession(int restaurantId, int tableId) {
        processManagementDelegate.completeQRCodeScanningProcessWithNewSession(this, restaurantId, tableId);
    }

    /**
     * Getter for the QRCodeScanningProcess instance.
     *
     * @return {@link QRCodeScanningProcess}, the current QR Code scanning process.
     */
    QRCodeScanningProcess getQrCodeScanningProcess() {
        return qrCodeScanningProcess;
    }

    @Override
    public void handleNFCTagIntent(Intent intent) {
        // Only stored here. It is handled on the next resume, and only when the process is
        // restarted. The field is static, so a tag received by one instance is seen by the next.
        nfcTagIntent = intent;
    }
}
