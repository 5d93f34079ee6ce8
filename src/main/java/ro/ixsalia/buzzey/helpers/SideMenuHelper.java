/*
 * Turns an activity's end-side drawer into the app's side menu. attachSideMenu adds a drawer
 * listener that re-applies swipe lock modes and refreshes the header on each open or close, hooks
 * the show button, and binds the menu buttons. Two static flags hold the swipe permissions for
 * every activity: toggleOpenCloseSideMenuOnSwipe sets them and the listener reads them. Buttons
 * are matched by their shown text against string resources. Kiosk users sign out through a PIN
 * prompt and a server check, and the dialog that flow shows is kept in a static field so
 * dismissKioskUserSignOutDialog can close it.
 */
package ro.ixsalia.buzzey.helpers;

import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Arrays;
import java.util.List;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.PINAlert;
import ro.ixsalia.buzzey.components.operations.When;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientProfileAPIHelper;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.side_menu.bills_history.activity.BillsHistoryActivity;
import ro.ixsalia.buzzey.screens.side_menu.info.activity.InfoActivity;
import ro.ixsalia.buzzey.screens.side_menu.loyalty_points.activity.LoyaltyPointsActivity;
import ro.ixsalia.buzzey.screens.side_menu.profile_details.activity.ProfileDetailsActivity;
import ro.ixsalia.buzzey.screens.side_menu.settings.activity.SettingsActivity;

public abstract class SideMenuHelper {

    /**
     * Static, so a value set while one activity is showing still applies when the drawer of
     * another activity opens; onDrawerOpened reads it to pick LOCK_MODE_LOCKED_OPEN.
     */
    private static boolean allowClosingOnSwipe = true;
    private static boolean allowOpeningOnSwipe = true;

    /**
     * Holds whichever dialog the kiosk sign-out flow showed last, the waiting one or the error
     * one, so it can be dismissed later.
     */
    private static AppCompatDialog kioskUserSignOutDialog;

    /**
     * The layout must contain drawerLayout, sideMenuNavigationView and showSideMenuButton, or a
     * null view makes these calls throw. Each call adds one more drawer listener, so call it once
     * per activity.
     */
    public static void attachSideMenu(AppCompatActivity activity) {
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawerLayout);
        NavigationView sideMenuNavigationView = activity.findViewById(R.id.sideMenuNavigationView);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                // Pulls focus onto the drawer layout at every slide step, so focus leaves the
                // views under the menu while it moves.
                drawerLayout.requestFocus();
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Lock modes govern user swipes only, so with closing disallowed LOCKED_OPEN stops
                // a swipe from closing the menu, while closeDrawers can still close it.
                drawerLayout.setDrawerLockMode(allowClosingOnSwipe ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                // Refreshed on every open, so profile changes made on other screens appear in the
                // header.
                updateNavigationViewHeader(activity, sideMenuNavigationView);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // While opening is disallowed, LOCKED_CLOSED stops an edge swipe from opening the
                // menu, but the show button still opens it with openDrawer.
                drawerLayout.setDrawerLockMode(allowOpeningOnSwipe ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {}
        });

        // Gravity.END matches the side that closeSideMenuIfOpened checks.
        activity.findViewById(R.id.showSideMenuButton).setOnClickListener(view -> drawerLayout.openDrawer(Gravity.END));

