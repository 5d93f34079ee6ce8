/*
 * Holds process-wide state: a static handle to the running application, used to reach a Context
 * from anywhere, plus call-waiter and pay-bill helpers and badge flags that must outlive any one
 * screen. The badge setters record the flag and also push it to the tabs screen if one is active,
 * so the stored flag stays readable through the getters for a screen created later. On Android 13
 * and above it also keeps the stored language setting in step with the system configuration.
 */
package ro.ixsalia.buzzey;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.helpers.LanguageHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.fragment.BillFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.PeriodicalServerReader;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.SeenTimer;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.send_call.SendCallWaiterAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.LanguageSetting;

public class BuzzeyApplication extends Application {

    /**
     * Set in onCreate. getAppContext and getAppVersion dereference it, so calling either before
     * the application is created throws a NullPointerException.
     */
    private static BuzzeyApplication instance;

    /**
     * These badge flags are remembered even while no tabs screen is shown. Each setter fixes the
     * tab index its flag drives.
     */
    private boolean shouldShowCallWaiterTabBadge;
    private boolean shouldShowPayBillTabBadge;

    /**
     * The call-waiter and pay-bill helpers are stored here by their users so they survive activity
     * recreation. This class only stores and returns them; it never creates, starts or stops them.
     */
    private PeriodicalServerReader periodicalServerReader;
    private SeenTimer seenTimer;
    private SendCallWaiterAsyncTask sendCallWaiterAsyncTask;
    private BillFragment.RequestResponseHandler payBillRequestResponseHandler;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static String getAppVersion() {
        Context context = getAppContext();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Joins the version name and the long version code with a dot. For example,
            // versionName "2.1" with code 34 gives "2.1.34".
            return (new StringBuilder()).append(packageInfo.versionName).append(".").append(PackageInfoCompat.getLongVersionCode(packageInfo)).toString();

        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.error("Package name not found " + e);
            // Callers get null rather than an exception when the package lookup fails.
            return null;
        }
    }

    public BillFragment.RequestResponseHandler getPayBillRequestResponseHandler() {
        return payBillRequestResponseHandler;
    }

    public PeriodicalServerReader getPeriodicalServerReader() {
        return periodicalServerReader;
    }

    public SeenTimer getSeenTimer() {
        return seenTimer;
    }

    public SendCallWaiterAsyncTask getSendCallWaiterAsyncTask() {
        return sendCallWaiterAsyncTask;
    }

    public void setPayBillRequestResponseHandler(BillFragment.RequestResponseHandler payBillRequestResponseHandler) {
        this.payBillRequestResponseHandler = payBillRequestResponseHandler;
    }

    public void setShouldShowCallWaiterTabBadge(boolean shouldShowCallWaiterTabBadge) {
        this.shouldShowCallWaiterTabBadge = shouldShowCallWaiterTabBadge;
        // The call-waiter badge sits on tab index 2.
        setShouldShowTabBadge(shouldShowCallWaiterTabBadge, 2);
    }

    public void setShouldShowPayBillTabBadge(boolean shouldShowPayBillTabBadge) {
        this.shouldShowPayBillTabBadge = shouldShowPayBillTabBadge;
        // The pay-bill badge sits on tab index 0. The flag is stored first, so it holds even when
        // no tabs screen receives the update.
        setShouldShowTabBadge(shouldShowPayBillTabBadge, 0);
    }

    public void setPeriodicalServerReader(PeriodicalServerReader periodicalServerReader) {
        this.periodicalServerReader = periodicalServerReader;
    }

    public void setSeenTimer(SeenTimer seenTimer) {
        this.seenTimer = seenTimer;
    }

    public void setSendCallWaiterAsyncTask(SendCallWaiterAsyncTask sendCallWaiterAsyncTask) {
        this.sendCallWaiterAsyncTask = sendCallWaiterAsyncTask;
    }

    public boolean shouldShowCallWaiterTabBadge() {
        return shouldShowCallWaiterTabBadge;
    }

    public boolean shouldShowPayBillTabBadge() {
        return shouldShowPayBillTabBadge;
    }

    @Override
    public void onCreate() {
        // Assigned before the superclass call, so code reached from that call can already use
        // getAppContext.
        instance = this;
        super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Below API 33 (TIRAMISU) a configuration change is ignored and the stored language is
        // left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        String currentSettingValue = LanguageSetting.getSettingValue(this);
        String newConfigurationLanguageCode = LanguageHelper.getConfigurationLanguageCode(newConfig);

        // For example, a stored "ro" and a configuration "en" differ, so execution falls through
        // and the setting is rewritten to "en".
        if (currentSettingValue.equals(newConfigurationLanguageCode)) {
            // The language in settings and configuration are in sync, nothing to do.
            return;
        }

        // After this write, the stored setting matches the configuration's language code, so the
        // next configuration change with the same language returns early.
        LanguageSetting.setSettingValue(this, newConfigurationLanguageCode);
    }

    /**
     * Does nothing when no tabs screen is active. A shown badge gets two spaces as its text rather
     * than a count, and a hidden one is cleared.
     */
    private void setShouldShowTabBadge(boolean badgeVisible, int tabIndex) {
        RestaurantTabsActivity activity = RestaurantTabsActivity.getActiveInstance();
        if(activity == null)
            return;

        if (badgeVisible) {
            activity.setTabBadgeText("  ", tabIndex);
        } else {
            activity.clearTabBadgeText(tabIndex);
        }
    }
}
