/*
 * Takes the phone number to sign in with. Once PhoneNumberInputView validates a number, the
 * fragment either starts phone verification through FirebaseHelper or, for a number containing a
 * run of eleven 1 digits after the country code, records a kiosk identifier without sending a
 * code. Both paths push VerifySMSCodeFragment onto authentication_root's back stack. If the shared
 * user already has a verification ID, the code screen is pushed 350 ms after the view is created.
 * The isActive flag is true only between onResume and onPause and guards view updates made from
 * asynchronous callbacks.
 */
package ro.ixsalia.buzzey.screens.authentication.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.auth.PhoneAuthCredential;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.Inactivable;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.FirebaseHelper;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.KeyboardHelper;
import ro.ixsalia.buzzey.helpers.SwipeHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.views.phone_number_input.PhoneNumberInputView;

public class RequestAuthenticationFragment extends Fragment implements Inactivable {
    private PhoneNumberInputView phoneNumberInputView;
    private TextView sendVerificationCodeView;
    private boolean isActive = false;

    private AppCompatDialog errorDialog;

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.authentication_fragment_request_authentication, container, false);
        FragmentActivity activity = getActivity();

        if(activity == null)
            return contentView;

        // The on-screen back button goes through the activity's dispatcher, so
        // AuthenticationActivity's back callback handles it the same way as a system back press.
        contentView.findViewById(R.id.back).setOnClickListener(view ->
                activity.getOnBackPressedDispatcher().onBackPressed());

        TextView infoLabel = contentView.findViewById(R.id.infoLabel);
        infoLabel.setText(String.format(this.getString(R.string.authentication_request_details), this.getString(R.string.app_name)));

        this.phoneNumberInputView = contentView.findViewById(R.id.phoneNumberInputView);
        this.phoneNumberInputView.setPhoneNumberValidatedRunnable(phoneNumber -> {
            if(phoneNumber != null) {
                // The search starts after the selected country code, so the code's own digits are
                // never matched. Example: with code +40 (length 3) and number +4011111111111123,
                // the run is found at index 3, the start moves to 14, and the identifier becomes
                // kiosk:123.
                int kioskStartIndex = phoneNumber.indexOf("11111111111", this.phoneNumberInputView.getSelectedCountryCodeWithPlus().length());

                if(kioskStartIndex > 0) {
                    kioskStartIndex += 11;
                    String kioskNumber = "kiosk:"+phoneNumber.substring(kioskStartIndex);

                    // The kiosk path clears the field and stores the identifier with empty other
                    // details. It then pushes the code screen with no credential and without
                    // sending any code.
                    this.phoneNumberInputView.setPhoneNumber("");
                    User.getSharedUser().userDetailsEdited("", 0, "", kioskNumber, "", "");
                    this.verifySMSCode(activity, null);
                }

                else
                    this.sendVerificationCode(activity, phoneNumber);
            }
        });

        this.sendVerificationCodeView = contentView.findViewById(R.id.sendVerificationCodeButton);
        // Validation runs through the shared Segue. Its result arrives in the runnable set above,
        // which does nothing when the number is null.
        this.sendVerificationCodeView.setOnClickListener(view ->
                Segue.getSharedSegue().performSegue(() -> this.phoneNumberInputView.validateInputPhoneNumber()));

        SwipeHelper.performOnVerticalSwipe(activity, contentView.findViewById(R.id.rootLayout), 0, ignored ->
                KeyboardHelper.hideKeyboard(contentView));

        this.toggleInputs(false);

        // A stored verification ID sends the user straight to the code screen. The posted call
        // runs 350 ms later, after this view has been returned.
        if(User.getSharedUser().getPhoneNumberVerificationID() != null)
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                    this.verifySMSCode(activity, null), 350);

        return contentView;
    }

    @Override public void onResume() {
        super.onResume();
        this.isActive = true;
    }

    @Override public void onPause() {
        super.onPause();
        this.isActive = false;
    }

    @Override public void onDestroyView() {
        KeyboardHelper.hideKeyboard(this.phoneNumberInputView);
        PhoneNumberInputView.dismissPhoneNumberValidationDialog();
        PhoneNumberInputView.dismissCountryCodePickerDialog();

        if(this.errorDialog != null && this.errorDialog.isShowing())
            this.errorDialog.dismiss();
        super.onDestroyView();
    }

    private void toggleInputs(boolean isSending) {
        this.phoneNumberInputView.setEnabled(!isSending);
        this.sendVerificationCodeView.setEnabled(!isSending);
        this.sendVerificationCodeView.setText(this.getString((isSending ?
                R.string.authentication_request_sending_verification_code :
                R.string.authentication_request_send_verification_code)));
    }

    private void sendVerificationCode(FragmentActivity activity, String phoneNumber) {
        // Inputs stay disabled and show the sending label until the callback arrives.
        this.toggleInputs(true);

        FirebaseHelper.requestVerification(phoneNumber, activity, (phoneAuthCredential, verificationID, errorMessage) -> {
            FragmentActivity currentActivity = this.getActivity();

            if(currentActivity == null) {
                return;
            }

            // View state is restored only while this fragment is resumed. The error dialog and the
            // user updates below still happen when it is paused.
            if(this.isActive)
                this.toggleInputs(false);

            // On error, nothing is stored on the shared user and the code screen is not shown.
            if(errorMessage != null) {
                this.errorDialog = DialogHelper.showErrorMessageDialog(currentActivity, builder -> builder
                        .setTitle(R.string.phone_verification_error_title)
                        .setMessage(errorMessage));

                return;
            }

            if(this.isActive)
                this.phoneNumberInputView.setPhoneNumber("");

            // The number and verification ID are saved before the code screen is pushed. This way,
            // a recreated view of this fragment returns to the code screen through the check in
            // onCreateView.
            User.getSharedUser().userDetailsEdited("", 0, "", phoneNumber, "", "");
            User.getSharedUser().userRequestedPhoneNumberVerification(phoneNumber, verificationID);
            this.verifySMSCode(activity, phoneAuthCredential);
        });
    }

    private void verifySMSCode(FragmentActivity activity, PhoneAuthCredential phoneAuthCredential) {
        Segue.getSharedSegue().performSegue(() -> {
            Fragment currentFragment = FragmentHelper.getCurrentFragment(activity, R.id.authentication_root);

            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            boolean isShowingVerifySMSCode = (currentFragment instanceof VerifySMSCodeFragment);

            // If the code screen is already showing and resumed, it is popped and replaced by a
            // fresh instance carrying the new credential, with 0 animations so the swap isn't
            // seen. If it is showing but not resumed, the request is dropped. Otherwise the screen
            // slides in from the right, and going back slides it out.
            if(isShowingVerifySMSCode) {

                if(!((VerifySMSCodeFragment)currentFragment).isActive()) {
                    return;
                }

                fragmentManager.popBackStackImmediate();
            }

            FragmentHelper.replaceFragmentAddingToStack(R.id.authentication_root, activity,
                    VerifySMSCodeFragment.newInstance(phoneAuthCredential),
                    isShowingVerifySMSCode ? 0 : R.anim.slide_in_right,
                    isShowingVerifySMSCode ? 0 : R.anim.slide_out_left,
                    isShowingVerifySMSCode ? 0 : R.anim.slide_in_left,
                    isShowingVerifySMSCode ? 0 : R.anim.slide_out_right);
        });
    }

    /**
     * Exposes the resumed-state flag through Inactivable.
     */
    @Override public boolean isActive() { return this.isActive; }
}
