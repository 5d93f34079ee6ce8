/*
 * Turns app links and NFC tags into restaurant and table ids, moves the user to a tab of the
 * restaurant tabs screen while a table session is open, and opens activities or system settings
 * screens. Link data flows from the intent through handleAppLinkNavigation or
 * handleNFCLinkNavigation into parseAppLinkString, which yields an AppLinkDetails holding -1 ids
 * when nothing usable is found. Tab navigation shares three static fields: when the current
 * activity is not the tabs screen, navigateToRestaurantTab stores the request and
 * handlePotentialNavigationToRestaurantTab, called again from later screens, completes it once the
 * tabs screen is reached.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.AnimRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;
import ro.ixsalia.buzzey.screens.session.socialize.tabs_activity.SocializeTabsActivity;

public abstract class NavigationHelper {

    /**
     * Set while a tab request waits for the tabs screen; it is cleared only when that screen
     * handles the request.
     */
    private static boolean shouldNavigateToRestaurantTab = false;
    /**
     * Callback kept with the waiting request; it is run with the tabs activity once the tab is
     * selected.
     */
    private static OneParameterRunnable navigateToRestaurantTabCompletion = null;
    /**
     * Tab index of the waiting request; -1 keeps the current tab, since a tab is selected only for
     * positions of 0 or more.
     */
    private static int navigateToRestaurantTabPosition = -1;

    /**
     * Only a VIEW intent with a URI is read, and only its query part is parsed; any other action,
     * a missing URI or a URI without a query gives (-1, -1).
     */
    public static AppLinkDetails handleAppLinkNavigation(AppCompatActivity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            // Get intent data and action
            Uri data = intent.getData();
            String action = intent.getAction();

            if (Intent.ACTION_VIEW.equals(action) && data != null) {

                String appLink = data.getQuery();
                if (appLink != null) {
                    return parseAppLinkString(appLink);
                }
            }
        }
        return new AppLinkDetails(-1, -1);
    }

    /**
     * Takes the payload of the first well-known URI record in any NDEF message of an
     * NDEF_DISCOVERED intent and parses it like an app link.
     */
    public static AppLinkDetails handleNFCLinkNavigation(Intent intent) {
        if (intent != null) {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                Parcelable[] rawMsgs;
                // API 33 and later use the typed overload of getParcelableArrayExtra; older
                // versions use the untyped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, Parcelable.class);
                } else {
                    rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                }
                if (rawMsgs != null) {
                    String appLink = "";
                    // Stops at the first well-known URI record found
                    messagesLoop:
                    for (Parcelable rawMsg : rawMsgs) {
                        if (rawMsg instanceof NdefMessage) {
                            NdefMessage msg = (NdefMessage) rawMsg;
                            for (NdefRecord record : msg.getRecords()) {
                                if (record != null) {
                                    // 2. Get the Payload as a byte array.
                                    short tnf = record.getTnf();
                                    // TNF_WELL_KNOWN with type "U" is the NDEF URI record; other
                                    // records and non-NdefMessage entries are skipped.
                                    if (tnf == NdefRecord.TNF_WELL_KNOWN && String.valueOf("U").equals(new String(record.getType(), StandardCharsets.UTF_8))) {
                                        byte[] data = record.getPayload();
                                        // 3. Convert the byte array to a String.
                                        String jsonString = new String(data, StandardCharsets.UTF_8);
                                        appLink = jsonString;
                                        break messagesLoop;
                                    }
                                }
                            }
                        }
                    }
                    // Empty means no URI record was found, so the result falls through to (-1,
                    // -1).
                    if (!appLink.isEmpty()) {
                        return parseAppLinkString(appLink);
                    }
                }
            }
        }
        return new AppLinkDetails(-1, -1);
    }

    /**
     * Keeps the text after "?" when the string holds exactly one "?", otherwise the whole string,
     * then expects exactly two comma-separated integers. Example: "path?12,3" becomes "12,3", then
     * restaurant 12 and table 3. "12,x" fails on the second parse after the first succeeded, so it
     * gives (12, -1). Restaurant ids of 0 or less, non-numbers in the first part, or a comma count
     * other than one give (-1, -1).
     */
    public static AppLinkDetails parseAppLinkString(String appLink) {
        int restaurantToLoad = -1;
        int tableNumber = -1;
        String localLinkString = appLink;
        String[] linkListArray = localLinkString.split("\\?");
        localLinkString = linkListArray.length == 2 ? linkListArray[1] : localLinkString;
        String[] separateParamsArray = localLinkString.split(",");
        if (separateParamsArray.length == 2) {
            try {
                restaurantToLoad = Integer.parseInt(separateParamsArray[0]);
                tableNumber = Integer.parseInt(separateParamsArray[1]);
            } catch (NumberFormatException e) {
                // ignored
            }
        }
        if (restaurantToLoad > 0) {
            return new AppLinkDetails(restaurantToLoad, tableNumber);
        }
        return new AppLinkDetails(-1, -1);
    }

    /**
     * Passes -1 so an open session first returns to the tabs screen without changing tab. The
     * callback signs out of Firebase and the shared user, then closes the session on the tabs
     * screen, or, when no session was open and the callback gets null, finishes the current
     * activity.
     */
    public static void signOut(AppCompatActivity activity) {
        navigateToRestaurantTab(activity, -1, given -> {
            RestaurantTabsActivity tabsActivity = (RestaurantTabsActivity) given;

            FirebaseHelper.signOut();
            User.getSharedUser().userSignedOut();

            if (tabsActivity != null) {
                tabsActivity.closeSession();
            } else {
                popSessionArea(activity);
            }
        });
    }

    /**
     * A null activity does nothing. A session activity is marked as going back before finish is
     * posted 50 ms later on the main looper.
     */
    public static void popSessionArea(AppCompatActivity activity) {
        if (activity != null) {
            if (activity instanceof SessionBaseActivity) {
                SessionBaseActivity sessionActivity = (SessionBaseActivity) activity;
                sessionActivity.setIsGoingBack(true);
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> activity.finish(), 50);
        }
    }

    /**
     * Returns true only for the tabs screen: it selects the tab when position is 0 or more and
     * runs the completion with the tabs activity 100 ms later. False leaves everything untouched
     * so the caller can defer the request.
     */
    private static boolean handleRestaurantTabSelection(AppCompatActivity activity, int position, OneParameterRunnable completion) {
        if (activity instanceof RestaurantTabsActivity) {
            RestaurantTabsActivity tabsActivity = (RestaurantTabsActivity) activity;
            if (position >= 0) {
                tabsActivity.selectTabAtIndex(position);
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (completion != null) {
                    completion.run(tabsActivity);
                }
            }, 100);
            return true;
        }
        return false;
    }

    /**
     * Acts only while a request is pending. The flag stays set on the social screen and on other
     * screens, so the next screen that calls this repeats the check until the tabs screen handles
     * it.
     */
    public static void handlePotentialNavigationToRestaurantTab(AppCompatActivity activity, int position) {
        if (NavigationHelper.shouldNavigateToRestaurantTab) {
            // The tabs' onResume passes -1, so the position asked for is kept until then
            if (NavigationHelper.handleRestaurantTabSelection(activity, position < 0 ? navigateToRestaurantTabPosition : position, navigateToRestaurantTabCompletion)) {
                // The stored position is not reset here; it is read only while the flag is set and
                // is overwritten by the next request.
                NavigationHelper.shouldNavigateToRestaurantTab = false;
                navigateToRestaurantTabCompletion = null;
            } else if (activity instanceof SocializeTabsActivity) {
                // Back on the social screen closes the session, so its restaurant tab leaves it instead
                new Handler(Looper.getMainLooper()).postDelayed(() -> ((SocializeTabsActivity) activity).selectTabAtIndex(0), 600);
            } else if (activity != null) {
                // Not the RestaurantTabsActivity, going back from the current activity after 600 milliseconds
                new Handler(Looper.getMainLooper()).postDelayed(() -> activity.getOnBackPressedDispatcher().onBackPressed(), 600);
            }
        }
    }

    /**
     * Acts only when the shared session state is neither NOT_STARTED nor CLOSED; otherwise the
     * completion runs at once with null. On the tabs screen the request is handled immediately;
     * elsewhere it is stored and the first step back is started.
     */
    public static void navigateToRestaurantTab(AppCompatActivity activity, int position, OneParameterRunnable completion) {
        RestaurantTableSession.State state = RestaurantTableSession.getSharedSession().getState();
        if (state != RestaurantTableSession.State.NOT_STARTED && state != RestaurantTableSession.State.CLOSED) {
            if (!NavigationHelper.handleRestaurantTabSelection(activity, position, completion)) {
                NavigationHelper.shouldNavigateToRestaurantTab = true;
                NavigationHelper.navigateToRestaurantTabCompletion = completion;
                NavigationHelper.navigateToRestaurantTabPosition = position;
                // The position passed here equals the stored one, so a -1 request keeps the
                // current tab.
                NavigationHelper.handlePotentialNavigationToRestaurantTab(activity, position);
            }
        } else if (completion != null) {
            completion.run(null);
        }
    }

    public static void navigateToRestaurantTab(AppCompatActivity activity, int position) {
        navigateToRestaurantTab(activity, position, null);
    }

    public static void navigateToMenuTab(AppCompatActivity activity) {
        // Selects tab index 1 without a callback.
        navigateToRestaurantTab(activity, 1);
    }

    public static void navigateToCallWaiterTab(AppCompatActivity activity, OneParameterRunnable completion) {
        // Selects tab index 2, and the optional completion receives the tabs activity.
        navigateToRestaurantTab(activity, 2, completion);
    }

    public static void navigateToCallWaiterTab(AppCompatActivity activity) {
        navigateToCallWaiterTab(activity, null);
    }

    /**
     * Builds an explicit intent for dest and lets launchCompletion add extras before launch. It
     * opens dest with the given enter animation while the current screen uses R.anim.empty. With a
     * launcher the result comes back through it; without one the activity is started straight from
     * context.
     */
    public static void navigateToActivity(Context context, ActivityResultLauncher<Intent> launcher, OneParameterRunnable<Intent> launchCompletion, Class dest, @AnimRes int animation) {
        Intent intent = new Intent(context, dest);

        if (launchCompletion != null) {
            launchCompletion.run(intent);
        }
        ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(context, animation, R.anim.empty);
        if (launcher != null) {
            launcher.launch(intent, options);
        } else {
            context.startActivity(intent, options.toBundle());
        }
    }

    public static void navigateToActivity(Context context, ActivityResultLauncher<Intent> launcher, OneParameterRunnable<Intent> launchCompletion, Class dest) {
        // Uses R.anim.slide_in_bottom as the default enter animation.
        NavigationHelper.navigateToActivity(context, launcher, launchCompletion, dest, R.anim.slide_in_bottom);
    }

    public static void navigateToActivity(Context context, OneParameterRunnable<Intent> launchCompletion, Class dest, @AnimRes int animation) {
        NavigationHelper.navigateToActivity(context, null, launchCompletion, dest, animation);
    }

    public static void navigateToActivity(Context context, OneParameterRunnable<Intent> launchCompletion, Class dest) {
        NavigationHelper.navigateToActivity(context, null, launchCompletion, dest, R.anim.slide_in_bottom);
    }

    public static void navigateToActivity(Context context, Class dest, @AnimRes int animation) {
        NavigationHelper.navigateToActivity(context, null, null, dest, animation);
    }

    public static void navigateToActivity(Context context, Class dest) {
        // Goes through the three-argument overload, so it also enters with R.anim.slide_in_bottom.
        NavigationHelper.navigateToActivity(context, null, dest);
    }

    /**
     * API 34 and later use overrideActivityTransition for close transitions; older versions use
     * overridePendingTransition. In both cases R.anim.empty is the enter animation and the given
     * one the exit animation.
     */
    public static void animateNavigatingAwayFromActivity(FragmentActivity activity, @AnimRes int animation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activity.overrideActivityTransition(FragmentActivity.OVERRIDE_TRANSITION_CLOSE, R.anim.empty, animation);
        } else {
            activity.overridePendingTransition(R.anim.empty, animation);
        }
    }

    public static void animateNavigatingAwayFromActivity(FragmentActivity activity) {
        // Uses R.anim.slide_out_bottom as the default exit animation.
        NavigationHelper.animateNavigatingAwayFromActivity(activity, R.anim.slide_out_bottom);
    }

    /**
     * Opens this app's system details page. NEW_TASK lets a non-activity context start it.
     */
    public static void navigateToAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Builds a "package:" URI from this app's package name, which tells the settings screen
        // which app to show.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static void navigateToGeneralLocationSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void navigateToGeneralNFCSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_NFC_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens this app's store page through the market scheme. When no app handles that scheme, the
     * exception is swallowed and nothing happens.
     */
    public static void navigateToAppMarketScreen(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            // No app available to open the market link
        }
    }

    /**
     * Immutable pair of ids; -1 in both means no usable link. The constructor is package-private,
     * so only code in this package creates instances.
     */
    public static class AppLinkDetails {
        private final int restaurantId;
        private final int tableId;

        AppLinkDetails(int restaurantId, int tableId) {
            this.restaurantId = restaurantId;
            this.tableId = tableId;
        }

        public int getRestaurantId() {
            return this.restaurantId;
        }

        public int getTableId() {
            return this.tableId;
        }
    }

}
