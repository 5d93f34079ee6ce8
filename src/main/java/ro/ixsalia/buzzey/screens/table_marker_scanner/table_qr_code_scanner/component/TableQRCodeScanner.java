package ro.ixsalia.buzzey.screens.table_marker_scanner.table_qr_code_scanner.component;

import android.Manifest;
import android.content.Intent;
import android.graphics.PointF;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.permissions_helper.PermissionsHelper;
import ro.ixsalia.buzzey.screens.table_marker_scanner.component.TableMarkerScanner;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_qr_code_scanner.fragment.TableQRCodeScanningFragment;
import ro.ixsalia.buzzey.views.qr_code_scanner.QRCodeScanningView;

/**
 * The QR code implementation of the {@link TableMarkerScanner} class.
 */
public class TableQRCodeScanner extends TableMarkerScanner {

    /**
     * An enumeration representing possible error codes from scanning a QR-code.
     */
    public enum TableQRCodeScanError {
        CAMERA_ACCESS_DENIED,
        SCANNING_FAILED,
        BAD_CODE_FORMAT,
        SCANNED_DIFFERENT_TABLE
    }

    // The scanner view used by this scanner.
    private QRCodeScanningView scannerView;

    // A boolean value indicating if the camera permission was denied or not.
    private boolean wasPermissionDenied;

    /**
     * Public setter for the scanner view.
     *
     * @param scannerView {@link QRCodeScanningView}, the new scanner view.
     */
    public void setScannerView(QRCodeScanningView scannerView) {
        this.scannerView = scannerView;

        if (scannerView == null) {
            return;
        }

        // Retries only after a camera-permission denial. The flag is cleared first, so repeated
        // taps start one request; a new denial sets it again.
        scannerView.setOnClickListener(view -> {
            if (wasPermissionDenied) {
                wasPermissionDenied = false;

                // Reads the field, not the captured parameter, because the view may have been
                // detached with setScannerView(null) since the listener was set.
                if (this.scannerView == null) {
                    return;
                }

                // Assumes the view was inflated with an AppCompatActivity context; any other
                // context throws ClassCastException here.
                startScanning((AppCompatActivity) this.scannerView.getContext());
            }
        });
    }

    @Override
    public Fragment createFragment() {
        return new TableQRCodeScanningFragment();
    }

    @Override
    protected void scanFirstImmediateMarker(AppCompatActivity context,
                                            Runnable onScanStarted,
                                            OneParameterRunnable onScanError,
                                            OneParameterRunnable onMarkerDetected,
                                            TwoParametersRunnable onScanCompleted) {
        // stopScanning() nulls every callback and the target IDs, so it must run before the new
        // callbacks are stored, never after.
        stopScanning();

        this.scanStartedRunnable = onScanStarted;
        this.scanErrorRunnable = onScanError;
        this.markerDetectedRunnable = onMarkerDetected;
        this.scanCompletedRunnable = onScanCompleted;

        scanMarkerOperation = ScanMarkerOperations.SCAN_FIRST_IMMEDIATE_MARKER;

        startScanning(context);
    }

    @Override
    protected void isMarkerInRange(AppCompatActivity context,
                                   int restaurantId,
                                   int tableId,
                                   Runnable onScanStarted,
                                   OneParameterRunnable onScanError,
                                   OneParameterRunnable onRangeCheckCompleted) {
        // A QR code cannot be range-checked, so this always stops any scan and reports false. The
        // start and error callbacks are never called.
        stopScanning();

        if (onRangeCheckCompleted != null) {
            onRangeCheckCompleted.run(false);
        }
    }

    @Override
    protected void scanSpecificImmediateMarker(AppCompatActivity context,
                                               int restaurantId,
                                               int tableId,
                                               Runnable onScanStarted,
                                               OneParameterRunnable onScanError,
                                               OneParameterRunnable onMarkerDetected,
                                               Runnable onScanConfirmed) {
        // Must run before the assignments below for the same reason as in
        // scanFirstImmediateMarker().
        stopScanning();

        this.scanStartedRunnable = onScanStarted;
        this.scanErrorRunnable = onScanError;
        this.markerDetectedRunnable = onMarkerDetected;
        this.scanConfirmedRunnable = onScanConfirmed;

        this.targetRestaurantId = restaurantId;
        this.targetTableId = tableId;

        scanMarkerOperation = ScanMarkerOperations.SCAN_SPECIFIC_IMMEDIATE_MARKER;

        startScanning(context);
    }

    @Override
    protected void cancelScan() {
        stopScanning();
    }

    @Override
    protected void showRestaurantTableSessionConfirmationAlert(AppCompatActivity activity, Runnable onTouchEnd) {
        RestaurantTableSessionQRCodeConfirmationAlert.show(activity, onTouchEnd);
    }

