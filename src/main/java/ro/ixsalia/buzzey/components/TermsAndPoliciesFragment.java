package ro.ixsalia.buzzey.components;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.DataPersistenceHelper;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.FragmentHelper;

/**
 * Full-screen page with the terms of service or the privacy policy, put into a container and onto
 * the back stack. In confirmation mode it shows an OK button instead of Close, and until OK is
 * tapped didAcceptTerms is false, so the screens holding it block back. OK stores the accepted
 * terms version and removes the page.
 */
public class TermsAndPoliciesFragment extends Fragment {

    /**
     * Raise this when the terms change, so every user confirms them again before the next session.
     */
    static final int CURRENT_TERMS_VERSION = 1;
    private static final String ACCEPTED_TERMS_VERSION_KEY = "ACCEPTED_TERMS_VERSION";

    private static final String ARGUMENT_SHOWS_PRIVACY_POLICY = "SHOWS_PRIVACY_POLICY";
    private static final String ARGUMENT_REQUIRES_CONFIRMATION = "REQUIRES_CONFIRMATION";

    /**
     * Run with the activity once the terms are accepted. Static, so the page shown last sets it.
     */
    private static OneParameterRunnable<FragmentActivity> onTermsAccepted;

    private boolean didAcceptTerms;

    public static void requestTermsOfServiceConfirmation(FragmentActivity activity, @IdRes int containerId) {
        onTermsAccepted = null;
        show(activity, containerId, false, true);
    }

    /**
     * Runs onConfirmed at once when the current terms version was already accepted; otherwise it
     * runs after the user accepts them.
     */
    public static void enforceCurrentVersionConfirmation(FragmentActivity activity, @IdRes int containerId, OneParameterRunnable<FragmentActivity> onConfirmed) {
        int acceptedVersion = (int) DataPersistenceHelper.getValue(activity, ACCEPTED_TERMS_VERSION_KEY, 0);
        if (acceptedVersion >= CURRENT_TERMS_VERSION) {
            onConfirmed.run(activity);
            return;
        }
        onTermsAccepted = onConfirmed;
        show(activity, containerId, false, true);
    }

    public static void showTermsOfService(FragmentActivity activity, @IdRes int containerId) {
        show(activity, containerId, false, false);
    }

    public static void showPrivacyPolicy(FragmentActivity activity, @IdRes int containerId) {
        show(activity, containerId, true, false);
    }

    private static void show(FragmentActivity activity, @IdRes int containerId, boolean showsPrivacyPolicy, boolean requiresConfirmation) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARGUMENT_SHOWS_PRIVACY_POLICY, showsPrivacyPolicy);
        arguments.putBoolean(ARGUMENT_REQUIRES_CONFIRMATION, requiresConfirmation);
        TermsAndPoliciesFragment fragment = new TermsAndPoliciesFragment();
        fragment.setArguments(arguments);
        FragmentHelper.replaceFragmentAddingToStack(containerId, activity, fragment);
    }

    /**
     * Always true for a page shown only for reading.
     */
    public boolean didAcceptTerms() {
        return didAcceptTerms;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        didAcceptTerms = !requireArguments().getBoolean(ARGUMENT_REQUIRES_CONFIRMATION);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        boolean showsPrivacyPolicy = requireArguments().getBoolean(ARGUMENT_SHOWS_PRIVACY_POLICY);
        int padding = DisplayHelper.dpToPx(activity, 24);

        LinearLayout rootView = new LinearLayout(activity);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.WHITE);
        rootView.setPadding(padding, padding, padding, padding);
        // Touches must not reach the views beneath the page.
        rootView.setClickable(true);

        TextView titleView = new TextView(activity);
        titleView.setText(showsPrivacyPolicy ? R.string.privacy_policy : R.string.terms_of_service);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(0, 0, 0, padding / 2);
        rootView.addView(titleView);

        TextView textView = new TextView(activity);
        textView.setText(showsPrivacyPolicy ? R.string.privacy_policy_text : R.string.terms_of_service_text);
        textView.setTextColor(Color.DKGRAY);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(textView);
        rootView.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Button button = new Button(activity);
        if (didAcceptTerms) {
            button.setText(R.string.close);
            button.setOnClickListener(view -> activity.getOnBackPressedDispatcher().onBackPressed());
        } else {
            button.setText(R.string.ok);
            button.setOnClickListener(view -> acceptTerms(activity));
        }
        rootView.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return rootView;
    }

    private void acceptTerms(FragmentActivity activity) {
        didAcceptTerms = true;
        DataPersistenceHelper.setValue(activity, ACCEPTED_TERMS_VERSION_KEY, CURRENT_TERMS_VERSION);

        OneParameterRunnable<FragmentActivity> acceptedRunnable = onTermsAccepted;
        onTermsAccepted = null;

        activity.getSupportFragmentManager().popBackStack(TermsAndPoliciesFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (acceptedRunnable != null) {
            acceptedRunnable.run(activity);
        }
    }
}
