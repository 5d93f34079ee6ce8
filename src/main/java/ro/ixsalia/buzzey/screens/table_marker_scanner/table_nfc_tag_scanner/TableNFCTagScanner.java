/*
 * Implements the table scanner with NFC foreground dispatch. Starting a scan saves the caller's
 * callbacks, attaches to the activity through a weak reference and sends each tag the device reads
 * back to that activity as a new intent. The activity hands the intent to handleNFCTagIntent,
 * which parses it as an NFC link and, depending on scanMarkerOperation, completes the scan with
 * the ids or reports an error. A broadcast receiver restarts scanning when NFC is switched on and
 * tells nfcToggledRunnable when it is switched off. stopScanning clears every callback, so
 * completion callbacks are copied to locals before it runs.
 */
package ro.ixsalia.buzzey.screens.table_marker_scanner.table_nfc_tag_scanner;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.screens.table_marker_scanner.component.TableMarkerScanner;

public class TableNFCTagScanner extends TableMarkerScanner {

    public enum TableNFCScanError {
        SCANNING_FAILED,
        BAD_PAYLOAD_FORMAT,
        SCANNED_DIFFERENT_TABLE;


        /**
         * Maps each error to a string resource id; SCANNING_FAILED takes the default branch, which
         * gives the generic failure message.
         */
        public int getErrorMessage() {
            int errorMessageResourceId;
            switch (this) {
                case BAD_PAYLOAD_FORMAT:
                    errorMessageResourceId = R.string.table_nfc_tags_scanning_bad_tag;
                    break;
                case SCANNED_DIFFERENT_TABLE:
                    errorMessageResourceId = R.string.table_nfc_tags_scanning_different_table;
                    break;
                default:
                    errorMessageResourceId = R.string.table_nfc_tags_scanning_failed;
            }

            return errorMessageResourceId;
        }
    }


    /**
     * Fetched again by each startScanning, and fetched lazily by stopScanning after
     * reportReaderSessionError has cleared it.
     */
    private NfcAdapter nfcAdapter = null;
    /**
     * A weak reference, so the activity can still be collected while this shared scanner holds it;
     * every use checks for null and skips its work in that case.
     */
    private WeakReference attachedActivityReference = new WeakReference<>(null);

    /**
     * Receives true when scanning starts with NFC on, and false when NFC is off at start or is
     * switched off later.
     */
    private OneParameterRunnable nfcToggledRunnable;