    @Override
    protected void hideRestaurantTableSessionConfirmationAlert(AppCompatActivity activity) {
        RestaurantTableSessionQRCodeConfirmationAlert.hide();
    }

    @Override
    protected void handleNFCTagIntentForConfirmationAlert(Intent intent) {
        RestaurantTableSessionQRCodeConfirmationAlert.handleNFCTagIntent(intent);
    }

    /**
     * An internal method for handling the case when the user scanned a code, during a call to
     * {@link #scanFirstImmediateMarker(AppCompatActivity, Runnable, OneParameterRunnable, OneParameterRunnable, TwoParametersRunnable)}
     *
     * @param qrCode {@link QRCodeScanningView.QRCode}, the scanned QR Code.
     */
    private void checkFirstImmediateQRCode(QRCodeScanningView.QRCode qrCode) {
        // The view is null while the fragment is paused; the result is then dropped.
        if (scannerView == null) {
            return;
        }

        // Reported before the code is validated, so this fires with true even for a badly
        // formatted code.
        if (markerDetectedRunnable != null) {
            markerDetectedRunnable.run(true);
        }

        final PointF[] qrCodePoints = qrCode.getPoints();

        // Without corner points there is nothing to animate, so the code is ignored and capture
        // restarts.
        if (qrCodePoints == null) {
            startCaptureSession();
            return;
        }

        // Extract the restaurant ID and the table ID from the QR Code.
        final NavigationHelper.AppLinkDetails appLinkDetails =
                NavigationHelper.parseAppLinkString(qrCode.getText() != null ? qrCode.getText() : "");

        // A null text is parsed as an empty string, so the parser always gets a non-null input.
        final int restaurantId = appLinkDetails.getRestaurantId();
        final int tableId = appLinkDetails.getTableId();

        // Check some boolean flags:
        final boolean isValidCode = (restaurantId >= 0);

        // Run the animation for scanning a code, and restart the scanning.
        scannerView.animateScannedQRCodeMarkerView(qrCodePoints, isValidCode, () -> {
            // Runs after the animation ends. If the scan was cancelled meanwhile, stopScanning()
            // has nulled the callback and the result is discarded.
            if (scanCompletedRunnable == null) {
                return;
            }

            if (!isValidCode) {
                if (scanErrorRunnable != null) {
                    scanErrorRunnable.run(TableQRCodeScanError.BAD_CODE_FORMAT.name());
                }

                // Capture was stopped when the code arrived, so it is restarted to let the user
                // scan another code.
                startCaptureSession();
                return;
            }

            DebugLog.print("qr_code_scanner", "-- SCANNED RESTAURANT " + restaurantId + ", TABLE " + tableId);

            // Done scanning, run the proper callback.
            TwoParametersRunnable scanCompletedRunnable = this.scanCompletedRunnable;

            stopScanning();

            if (scanCompletedRunnable != null) {
                scanCompletedRunnable.run(restaurantId, tableId);
            }
        });
    }

    /**
     * An internal method for handling the case when the user scanned a code, during a call to
     * {@link #scanSpecificImmediateMarker(AppCompatActivity, int, int, Runnable, OneParameterRunnable, OneParameterRunnable, Runnable)}
     *
     * @param qrCode {@link QRCodeScanningView.QRCode}, the scanned QR Code.
     */
    private void checkSpecificImmediateQRCode(QRCodeScanningView.QRCode qrCode) {
        if (scannerView == null) {
            return;
        }

        if (markerDetectedRunnable != null) {
            markerDetectedRunnable.run(true);
        }

        final PointF[] qrCodePoints = qrCode.getPoints();

        if (qrCodePoints == null) {
            startCaptureSession();
            return;
        }

        // Extract the restaurant ID and the table ID from the QR Code.
        final NavigationHelper.AppLinkDetails appLinkDetails =
                NavigationHelper.parseAppLinkString(qrCode.getText() != null ? qrCode.getText() : "");

        final int restaurantId = appLinkDetails.getRestaurantId();
        final int tableId = appLinkDetails.getTableId();

        // Check some boolean flags:
        final boolean isValidCode = (restaurantId >= 0);
        // A valid code for another restaurant or table is not a match. Example: target 3/7 and
        // scanned 3/8 gives false.
        final boolean isTargetRestaurantTable =
                (isValidCode && restaurantId == targetRestaurantId && tableId == targetTableId);

        // Run the animation for scanning a code, and restart the scanning.
        scannerView.animateScannedQRCodeMarkerView(qrCodePoints, isTargetRestaurantTable, () -> {
            // Null once the scan was cancelled during the animation; the result is then discarded.
            if (scanConfirmedRunnable == null) {
                return;
            }

            if (!isValidCode) {
                if (scanErrorRunnable != null) {
                    scanErrorRunnable.run(TableQRCodeScanError.BAD_CODE_FORMAT.name());
                }

                startCaptureSession();
                return;
            }

            // A valid code for the wrong table is reported separately from a bad format, and
            // scanning resumes.
            if (!isTargetRestaurantTable) {
                if (scanErrorRunnable != null) {
                    scanErrorRunnable.run(TableQRCodeScanError.SCANNED_DIFFERENT_TABLE.name());
                }

                startCaptureSession();
                return;
            }

            DebugLog.print("qr_code_scanner", "-- SCANNED RESTAURANT TABLE");

            // Done confirming, run the proper callback.
            Runnable scanConfirmedRunnable = this.scanConfirmedRunnable;

            // Nulls scanConfirmedRunnable, hence the local copy above.
            stopScanning();

            if (scanConfirmedRunnable != null) {
                scanConfirmedRunnable.run();
            }
        });
    }

