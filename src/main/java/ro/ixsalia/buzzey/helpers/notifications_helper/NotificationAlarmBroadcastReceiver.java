package ro.ixsalia.buzzey.helpers.notifications_helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationAlarmBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Extras absent from the intent come back null and are passed on unchanged.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // After a restart the system has dropped the alarms: the stored reminders are set again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            NotificationsHelper.restorePersistedNotifications(context.getApplicationContext());
            return;
        }
        String ticker = intent.getStringExtra(NotificationsHelper.TICKER);
        String contentTitle = intent.getStringExtra(NotificationsHelper.CONTENT_TITLE);
        String contentText = intent.getStringExtra(NotificationsHelper.CONTENT_TEXT);
        String contentInfo = intent.getStringExtra(NotificationsHelper.CONTENT_INFO);
        
        // The application context is used because the receiver's context is only valid during this
        // call.
        // Posted under the scheduled id, so cancelNotification for that id also removes it.
        NotificationsHelper.showNotification(context.getApplicationContext(), intent.getIntExtra(NotificationsHelper.IDENTIFIER, 799), ticker, contentTitle, contentText, contentInfo);
    }
}
