/*
 * Stores, clears and restores the details of scheduled notifications in key-value storage through
 * DataPersistenceHelper. Each notification's fields are saved under keys prefixed with its
 * identifier and an underscore. A separate entry keeps every active identifier joined by
 * underscores. Saving and clearing both update that identifier list first, then write or remove
 * the per-notification values. Restoring walks the identifier list, reads each saved notification
 * and clears it, then hands those whose fire time is still ahead back to
 * NotificationsHelper.scheduleNotification with the seconds that remain.
 */
package ro.ixsalia.buzzey.helpers.notifications_helper;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.ixsalia.buzzey.helpers.DataPersistenceHelper;

abstract class NotificationsHelper_DataPersistenceDelegate {
    /**
     * Key of the single entry holding all active identifiers as one underscore-joined string;
     * concatenating the Class object uses its toString, so the key starts with "class " followed
     * by the full class name.
     */
    private final static String ACTIVE_NOTIFICATIONS_IDENTIFIERS = NotificationsHelper.class + ".ACTIVE_IDENTIFIERS";

    // Persisted data keys
    private final static String IDENTIFIER = NotificationsHelper.class + ".IDENTIFIER";
    private final static String TICKER = NotificationsHelper.class + ".TICKER";
    private final static String CONTENT_TITLE = NotificationsHelper.class + ".CONTENT_TITLE";
    private final static String CONTENT_TEXT = NotificationsHelper.class + ".CONTENT_TEXT";
    private final static String CONTENT_INFO = NotificationsHelper.class + ".CONTENT_INFO";
    private final static String CREATION_DATE = NotificationsHelper.class + ".CREATION_DATE";
    private final static String FIRE_IN_SECONDS = NotificationsHelper.class + ".FIRE_IN_SECONDS";

    /**
     * Persist the scheduled notification identifier and all other relevant data
     */
    static void persistNotificationDetails(Context context,
                                           int identifier,
                                           String ticker,
                                           String title,
                                           String text,
                                           String info,
                                           int fireInSeconds) {
        // The identifier is registered before its fields are written; ADD_IF_ABSENT keeps a
        // repeated identifier from being listed twice, so saving again only overwrites the same
        // prefixed keys.
        updateActiveNotificationIdentifiers(context, identifier, UpdateActiveNotificationAction.ADD_IF_ABSENT);

        // With identifier 7 every key starts with "7_", so several notifications can be stored
        // side by side under the shared key names.
        String prefix = identifier + "_";
        DataPersistenceHelper.setValue(context, prefix + IDENTIFIER, identifier);
        DataPersistenceHelper.setValue(context, prefix + TICKER, ticker);
        DataPersistenceHelper.setValue(context, prefix + CONTENT_TITLE, title);
        DataPersistenceHelper.setValue(context, prefix + CONTENT_TEXT, text);
        DataPersistenceHelper.setValue(context, prefix + CONTENT_INFO, info);
        // The save time in milliseconds is kept next to the delay so that restoring can work out
        // how much of the delay is left.
        DataPersistenceHelper.setValue(context, prefix + CREATION_DATE, System.currentTimeMillis());
        DataPersistenceHelper.setValue(context, prefix + FIRE_IN_SECONDS, fireInSeconds);
    }

    /**
     * Remove the specified notification's identifier and data from the local data cache
     */
    static void clearPersistedNotificationDetails(Context context, int identifier) {
        // This only drops the identifier from the list; the clearValue calls below then delete
        // each field saved under the same prefix.
        updateActiveNotificationIdentifiers(context, identifier, UpdateActiveNotificationAction.REMOVE_IF_PRESENT);

        String prefix = identifier + "_";
        DataPersistenceHelper.clearValue(context, prefix + IDENTIFIER);
        DataPersistenceHelper.clearValue(context, prefix + TICKER);
        DataPersistenceHelper.clearValue(context, prefix + CONTENT_TITLE);
        DataPersistenceHelper.clearValue(context, prefix + CONTENT_TEXT);
        DataPersistenceHelper.clearValue(context, prefix + CONTENT_INFO);
        DataPersistenceHelper.clearValue(context, prefix + CREATION_DATE);
        DataPersistenceHelper.clearValue(context, prefix + FIRE_IN_SECONDS);
    }

