/*
 * Collects a display name and a three-position gender choice. After the first resume it shows the
 * terms of service in authentication_root 600 ms later, once per fragment instance. Submitting
 * sends the details through ClientProfileAPIHelper behind a waiting dialog. On success it marks
 * the shared user signed in, opens TableMarkerScannerActivity and finishes the activity. The
 * single field initialAccountDetailsDialog holds whichever dialog was shown last (info, waiting or
 * error), and pausing or destroying the view dismisses it.
 */
package ro.ixsalia.buzzey.screens.authentication.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.TermsAndPoliciesFragment;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.KeyboardHelper;
import ro.ixsalia.buzzey.helpers.SwipeHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientProfileAPIHelper;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;

public class InitialAccountDetailsFragment extends Fragment {
    private EditText nameField;
    private SegmentedButtonGroup genderSwitch;

    /**
     * Set as soon as the delayed terms request is posted, so that later resumes of this instance
     * don't post it again.
     */
    private boolean didPresentTermsOfService;

    /**
     * Each dialog shown here reassigns this field, so dismissInitialAccountDetailsDialog only
     * reaches the most recently shown one.
     */
    private AppCompatDialog initialAccountDetailsDialog;

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.authentication_fragment_initial_account_details, container, false);
        FragmentActivity activity = getActivity();

        // Without an attached activity, the layout is returned with no fields looked up and no
        // listeners set.
        if(activity == null)
            return contentView;

        this.nameField = contentView.findViewById(R.id.nameField);

        // DONE hides the keyboard and consumes the action. Any other action returns false, so the
        // default handling runs.
        this.nameField.setOnEditorActionListener((view, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                KeyboardHelper.hideKeyboard(contentView);
                return true;
            }

            return false;
        });

        contentView.findViewById(R.id.genderDetailsButton).setOnClickListener(view ->
                this.initialAccountDetailsDialog = DialogHelper.showMessageDialog(activity, builder -> builder
                        .setTitle(null)
                        .setMessage(R.string.initial_account_gender_unspecified_details)));

        this.genderSwitch = contentView.findViewById(R.id.genderSwitch);
        // Keeps the selection within positions 0 to 2, which the gender index computed in
        // setInitialAccountDetails relies on. For example, a reported position of 3 is moved back
        // to 2.
        this.genderSwitch.setOnPositionChangedListener(position -> {
            if(position < 0)
                this.genderSwitch.setPosition(0, true);
            else if(position>2)
                this.genderSwitch.setPosition(2, true);
        });

        contentView.findViewById(R.id.setInitialAccountDetailsButton).setOnClickListener(view ->
                this.setInitialAccountDetails(activity));

        SwipeHelper.performOnVerticalSwipe(activity, contentView.findViewById(R.id.rootLayout), 0, ignored ->
                KeyboardHelper.hideKeyboard(contentView));

        return contentView;
    }

    @Override public void onResume() {
        super.onResume();

        if(!this.didPresentTermsOfService) {
            FragmentActivity activity = getActivity();

            if(activity == null) {
                return;
            }

            new Handler(Looper.getMainLooper()).postDelayed(() ->
                    TermsAndPoliciesFragment.requestTermsOfServiceConfirmation(activity, R.id.authentication_root), 600);
            this.didPresentTermsOfService = true;
        }
    }

    @Override public void onPause() {
        super.onPause();
        KeyboardHelper.hideKeyboard(this.nameField);
        this.dismissInitialAccountDetailsDialog();
    }

    @Override public void onDestroyView() {
        KeyboardHelper.hideKeyboard(this.nameField);
        this.dismissInitialAccountDetailsDialog();
        super.onDestroyView();
    }

    private void dismissInitialAccountDetailsDialog() {
        if(this.initialAccountDetailsDialog == null || !this.initialAccountDetailsDialog.isShowing()) {
            return;
        }

        this.initialAccountDetailsDialog.dismiss();
    }

    private void setInitialAccountDetails(FragmentActivity activity) {
        // An empty name stops the submit and brings up the keyboard on the field instead of
        // sending anything.
        if(this.nameField.getText().toString().isEmpty()) {
            KeyboardHelper.showKeyboard(this.nameField);
            return;
        }

        Segue.getSharedSegue().performSegue(() -> {
            KeyboardHelper.hideKeyboard(this.nameField);
            this.initialAccountDetailsDialog = DialogHelper.showWaitingDialog(activity, R.string.initial_account_setting_up);

            // switch positions 0 and 1 map to gender index 1, position 2 maps to index 0
            int genderIndex = Math.max(Math.min(1, 2 - this.genderSwitch.getPosition()), 0);

            // The outer max keeps the index at 0 or above even if the switch reports a position
            // beyond 2. The callback first dismisses the waiting dialog. It then looks up the
            // activity again, because the fragment may have been detached while the request ran,
            // and in that case the result is dropped.
            ClientProfileAPIHelper.updateDetails(activity, null, false, this.nameField.getText().toString(),
                    "", null, User.Gender.values()[genderIndex], error -> {
                        this.dismissInitialAccountDetailsDialog();

                        FragmentActivity currentActivity = getActivity();

                        if(currentActivity == null) {
                            return;
                        }

                        if(error != null) {
                            // The error dialog takes the waiting dialog's place in the shared
                            // field, so a later pause dismisses it. The user stays on this screen
                            // and can submit again.
                            this.initialAccountDetailsDialog = DialogHelper.showErrorMessageDialog(currentActivity,
                                    builder -> builder.setTitle(R.string.initial_account_setup_error).setMessage(error));

                            return;
                        }

                        User.getSharedUser().userSignedIn();
                        this.continueToTableMarkerScanner(currentActivity);
                    });
        });
    }

    private void continueToTableMarkerScanner(FragmentActivity activity) {
        TableMarkerScannerActivity.show(activity, null);
        // Finishing the authentication activity means that going back from the scanner does not
        // return to sign-in.
        activity.finish();
    }
}
