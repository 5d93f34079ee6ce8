/*
 * Lets a fragment receive NFC tag intents that its activity gets through onNewIntent.
 */
package ro.ixsalia.buzzey.screens.table_marker_scanner.table_nfc_tag_scanner;

import android.content.Intent;

public interface TableNFCTagHandlingFragment {
    void handleNFCTagIntent(Intent intent);
}