    /**
     * Reschedules notifications and removes elapsed ones.
     */
    static void restorePersistedNotifications(Context context) {
        // The list is a fresh ArrayList, so the clear call inside the loop, which rewrites the
        // persisted list, does not change the collection being iterated.
        List<String> identifiers = getActiveNotificationIdentifiers(context);
        for (String identifierString : identifiers) {
            // An empty stored list splits into one empty string, and a list joined after starting
            // from that state begins with an underscore, e.g. "_5" splits into "" and "5"; empty
            // entries are skipped so parseInt never receives them.
            if (identifierString.isEmpty()) {
                continue;
            }

            int identifier = Integer.parseInt(identifierString);

            String prefix = identifierString + "_";
            // When both values are missing the fallbacks of 1 ms and 0 seconds put the fire time
            // far in the past, so the entry is dropped rather than rescheduled.
            Long creationDate = (Long) DataPersistenceHelper.getValue(context, prefix + CREATION_DATE, 1L);
            int fireInSeconds = (int) DataPersistenceHelper.getValue(context, prefix + FIRE_IN_SECONDS, 0);

            // Holds the seconds still to wait. For example, saved at 1,000,000 ms with a 60 s
            // delay and now at 1,030,000 ms gives (1,060,000 - 1,030,000) / 1000 = 30. The 1000L
            // keeps the multiplication in long arithmetic.
            int elapsedTime = (int) ((creationDate + fireInSeconds * 1000L - System.currentTimeMillis()) / 1000);

            String ticker = (String) DataPersistenceHelper.getValue(context, prefix + TICKER, null);
            String title = (String) DataPersistenceHelper.getValue(context, prefix + CONTENT_TITLE, null);
            String text = (String) DataPersistenceHelper.getValue(context, prefix + CONTENT_TEXT, null);
            String info = (String) DataPersistenceHelper.getValue(context, prefix + CONTENT_INFO, null);

            // The fields are read before this call because it deletes them; the entry is removed
            // whether or not it is rescheduled below.
            clearPersistedNotificationDetails(context, identifier);

            // Only notifications whose fire time is still ahead are rescheduled, with the
            // remaining seconds as the new delay; past ones stay removed.
            if (elapsedTime > 0) {
                NotificationsHelper.scheduleNotification(context, identifier, ticker, title, text, info, elapsedTime);
            }
        }
    }

    /**
     * Splits the stored string on underscores into a mutable list; the copy into an ArrayList is
     * needed because Arrays.asList is fixed-size and the update method adds to the result.
     */
    private static List getActiveNotificationIdentifiers(Context context) {
        String identifiers = (String) DataPersistenceHelper.getValue(context, ACTIVE_NOTIFICATIONS_IDENTIFIERS, "");
        return new ArrayList<>(Arrays.asList(identifiers.split("_")));
    }

    private enum UpdateActiveNotificationAction {
        ADD_IF_ABSENT,
        REMOVE_IF_PRESENT
    }

    /**
     * Reads the whole list, changes it in memory and writes it back joined by underscores, so each
     * call rewrites the complete entry.
     */
    private static void updateActiveNotificationIdentifiers(Context context, int identifier, UpdateActiveNotificationAction action) {
        List identifiersList = getActiveNotificationIdentifiers(context);

        String identifierString = String.valueOf(identifier);

        switch (action) {
            case ADD_IF_ABSENT: {
                if (!identifiersList.contains(identifierString)) {
                    identifiersList.add(identifierString);
                }

                break;
            }
            case REMOVE_IF_PRESENT: {
                // identifierString is a String, so this resolves to remove(Object) and drops the
                // first matching entry instead of treating the value as an index; an absent
                // identifier leaves the list unchanged.
                identifiersList.remove(identifierString);
                break;
            }
        }

        DataPersistenceHelper.setValue(context, ACTIVE_NOTIFICATIONS_IDENTIFIERS, TextUtils.join("_", identifiersList));
    }
}