    /**
     * Reports hardware support only; the adapter may still be switched off.
     */
    public static boolean deviceSupportsNFC() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(BuzzeyApplication.getAppContext());
        return nfcAdapter != null;
    }

    /**
     * A failing isEnabled call is tried once more; a second failure or a missing adapter gives
     * false.
     */
    public static boolean deviceHasNFCEnabled() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(BuzzeyApplication.getAppContext());
        if (nfcAdapter != null) {
            try {
                return nfcAdapter.isEnabled();
            } catch (Exception e) {
                try {
                    return nfcAdapter.isEnabled();
                } catch (Exception ignore) {}
            }
        }
        return false;
    }


    @Override
    public Fragment createFragment() {
        // Returns a plain Fragment for the activity's scanner host.
        return new Fragment();
    }


    @Override
    public void scanFirstImmediateMarker(AppCompatActivity scanningContext,
                                         Runnable scanStarted,
                                         OneParameterRunnable scanError,
                                         OneParameterRunnable markerDetected,
                                         TwoParametersRunnable scanCompleted) {
        // The receiver is removed from the previous activity before the reference moves to the new
        // one, then registered on the new one. stopScanning clears the last scan's callbacks, so
        // the new callbacks must be stored after it runs.
        unregisterNFCToggledReceiver();
        attachedActivityReference = new WeakReference<>(scanningContext);
        registerNFCToggledReceiver();
        stopScanning();

        scanStartedRunnable = scanStarted;
        scanErrorRunnable = scanError;
        markerDetectedRunnable = markerDetected;
        scanCompletedRunnable = scanCompleted;
        scanMarkerOperation = ScanMarkerOperations.SCAN_FIRST_IMMEDIATE_MARKER;

        startScanning();
    }

    @Override
    protected void isMarkerInRange(AppCompatActivity scanningContext,
                                   int restaurantId,
                                   int tableId,
                                   Runnable scanStarted,
                                   OneParameterRunnable scanError,
                                   OneParameterRunnable rangeResult) {
        // Starts no scan and registers no receiver: after clearing the previous scan, it reports
        // false to rangeResult at once.
        attachedActivityReference = new WeakReference<>(scanningContext);
        stopScanning();

        if (rangeResult != null) {
            rangeResult.run(false);
        }
    }

    @Override
    public void scanSpecificImmediateMarker(AppCompatActivity scanningContext,
                                            int restaurantId,
                                            int tableId,
                                            Runnable scanStarted,
                                            OneParameterRunnable scanError,
                                            OneParameterRunnable markerDetected,
                                            Runnable scanCompleted) {
        // Follows the same order as scanFirstImmediateMarker; the target ids are stored after
        // stopScanning because it resets them to 0.
        unregisterNFCToggledReceiver();
        attachedActivityReference = new WeakReference<>(scanningContext);
        registerNFCToggledReceiver();
        stopScanning();

        scanStartedRunnable = scanStarted;
        scanErrorRunnable = scanError;
        markerDetectedRunnable = markerDetected;
        scanConfirmedRunnable = scanCompleted;
        targetRestaurantId = restaurantId;
        targetTableId = tableId;
        scanMarkerOperation = ScanMarkerOperations.SCAN_SPECIFIC_IMMEDIATE_MARKER;

        startScanning();
    }

    @Override
    public void cancelScan() {
        // Leaves scanMarkerOperation and nfcToggledRunnable unchanged.
        unregisterNFCToggledReceiver();
        stopScanning();
    }


    public void handleNFCTagIntent(Intent intent) {
        NavigationHelper.AppLinkDetails appLinkDetails =
                NavigationHelper.handleNFCLinkNavigation(intent);
        // A tag without a readable NFC link, signalled by a negative restaurant id, is reported as
        // BAD_PAYLOAD_FORMAT whichever operation is running.
        if (appLinkDetails.getRestaurantId() < 0) {
            reportReaderSessionError(TableNFCScanError.BAD_PAYLOAD_FORMAT);
            return;
        }

        // Tags that arrive while the operation is IS_MARKER_IN_RANGE fall to the default case and
        // are ignored.
        switch (scanMarkerOperation) {
            case SCAN_FIRST_IMMEDIATE_MARKER:
                checkFirstImmediateNFCTagAppLinkDetails(appLinkDetails);
                break;
            case SCAN_SPECIFIC_IMMEDIATE_MARKER:
                checkSpecificImmediateNFCTagAppLinkDetails(appLinkDetails);
                break;
            default:
                break;
        }
    }


    /**
     * Registered by the two scan start methods and removed by cancelScan or by the next scan
     * start.
     */
    private final BroadcastReceiver nfcToggleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || !action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                return;
            }

            // A missing state extra counts as STATE_OFF. For example, STATE_TURNING_ON is neither
            // on nor off and is dropped, STATE_OFF calls nfcToggledRunnable with false, and
            // STATE_ON restarts scanning.
            int nfcState = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            boolean turnedOn = nfcState == NfcAdapter.STATE_ON;
            // Transitional states (turning on/off) are not reported; startScanning reports a switch-on
            boolean shouldReport = turnedOn || nfcState == NfcAdapter.STATE_OFF;
            if (nfcToggledRunnable != null && shouldReport && !turnedOn) {
                nfcToggledRunnable.run(turnedOn);
            }
            if (turnedOn) {
                startScanning();
            }
        }
    };
    private final IntentFilter nfcToggleFilter =
            new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);


    /**
     * Unregisters first so the receiver is not registered twice on the same activity; with no live
     * activity, nothing is registered.
     */
    private void registerNFCToggledReceiver() {
        unregisterNFCToggledReceiver();

        AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();
        if (activity == null) { return; }

        activity.registerReceiver(nfcToggleReceiver, nfcToggleFilter);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * swallowed so this method can be called at any time.
     */
    private void unregisterNFCToggledReceiver() {
        AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();
        if (activity == null) { return; }

        try {
            activity.unregisterReceiver(nfcToggleReceiver);
        } catch (IllegalArgumentException ignore) {}
    }

    /**
     * Uses the same one-retry check as deviceHasNFCEnabled, but on the adapter fetched by
     * startScanning; a null adapter gives false.
     */
    private boolean isNFCEnabled() {
        if (nfcAdapter != null) {
            try {
                return nfcAdapter.isEnabled();
            } catch (Exception e) {
                try {
                    return nfcAdapter.isEnabled();
                } catch (Exception ignore) {}
            }
        }
        return false;
    }

    private void checkFirstImmediateNFCTagAppLinkDetails(
            NavigationHelper.AppLinkDetails appLinkDetails) {
        // markerDetectedRunnable gets true before the scan stops.
        if (markerDetectedRunnable != null) {
            markerDetectedRunnable.run(true);
        }

        DebugLog.print("nfc_tag_scanner",
                "-- SCANNED RESTAURANT " + appLinkDetails.getRestaurantId() +
                        ", TABLE " + appLinkDetails.getTableId());

        // Copied before stopScanning nulls the field; the callback then runs with dispatch already
        // disabled.
        TwoParametersRunnable scanCompleted = scanCompletedRunnable;

        stopScanning();

        if (scanCompleted != null) {
            scanCompleted.run(appLinkDetails.getRestaurantId(), appLinkDetails.getTableId());
        }
    }

    private void checkSpecificImmediateNFCTagAppLinkDetails(
            NavigationHelper.AppLinkDetails appLinkDetails) {
        if (markerDetectedRunnable != null) {
            markerDetectedRunnable.run(true);
        }

        // For example, with target restaurant 12, table 3, a tag for restaurant 12, table 4
        // reports SCANNED_DIFFERENT_TABLE and leaves the scan running, so a later tag can still
        // match.
        if (appLinkDetails.getRestaurantId() == targetRestaurantId
                && appLinkDetails.getTableId() == targetTableId) {
            DebugLog.print("nfc_tag_scanner", "-- SCANNED RESTAURANT TABLE");
        } else {
            reportReaderSessionError(TableNFCScanError.SCANNED_DIFFERENT_TABLE);
            return;
        }

        Runnable scanCompleted = scanConfirmedRunnable;

        stopScanning();

        if (scanCompleted != null) {
            scanCompleted.run();
        }
    }

    /**
     * The message is sent only while both the error callback and the activity exist; the scan
     * itself is not stopped here.
     */
    private void reportReaderSessionError(TableNFCScanError errorType) {
        if (scanErrorRunnable != null) {
            AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();
            if (activity != null) {
                scanErrorRunnable.run(activity.getString(errorType.getErrorMessage()));
            }
        }

        // After an error, the adapter is cleared; stopScanning and startScanning fetch it again.
        nfcAdapter = null;
    }

    private void startScanning() {
        // Needs a live activity, because foreground dispatch and the pending intent are bound to
        // it.
        AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();
        if (activity == null) { return; }

        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // With NFC off, the scan reports SCANNING_FAILED but keeps its callbacks, so the
        // receiver's restart on STATE_ON can still complete it.
        if (! isNFCEnabled()) {
            reportReaderSessionError(TableNFCScanError.SCANNING_FAILED);

            if (nfcToggledRunnable != null) {
                nfcToggledRunnable.run(false);
            }

            return;
        } else if (nfcToggledRunnable != null) {
            nfcToggledRunnable.run(true);
        }

        int flags = 0;
        // The system adds the tag to this intent, so it must be mutable: from API 31 that needs
        // FLAG_MUTABLE, and older versions pass 0, which is mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }

        // Targets this activity's own class with SINGLE_TOP, so a read tag comes back through
        // onNewIntent of the running instance instead of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                activity,
                0,
                new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                flags
        );

        // Null filters and tech lists make the activity receive every tag the device reads while
        // it is in the foreground.
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);

        DebugLog.print("nfc_tag_scanner", "-- !! -- Scanning Started");

        if (scanStartedRunnable != null) {
            scanStartedRunnable.run();
        }
    }

    private void stopScanning() {
        // Clears every callback and target, so a tag or error that arrives after this point
        // reaches no caller.
        scanStartedRunnable = null;
        scanErrorRunnable = null;
        markerDetectedRunnable = null;
        scanCompletedRunnable = null;
        scanConfirmedRunnable = null;
        targetRestaurantId = 0;
        targetTableId = 0;

        // An IllegalStateException from disabling dispatch is swallowed; with no live activity,
        // the method returns before the log line.
        try {
            if (nfcAdapter == null) {
                nfcAdapter = NfcAdapter.getDefaultAdapter(BuzzeyApplication.getAppContext());
            }
            if (nfcAdapter != null) {
                AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();
                if (activity == null) { return; }

                nfcAdapter.disableForegroundDispatch(activity);
            }
        } catch (IllegalStateException ignore) {}
        DebugLog.print("nfc_tag_scanner", "-- !! -- Stopped Scanner");
    }

    /**
     * Stays set across scans, since stopScanning does not clear it.
     */
    public void setNFCToggledRunnable(OneParameterRunnable nfcToggledRunnable) {
        this.nfcToggledRunnable = nfcToggledRunnable;
    }


    /**
     * The confirmation alert methods do nothing in this scanner.
     */
    @Override
    protected void showRestaurantTableSessionConfirmationAlert(AppCompatActivity scanningContext, Runnable sessionConfirmed) { }

    @Override
    protected void hideRestaurantTableSessionConfirmationAlert(AppCompatActivity scanningContext) { }

    @Override
    protected void handleNFCTagIntentForConfirmationAlert(Intent nfcIntent) { }

}