        updateNavigationViewHeader(activity, sideMenuNavigationView);
        configureNavigationViewButtons(activity, drawerLayout, sideMenuNavigationView);
    }

    /**
     * Closes every drawer but reports only on the end drawer: true means the menu was open and the
     * call changed something.
     */
    public static boolean closeSideMenuIfOpened(AppCompatActivity activity) {
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawerLayout);
        boolean isOpened = drawerLayout.isDrawerOpen(Gravity.END);
        drawerLayout.closeDrawers();
        return isOpened;
    }

    public static void closeSideMenuDelayed(AppCompatActivity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs 100 ms later on the main thread and keeps the activity referenced until then.
        handler.postDelayed(() -> closeSideMenuIfOpened(activity), 100);
    }

    /**
     * Only the opening rule is applied now, as a closed-drawer lock mode; the closing rule takes
     * effect at the next onDrawerOpened.
     */
    public static void toggleOpenCloseSideMenuOnSwipe(AppCompatActivity activity, boolean allowOpening, boolean allowClosing) {
        allowOpeningOnSwipe = allowOpening;
        allowClosingOnSwipe = allowClosing;
        ((DrawerLayout)activity.findViewById(R.id.drawerLayout)).setDrawerLockMode(allowOpening ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private static void updateNavigationViewHeader(AppCompatActivity activity, NavigationView navigationView) {
        User user = User.getSharedUser();

        TextView linkPhoneNumberTextView = navigationView.findViewById(R.id.linkPhoneNumberTextView);
        String linkPhoneNumberText = activity.getString(R.string.side_menu_link_phone_number);
        String profileDetailsText = activity.getString(R.string.side_menu_profile_details);
        // The template resource must contain the %1$s placeholder that receives the bold text.
        SpannableStringBuilder formattedText = new SpannableStringBuilder(String.format(linkPhoneNumberText, profileDetailsText));

        // Bold the inserted "profile details" part of the text
        int startIndex = linkPhoneNumberText.indexOf("%1$s");
        // The start is found in the template, not in the formatted text, so it is right only if
        // nothing before the placeholder changes length when formatted. Example: template "Link
        // your phone in %1$s" gives 19, and the inserted text also starts at 19. With no
        // placeholder, indexOf returns -1 and setSpan throws.
        int endIndex = startIndex + profileDetailsText.length();
        formattedText.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        linkPhoneNumberTextView.setText(formattedText);

        String phoneNumber = User.getSharedUser().getPhoneNumber();
        // The prompt to link a phone is shown only when the phone number is null or empty.
        linkPhoneNumberTextView.setVisibility(phoneNumber != null && phoneNumber.length() != 0 ? View.GONE : View.VISIBLE);

        RoundedImageView profilePicture = navigationView.findViewById(R.id.profilePicture);
        // The picture URL is the client icons URL, then the user id, then ".jpg". While it loads,
        // a bitmap made from the user name's acronym fills the view. The request also uses
        // GlideHelper's NO_CACHE signature.
        Glide.with(activity)
                .load(Constants.Api.API_CLIENT_ICONS_URL + user.getUserId() + ".jpg")
                .apply(new RequestOptions()
                        .dontAnimate()
                        .signature(GlideHelper.CacheExpirationPolicy.NO_CACHE.signature())
                        .placeholder(new BitmapDrawable(activity.getResources(), BitmapHelper.createBitmapFromAcronymOfText(activity, user.getUserName())))
                        .centerCrop())
                .into(profilePicture);

        TextView username = navigationView.findViewById(R.id.username);
        username.setText(user.getUserName());
    }

    /**
     * Only direct children of sideMenuContentLayout that are clickable TextViews are treated as
     * buttons, and each is identified by its text.
     */
    private static void configureNavigationViewButtons(AppCompatActivity activity, DrawerLayout drawerLayout, NavigationView navigationView) {
        String callWaiterText = activity.getString(R.string.side_menu_call_waiter);
        String billsHistoryText = activity.getString(R.string.side_menu_bills_history);
        String loyaltyPointsText = activity.getString(R.string.side_menu_loyalty_points);
        String profileDetailsText = activity.getString(R.string.side_menu_profile_details);
        String settingsText = activity.getString(R.string.side_menu_settings);
        String signOutText = activity.getString(R.string.side_menu_sign_out);

        boolean isKioskUser = User.getSharedUser().isKioskUser();
        // Buttons with these labels are hidden for kiosk users. All other buttons get a click
        // handler.
        List<String> nonKioskUserAllowedButtons = Arrays.asList(billsHistoryText, loyaltyPointsText, profileDetailsText);

        ViewGroup buttonsLayout = navigationView.findViewById(R.id.sideMenuContentLayout);
        for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
            View buttonView = buttonsLayout.getChildAt(i);
            if (!(buttonView instanceof TextView) || !buttonView.isClickable()) continue;

            String buttonText = ((TextView)buttonView).getText().toString();
            // Hidden buttons get no click listener.
            if (isKioskUser && nonKioskUserAllowedButtons.contains(buttonText)) {
                buttonView.setVisibility(View.GONE);
            } else {
                // The drawer closes first. The label captured at setup is then compared with each
                // resource string to choose the destination.
                buttonView.setOnClickListener(view -> {
                    drawerLayout.closeDrawers();
                    When<String> whenButtonText = new When<>(buttonText);
                    whenButtonText
                            .equals(callWaiterText, () -> NavigationHelper.navigateToCallWaiterTab(activity))
                            .equals(billsHistoryText, () -> NavigationHelper.navigateToActivity(activity, BillsHistoryActivity.class))
                            .equals(loyaltyPointsText, () -> NavigationHelper.navigateToActivity(activity, LoyaltyPointsActivity.class))
                            .equals(profileDetailsText, () -> NavigationHelper.navigateToActivity(activity, ProfileDetailsActivity.class))
                            .equals(settingsText, () -> NavigationHelper.navigateToActivity(activity, SettingsActivity.class))
                            .equals(signOutText, () -> {
                                // Checks the kiosk status again at click time rather than using
                                // the value read at setup. The PIN prompt takes 6 digits and
                                // passes the entered value on.
                                if (User.getSharedUser().isKioskUser()) {
                                    PINAlert.show(activity, R.string.side_menu_sign_out, R.string.authentication_validation_kiosk_passcode_label,
                                            6, o -> kioskUserAuthenticatedSignOut(activity, o), null);
                                } else {
                                    NavigationHelper.signOut(activity);
                                }
                            })
                            .apply();
                });
            }
        }

        // The info button is looked up by id and bound for every user, outside the label loop.
        navigationView.findViewById(R.id.infoButton).setOnClickListener(view -> {
            drawerLayout.closeDrawers();
            NavigationHelper.navigateToActivity(activity, InfoActivity.class);
        });
    }

    /**
     * Shows a waiting dialog, then authenticates the stored phone number with the entered
     * passcode. A non-null callback value is treated as failure and shows an error dialog in the
     * same field. A null value signs the user out.
     */
    private static void kioskUserAuthenticatedSignOut(AppCompatActivity activity, String passcode) {
        kioskUserSignOutDialog = DialogHelper.showWaitingDialog(activity, R.string.side_menu_signing_out);
        ClientProfileAPIHelper.authenticateKioskUser(activity, User.getSharedUser().getPhoneNumber(), passcode, o -> {
            // Dismisses the waiting dialog and the PIN prompt before the field is reused for the
            // error dialog.
            dismissKioskUserSignOutDialog();
            if (o != null) {
                kioskUserSignOutDialog = DialogHelper.showErrorMessageDialog(activity, builder -> builder.setMessage(R.string.side_menu_error_signing_out));
            } else {
                NavigationHelper.signOut(activity);
            }
        });
    }

    /**
     * Works when nothing is shown: the null and isShowing checks skip dismiss, and the field is
     * cleared either way.
     */
    public static void dismissKioskUserSignOutDialog() {
        PINAlert.hide();
        if (kioskUserSignOutDialog != null && kioskUserSignOutDialog.isShowing()) {
            kioskUserSignOutDialog.dismiss();
        }
        kioskUserSignOutDialog = null;
    }

    public static boolean allowsClosingOnSwipe() { return allowClosingOnSwipe; }

    public static boolean allowsOpeningOnSwipe() { return allowOpeningOnSwipe; }
}
