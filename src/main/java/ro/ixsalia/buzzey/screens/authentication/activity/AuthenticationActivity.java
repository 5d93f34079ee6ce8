/*
 * Hosts the sign-in flow. On creation it empties the fragment back stack and places
 * RequestAuthenticationFragment in the authentication_root container, where later fragments are
 * stacked. A back callback registered in onCreate handles back presses while the activity is
 * started. On the terms screen it blocks back until the terms are accepted; elsewhere it lets the
 * default back handling run once through the shared Segue and sets mIsGoingBack, so onPause plays
 * a slide-out-right animation.
 */
package ro.ixsalia.buzzey.screens.authentication.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.TermsAndPoliciesFragment;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.LanguageHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.WindowHelper;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.authentication.fragment.RequestAuthenticationFragment;

public class AuthenticationActivity extends AppCompatActivity {

    /**
     * If the user decides to go back after a fragment, we'd rather
     * animate a "close" gesture
     */
    private boolean mIsGoingBack;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enabled before setContentView so that vector drawables referenced by the inflated layout
        // are resolved through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        this.setContentView(R.layout.authentication_activity);

        // The callback is tied to this activity's lifecycle, so the dispatcher only consults it
        // while the activity is at least started.
        this.getOnBackPressedDispatcher().addCallback(this, this.onBackPressedCallback);

        // Emptied first so that no stale entries sit beneath the request screen, which is placed
        // without a back stack entry.
        FragmentHelper.clearBackStack(this);
        this.requestAuthentication();

        WindowHelper.setStatusBarColor(this.getWindow(), Color.BLACK, true);
    }

    @Override public void onResume() {
        super.onResume();

        User.attachActivity(this);
        LanguageHelper.applyCurrentLanguageToApp(this);
    }

    @Override public void onPause() {
        if(this.mIsGoingBack)
            NavigationHelper.animateNavigatingAwayFromActivity(this, R.anim.slide_out_right);
        super.onPause();
    }

    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override public void handleOnBackPressed() {
            Fragment currentFragment = FragmentHelper.getCurrentFragment(AuthenticationActivity.this,
                    R.id.authentication_root);

            if(currentFragment instanceof TermsAndPoliciesFragment) {

                if(((TermsAndPoliciesFragment)currentFragment).didAcceptTerms()) {
                    // Removing itself and calling onBackPressed again lets the dispatcher run its
                    // default handling for this one press, which pops the stack or finishes the
                    // activity. Adding the callback back afterwards restores interception for the
                    // next press.
                    this.remove();
                    AuthenticationActivity.this.getOnBackPressedDispatcher().onBackPressed();
                    AuthenticationActivity.this.getOnBackPressedDispatcher().addCallback(AuthenticationActivity.this, this);
                }

                return;
            }

            Segue.getSharedSegue().performSegue(() -> {
                AuthenticationActivity.this.mIsGoingBack = true;
                User.getSharedUser().userPhoneNumberVerificationCompleted();
                this.remove();
                AuthenticationActivity.this.getOnBackPressedDispatcher().onBackPressed();
                AuthenticationActivity.this.getOnBackPressedDispatcher().addCallback(AuthenticationActivity.this, this);
            });

        }
    };

    private void requestAuthentication() {
        FragmentHelper.replaceFragmentWithoutAddingToStack(R.id.authentication_root, this,
                new RequestAuthenticationFragment());
    }

}