    /**
     * @implSpec Setup a result handler for the scanner, and then let it know to start the camera.
     */
    private void startCaptureSession() {
        if (scannerView == null) {
            return;
        }

        // Clears the marker drawn for the previous code before looking for a new one.
        scannerView.resetScannedQRCodeMarkerView();

        scannerView.setResultHandler(rawResult -> {
            final QRCodeScanningView.QRCode qrCode = (QRCodeScanningView.QRCode) rawResult;

            // Detaches the handler and stops the camera on the first result, so only one code is
            // handled at a time. Each branch either restarts capture or stops scanning.
            stopCaptureSession();

            // Operations other than the two immediate scans ignore the result.
            switch (scanMarkerOperation) {
                case SCAN_FIRST_IMMEDIATE_MARKER:
                    checkFirstImmediateQRCode(qrCode);
                    break;
                case SCAN_SPECIFIC_IMMEDIATE_MARKER:
                    checkSpecificImmediateQRCode(qrCode);
                    break;
                default:
                    break;
            }
        });
        scannerView.startCamera();
    }

    /**
     * @implSpec Wrapper method for stopping the scanner.
     */
    private void stopCaptureSession() {
        if (scannerView == null) {
            return;
        }

        // The handler is removed before the camera stops, so no late frame is delivered after
        // stopping.
        scannerView.setResultHandler(null);
        scannerView.stopCamera();
    }

    /**
     * After ensuring the permissions are granted, then the scanner will begin detecting codes.
     *
     * @param context {@link AppCompatActivity}, the app context.
     */
    private void startScanning(AppCompatActivity context) {
        // Snapshot of the current request. The permission result arrives later, possibly after
        // stopScanning() (for example from onPause while the permission dialog is showing) has
        // nulled these fields.
        final Runnable onScanStarted = scanStartedRunnable;
        final OneParameterRunnable onScanError = scanErrorRunnable;
        final OneParameterRunnable onMarkerDetected = markerDetectedRunnable;
        final TwoParametersRunnable onScanCompleted = scanCompletedRunnable;
        final Runnable onScanConfirmed = scanConfirmedRunnable;
        final int restaurantId = targetRestaurantId;
        final int tableId = targetTableId;

        PermissionsHelper.attachActivity(context);
        PermissionsHelper.requestPermission(Manifest.permission.CAMERA,
                context.getString(R.string.camera_permission),
                context.getString(R.string.camera_permission_reason),
                (activity, permissionResponse) -> {
                    // Restores the snapshot, so a scan interrupted by the permission dialog
                    // resumes with its original callbacks and targets.
                    scanStartedRunnable = onScanStarted;
                    scanErrorRunnable = onScanError;
                    markerDetectedRunnable = onMarkerDetected;
                    scanCompletedRunnable = onScanCompleted;
                    scanConfirmedRunnable = onScanConfirmed;

                    targetRestaurantId = restaurantId;
                    targetTableId = tableId;

                    if (permissionResponse != PermissionsHelper.PermissionResponse.GRANTED) {
                        // Remembered so that a tap on the scanner view asks for the permission
                        // again.
                        wasPermissionDenied = true;

                        if (onScanError != null) {
                            onScanError.run(TableQRCodeScanError.CAMERA_ACCESS_DENIED.name());
                        }

                        return;
                    }

                    wasPermissionDenied = false;

                    // Now that we have the permissions, let's begin scanning.
                    startCaptureSession();

                    DebugLog.print("qr_code_scanner", "-- !! -- Scanning Started");

                    // Run the proper callback.
                    if (this.scanStartedRunnable != null) {
                        this.scanStartedRunnable.run();
                    }
                });
    }

    /**
     * Cancels the scanning.
     */
    private void stopScanning() {
        scanStartedRunnable = null;
        scanErrorRunnable = null;
        markerDetectedRunnable = null;
        scanCompletedRunnable = null;
        scanConfirmedRunnable = null;

        // Zero is the "no target" value used while idle.
        targetRestaurantId = 0;
        targetTableId = 0;

        stopCaptureSession();

        DebugLog.print("qr_code_scanner", "-- !! -- Stopped Scanner");
    }
}
