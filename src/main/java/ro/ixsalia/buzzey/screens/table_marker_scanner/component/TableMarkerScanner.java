/*
 * Defines the scanner contract behind one shared instance. Every static helper forwards to
 * getSharedScanner, so callers never hold a scanner themselves and all of them share its state. A
 * subclass supplies the fragment for the scanning screen, runs three scan operations and a session
 * confirmation alert, and keeps the callbacks and target table of the current scan in the
 * protected fields. The operation field tells the subclass which callbacks to run when a marker is
 * found.
 */
package ro.ixsalia.buzzey.screens.table_marker_scanner.component;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;

public abstract class TableMarkerScanner {

    /**
     * Chooses how a detected marker is handled: accept the first one seen, report whether a given
     * table's marker is in range, or accept only a given table.
     */
    public enum ScanMarkerOperations {
        SCAN_FIRST_IMMEDIATE_MARKER,
        IS_MARKER_IN_RANGE,
        SCAN_SPECIFIC_IMMEDIATE_MARKER
    }


    /**
     * Assigned by the subclass when a scan starts and read when a marker is detected; it is null
     * until first assigned.
     */
    protected ScanMarkerOperations scanMarkerOperation;
    protected Runnable scanStartedRunnable;
    protected OneParameterRunnable scanErrorRunnable;
    protected OneParameterRunnable markerDetectedRunnable;
    /**
     * Completion callback of a first-marker scan, which the subclass calls with the scanned
     * restaurant and table ids. A specific-marker scan uses scanConfirmedRunnable instead.
     */
    protected TwoParametersRunnable scanCompletedRunnable;
    protected Runnable scanConfirmedRunnable;

    /**
     * The table that a specific-marker scan must match; the subclass resets both ids to 0 when a
     * scan stops.
     */
    protected int targetRestaurantId = 0;
    protected int targetTableId = 0;


    /**
     * Returns the instance fixed in Constants, so the concrete scanner type is chosen there and
     * every helper below talks to the same object.
     */
    public static TableMarkerScanner getSharedScanner() {
        return Constants.TABLE_MARKER_SCANNER_INSTANCE;
    }

    /**
     * Starts a scan that accepts whichever marker is read first; scanCompleted receives its
     * restaurant and table ids.
     */
    public static void scanForFirstImmediateMarker(AppCompatActivity scanningContext,
                                                      Runnable scanStarted,
                                                      OneParameterRunnable scanError,
                                                      OneParameterRunnable markerDetected,
                                                      TwoParametersRunnable scanCompleted) {
        TableMarkerScanner.getSharedScanner().scanFirstImmediateMarker(
                scanningContext,
                scanStarted,
                scanError,
                markerDetected,
                scanCompleted
        );
    }

    /**
     * The answer arrives asynchronously as a Boolean through rangeResult, not as a return value.
     */
    public static void checkIfMarkerInRange(AppCompatActivity scanningContext,
                                             int restaurantId,
                                             int tableId,
                                             Runnable scanStarted,
                                             OneParameterRunnable scanError,
                                             OneParameterRunnable<Boolean> rangeResult) {
        TableMarkerScanner.getSharedScanner().isMarkerInRange(
                scanningContext,
                restaurantId,
                tableId,
                scanStarted,
                scanError,
                rangeResult
        );
    }

    /**
     * Starts a scan that completes only for the marker of restaurantId and tableId; markerDetected
     * and scanError let the caller follow each read.
     */
    public static void scanForSpecificImmediateMarker(AppCompatActivity scanningContext,
                                                        int restaurantId,
                                                        int tableId,
                                                        Runnable scanStarted,
                                                        OneParameterRunnable scanError,
                                                        OneParameterRunnable markerDetected,
                                                        Runnable scanCompleted) {
        TableMarkerScanner.getSharedScanner().scanSpecificImmediateMarker(
                scanningContext,
                restaurantId,
                tableId,
                scanStarted,
                scanError,
                markerDetected,
                scanCompleted
        );
    }

    /**
     * Stops the shared scanner's current scan, whichever operation started it.
     */
    public static void cancelScanning() {
        TableMarkerScanner.getSharedScanner().cancelScan();
    }


    /**
     * Hands sessionConfirmed to the subclass's confirmation alert unchanged.
     */
    public static void showConfirmationAlertForRestaurantTableSession(AppCompatActivity scanningContext,
                                                                        Runnable sessionConfirmed) {
        TableMarkerScanner.getSharedScanner().showRestaurantTableSessionConfirmationAlert(
                scanningContext, sessionConfirmed
        );
    }

    public static void hideConfirmationAlertForRestaurantTableSession(AppCompatActivity scanningContext) {
        TableMarkerScanner.getSharedScanner().hideRestaurantTableSessionConfirmationAlert(
                scanningContext
        );
    }

    /**
     * Forwards an NFC tag intent to the confirmation alert rather than to a running scan.
     */
    public static void handleConfirmationAlertNFCTagIntent(Intent nfcIntent) {
        TableMarkerScanner.getSharedScanner().handleNFCTagIntentForConfirmationAlert(nfcIntent);
    }


    /**
     * Provides the fragment that the scanning activity places in its marker host.
     */
    public abstract Fragment createFragment();


    protected abstract void scanFirstImmediateMarker(AppCompatActivity scanningContext,
                                                     Runnable scanStarted,
                                                     OneParameterRunnable scanError,
                                                     OneParameterRunnable markerDetected,
                                                     TwoParametersRunnable scanCompleted);

    protected abstract void isMarkerInRange(AppCompatActivity scanningContext,
                                            int restaurantId,
                                            int tableId,
                                            Runnable scanStarted,
                                            OneParameterRunnable scanError,
                                            OneParameterRunnable rangeResult);

    protected abstract void scanSpecificImmediateMarker(AppCompatActivity scanningContext,
                                                        int restaurantId,
                                                        int tableId,
                                                        Runnable scanStarted,
                                                        OneParameterRunnable scanError,
                                                        OneParameterRunnable markerDetected,
                                                        Runnable scanCompleted);

    protected abstract void cancelScan();


    protected abstract void showRestaurantTableSessionConfirmationAlert(
            AppCompatActivity scanningContext,
            Runnable sessionConfirmed
    );

    protected abstract void hideRestaurantTableSessionConfirmationAlert(
            AppCompatActivity scanningContext
    );

    protected abstract void handleNFCTagIntentForConfirmationAlert(Intent nfcIntent);

}
