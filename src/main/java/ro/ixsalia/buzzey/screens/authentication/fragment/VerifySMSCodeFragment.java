/*
 * Drives the code-entry step of phone sign-in. The user types a code, or an auto-verified
 * credential arrives in the arguments. The code is checked through Firebase, a fresh ID token is
 * fetched, and the user is authenticated against the client profile API. The flow then opens
 * either the initial account details screen or the table marker scanner. Kiosk users skip Firebase
 * and send the typed text straight to the kiosk authentication call. Each asynchronous step keeps
 * its waiting or error dialog in one shared field, and its callback stops when the activity is
 * gone or isActive, toggled by onResume and onPause, is false; for non-kiosk users a handler
 * checks every 30 seconds whether the field is still empty.
 */
package ro.ixsalia.buzzey.screens.authentication.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.PINAlert;
import ro.ixsalia.buzzey.components.SimpleTextWatcher;
import ro.ixsalia.buzzey.components.WeakReferenceHandler;
import ro.ixsalia.buzzey.components.interfaces.Inactivable;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.FirebaseHelper;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.KeyboardHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.DialogBuilder;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientProfileAPIHelper;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.table_marker_scanner.activity.TableMarkerScannerActivity;
import ro.ixsalia.buzzey.views.SegmentBackgroundPinView;

public class VerifySMSCodeFragment extends Fragment implements Inactivable {

    /**
     * Argument key for the credential; String.valueOf on a Class yields "class " plus the full
     * class name, so the key is that text followed by ".PHONE_AUTH_CREDENTIAL".
     */
    private static final String PHONE_AUTH_CREDENTIAL;
    static {
        PHONE_AUTH_CREDENTIAL = String.valueOf(VerifySMSCodeFragment.class) + ".PHONE_AUTH_CREDENTIAL";
    }

    /**
     * Stores the credential under PHONE_AUTH_CREDENTIAL. A non-null credential makes onCreateView
     * start sign-in at once and makes onResume skip the keyboard and the SMS check, while a null
     * one leaves the user to type the code.
     */
    public static VerifySMSCodeFragment newInstance(PhoneAuthCredential phoneAuthenticationCredential) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PHONE_AUTH_CREDENTIAL, phoneAuthenticationCredential);
        VerifySMSCodeFragment fragment = new VerifySMSCodeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /*************************/
    /* Lifecycle: Properties */
    /*************************/
    private boolean isActive = false;

    /********************/
    /* Instance Members */
    /********************/

    private SegmentBackgroundPinView pinInputView;
    /**
     * Created in onResume for non-kiosk users only, so every use checks for null first;
     * onDestroyView drops it.
     */
    private SMSReceivedCheckHandler smsReceivedCheckHandler;
    /**
     * Holds whichever waiting or error dialog was shown last, so onPause and onDestroyView can
     * close it; it is reassigned but never cleared after dismissal.
     */
    private AppCompatDialog verifySMSOperationDialog;
    /**
     * Read from the arguments in onCreateView; a non-null value means the auto-verified path is in
     * use.
     */
    private PhoneAuthCredential phoneAuthenticationCredential;

    /*************/
    /* Lifecycle */
    /*************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.authentication_fragment_verify_sms_code, container, false);
        FragmentActivity fragmentActivity = this.getActivity();
        // Without a host activity the inflated view is returned unwired, with no listeners and no
        // credential handling.
        if (fragmentActivity == null) {
            return rootView;
        }

        /* Back Button */
        rootView
                .findViewById(R.id.back)
                .setOnClickListener(v ->
                        fragmentActivity.getOnBackPressedDispatcher().onBackPressed());
        /* Back Button */

        /* Pin Input View Configuration */
        // Label
        TextView pinViewLabel = rootView.findViewById(R.id.pinViewLabel);
        // One input field serves both kinds of user; only the label changes, since kiosk users
        // type a passcode rather than a texted code.
        if (User.getSharedUser().isKioskUser()) {
            pinViewLabel.setText(R.string.authentication_validation_kiosk_passcode_label);
        } else {
            pinViewLabel.setText(R.string.authentication_validation_verification_code_label);
        }
        // Pin Input View
        this.pinInputView = rootView.findViewById(R.id.pinView);
        this.adjustPinInputViewSize();
        // The keyboard Done action verifies whatever has been typed, even fewer digits than the
        // item count, while an empty field only brings the keyboard back.
        this.pinInputView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                this.verifySMSCode(fragmentActivity);
                return true;
            }
            return false;
        });
        this.pinInputView.addTextChangedListener(new SimpleTextWatcher() {

            // Runs on every change, but verification starts only when the length equals the item
            // count. For example, with 6 items the sixth digit triggers it, and erasing then
            // retyping to full length triggers it again.
            @Override
            public void textChanged(@NonNull String input) {
                // Verify automatically once all the digits were entered
                if (input.length() ==
                        VerifySMSCodeFragment.this.pinInputView.getItemCount()) {
                    VerifySMSCodeFragment.this.verifySMSCode(fragmentActivity);
                }
            }
        });
        /* Pin Input View Configuration */

        handleReceivedPhoneAuthenticationCredential(fragmentActivity);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set before the early return, so callbacks on the auto-verified path also see an active
        // fragment once it has resumed.
        isActive = true;

        // With an auto-verified credential, sign-in is already under way, so neither the keyboard
        // nor the SMS check is needed.
        if (this.phoneAuthenticationCredential != null) {
            return;
        }

        this.requestFocusingInputView();

        // onPause leaves the handler in place, so a handler from an earlier resume must lose its
        // queued what-0 check before it is replaced.
        if (this.smsReceivedCheckHandler != null) {
            // Remove pending check if exists any
            this.smsReceivedCheckHandler.removeMessages(0);
        }
        // After 30000 ms, which is 30 seconds, the handler asks whether the SMS arrived, but only
        // if the field is still empty at that moment.
        if (!User.getSharedUser().isKioskUser()) { // Is not Kiosk User
            this.smsReceivedCheckHandler = new SMSReceivedCheckHandler(this);
            this.smsReceivedCheckHandler.sendEmptyMessageDelayed(0, 30000L);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyboardHelper.hideKeyboard(this.pinInputView);
        /* Hide keyboard */
        PINAlert.hideKeyboard();
        /* Hide keyboard */

        this.dismissVerifySMSOperationDialog();

        // From here on, callbacks that finish in the background return without showing dialogs or
        // navigating.
        isActive = false;

        // The check dialog is owned by the handler, and removing the what-0 messages stops the
        // 30-second cycle until onResume posts a new one.
        if (this.smsReceivedCheckHandler != null) {
            // Dismiss `SMSReceivedCheckDialog`
            this.smsReceivedCheckHandler.dismissSmsReceivedCheckDialog();
            // Dismiss `SMSReceivedCheckHandler`
            this.smsReceivedCheckHandler.removeMessages(0);
        }
    }

    @Override
    public void onDestroyView() {
        KeyboardHelper.hideKeyboard(this.pinInputView);
        this.dismissVerifySMSOperationDialog();
        if (this.smsReceivedCheckHandler != null) {
            // Dismiss `SMSReceivedCheckDialog`
            this.smsReceivedCheckHandler.dismissSmsReceivedCheckDialog();
            // Dismiss `SMSReceivedCheckHandler`
            this.smsReceivedCheckHandler.removeMessages(0);
            // Cleared only here; after a plain onPause the handler is kept and later replaced in
            // onResume.
            this.smsReceivedCheckHandler = null;
        }
        super.onDestroyView();
    }

    /***********/
    /* Methods */
    /***********/

    private void requestFocusingInputView() {
        // Shows the keyboard 300 ms later through the view's message queue. It is used on resume,
        // on an empty submit, after choosing to edit the code, and after answering yes to the SMS
        // check.
        this.pinInputView.postDelayed(
                () -> KeyboardHelper.showKeyboard(this.pinInputView),
                300L
        );
    }

    /**
     * Measures the view with no size limit to get its natural width, then compares that width with
     * the screen width minus the view's start and end margins. For example, a 1080 px screen with
     * 48 px margins gives 984, so a natural width of 1100 switches the view to MATCH_PARENT with
     * the same margins and zero item radius and width.
     */
    private void adjustPinInputViewSize() {
        // Compute proper layout params such that views will fit in the screen
        this.pinInputView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The cast requires the view's parent to be a LinearLayout; the margins are read before
        // the params object may be replaced.
        ViewGroup.MarginLayoutParams layoutParams = (LinearLayout.LayoutParams) this.pinInputView.getLayoutParams();
        int marginStart = layoutParams.getMarginStart();
        int marginEnd = layoutParams.getMarginEnd();
        int desiredWidth = DisplayHelper.getScreenWidth() - marginStart - marginEnd;
        if (this.pinInputView.getMeasuredWidth() > desiredWidth) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMarginStart(marginStart);
            layoutParams.setMarginEnd(marginEnd);
            this.pinInputView.setLayoutParams(layoutParams);
            // Set item radius and width
            this.pinInputView.setItemRadius(0);
            this.pinInputView.setItemWidth(0);
        }
    }

    /**
     * Only a dialog still on screen is dismissed, and the reference itself is kept.
     */
    private void dismissVerifySMSOperationDialog() {
        if (this.verifySMSOperationDialog != null && this.verifySMSOperationDialog.isShowing()) {
            this.verifySMSOperationDialog.dismiss();
        }
    }

    // MARK: - Verify SMS Code

    private void handleReceivedPhoneAuthenticationCredential(FragmentActivity fragmentActivity) {
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // API 33 and up use the typed getParcelable; older versions use the untyped call and
            // rely on the assignment for the type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.phoneAuthenticationCredential =
                        arguments.getParcelable(PHONE_AUTH_CREDENTIAL, PhoneAuthCredential.class);
            } else {
                this.phoneAuthenticationCredential =
                        arguments.getParcelable(PHONE_AUTH_CREDENTIAL);
            }
        }

        // Check if there is an "auto-verified" `PhoneAuthCredential` to be used
        if (this.phoneAuthenticationCredential != null) {
            // Skips code entry entirely, sending the received credential straight to Firebase
            // sign-in.
            this.verifySMSCode(fragmentActivity, this.phoneAuthenticationCredential);
        }
    }

    /**
     * Entry point for typed input, reached from the Done action and the full-length watcher. It
     * picks one of three paths based on the shared user's stored state.
     */
    private void verifySMSCode(FragmentActivity fragmentActivity) {
        // Check that there is input in the PIN code input view
        Editable pinInput = this.pinInputView.getText();
        String pinCode = pinInput != null ? pinInput.toString() : "";
        // Past this check pinInput is non-null, because a null Editable produces an empty string
        // and returns here.
        if (pinCode.isEmpty()) {
            this.requestFocusingInputView();
            return;
        }

        // Check against a valid `PhoneAuthCredential` in order to sign-in
        String currentUserVerificationId = User.getSharedUser().getPhoneNumberVerificationID();
        PhoneAuthCredential credential;
        // A stored verification ID plus the typed text form the Firebase credential. Without an
        // ID, kiosk users are authenticated with the typed text as their secret, and any other
        // user goes straight to sign-in and the scanner without a check here.
        if (currentUserVerificationId != null) {
            // Build the credential from the verification ID and the entered code
            credential = PhoneAuthProvider.getCredential(currentUserVerificationId,
                    pinInput.toString());
            this.verifySMSCode(fragmentActivity, credential);
        } else if (User.getSharedUser().isKioskUser()) {
            this.authenticateKioskUser(fragmentActivity, pinInput.toString());
        } else {
            this.signInAndContinueToTableMarkerScanner(fragmentActivity);
        }
    }

    /**
     * In response to the validation of the `PhoneAuthCredential`.
     * This method shall check with Firebase Authentication System if
     * the `PhoneAuthCredential` is valid. After successful validation
     * it shall continue and make sure the `User` is completing
     * the whole login flow successful and enter the application.
     */
    private void verifySMSCode(FragmentActivity fragmentActivity, PhoneAuthCredential credential) {
        KeyboardHelper.hideKeyboard(this.pinInputView);

        /* Check phone verification PIN code */
        this.verifySMSOperationDialog = DialogHelper.showWaitingDialog(fragmentActivity, R.string.authentication_validation_verifying_code);
        FirebaseHelper.signIn(credential, fragmentActivity, (result, errorMessage, isError, canEditPhoneVerificationCode) -> {
            this.dismissVerifySMSOperationDialog();
            // The callback reads getActivity() again rather than using the captured activity, so
            // it stops quietly if the fragment was detached or paused while waiting.
            FragmentActivity activity = this.getActivity();
            if (activity == null) {
                return;
            }
            if (!isActive) {  // Fragment is not active anymore
                return;
            }
            if (errorMessage != null) {
                DialogBuilder dialogBuilder =
                        new DialogBuilder(/*Activity*/activity);
                dialogBuilder.setTitle(
                        R.string.authentication_validation_code_verification_error_title);
                dialogBuilder.setMessage(errorMessage/*String*/);
                dialogBuilder.setDialogType(DialogHelper.DialogType.ERROR);
                // The edit-code button appears only when the failure is not flagged isError and
                // canEditPhoneVerificationCode is false. It clears the field, and the text watcher
                // then waits for a full code again.
                if (!isError && !canEditPhoneVerificationCode) { // Option for re-entering the PIN code
                    dialogBuilder.addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                            .setTitle(R.string.authentication_validation_code_verification_error_edit_code)
                            .setButtonAction(() -> {
                                this.pinInputView.setText(/*Charsequence*/"");
                                this.requestFocusingInputView();
                            }).build()
                    );
                }
                /* Main Button */
                dialogBuilder.addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(isError ? R.string.dismiss : R.string.authentication_validation_code_verification_error_send_new_code)
                        .setButtonAction(() -> {
                            // The main button always goes back; its label reads dismiss for errors
                            // and send new code otherwise.
                            activity.getOnBackPressedDispatcher().onBackPressed();
                        }).build()
                );
                /* Main Button */
                this.verifySMSOperationDialog = dialogBuilder.show();
                return;
            }
            // Mark the phone number verification as completed
            User.getSharedUser().userPhoneNumberVerificationCompleted();
            this.generateTokenForCurrentUser(activity);
        });
        /* Check phone verification PIN code */
    }

    /**
     * Fetches a new Firebase ID token for the signed-in user and hands it to
     * authenticateCurrentUser. The retry button, offered only when the failure is not flagged
     * isError, calls this method again.
     */
    private void generateTokenForCurrentUser(FragmentActivity fragmentActivity) {
        this.verifySMSOperationDialog = DialogHelper.showWaitingDialog(fragmentActivity, R.string.authentication_validation_preparing_sign_in);
        FirebaseHelper.getNewIdTokenForCurrentUser(fragmentActivity, (result, errorMessage, isError) -> {
            this.dismissVerifySMSOperationDialog();
            FragmentActivity activity = this.getActivity();
            if (activity == null) {
                return;
            }
            if (!isActive) {  // Fragment is not active anymore
                return;
            }
            if (errorMessage != null) {
                DialogBuilder dialogBuilder =
                        new DialogBuilder(/*Activity*/activity);
                dialogBuilder.setTitle(
                        R.string.authentication_validation_sign_in_error_title);
                dialogBuilder.setMessage(errorMessage/*String*/);
                dialogBuilder.setDialogType(DialogHelper.DialogType.ERROR);
                // Retry option
                if (!isError) {
                    dialogBuilder.addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                            .setTitle(R.string.retry)
                            .setButtonAction(() -> {
                                this.generateTokenForCurrentUser(activity);
                            }).build()
                    );
                }
                /* Main Button */
                dialogBuilder.addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(isError ? R.string.dismiss : R.string.authentication_validation_code_verification_error_send_new_code)
                        .setButtonAction(() -> {
                            activity.getOnBackPressedDispatcher().onBackPressed();
                        }).build()
                );
                /* Main Button */
                this.verifySMSOperationDialog = dialogBuilder.show();
                return;
            }
            // result carries the ID token on success.
            this.authenticateCurrentUser(activity, result/*token*/);
        });
    }

    private void authenticateCurrentUser(FragmentActivity fragmentActivity, String accessToken) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no Firebase user there is nothing to send, so the error dialog is shown at once;
        // its retry runs this method again with the same token.
        if (firebaseUser == null) {
            this.handleAuthenticateCurrentUserError(
                    fragmentActivity, this.getString(R.string.firebase_error_no_account), accessToken);
            return;
        }
        this.verifySMSOperationDialog = DialogHelper.showWaitingDialog(fragmentActivity, R.string.authentication_validation_signing_in);
        // Sends the Firebase UID, the stored phone number, the user's UUID and the token; a null
        // error means the server accepted the user.
        ClientProfileAPIHelper.authenticateUser(fragmentActivity, firebaseUser.getUid(),
                User.getSharedUser().getPhoneNumber(), User.getSharedUser().getUUID(), accessToken,
                error -> {
                    this.dismissVerifySMSOperationDialog();
                    FragmentActivity activity = this.getActivity();
                    if (activity == null) {
                        return;
                    }
                    if (!isActive) {  // Fragment is not active anymore
                        return;
                    }
                    if (error != null) {
                        this.handleAuthenticateCurrentUserError(activity, error/*String*/, accessToken);
                        return;
                    }
                    this.signInOrContinueToProvideAccountDetails(activity);
                });
    }

    /**
     * Kiosk path with no Firebase step: the typed text is sent as the secret together with the
     * stored phone number, and success leads straight to the scanner.
     */
    private void authenticateKioskUser(FragmentActivity fragmentActivity, String kioskUserSecret) {
        this.verifySMSOperationDialog = DialogHelper.showWaitingDialog(fragmentActivity, R.string.authentication_validation_signing_in);
        ClientProfileAPIHelper.authenticateKioskUser(fragmentActivity,
                User.getSharedUser().getPhoneNumber(), kioskUserSecret,
                error -> {
                    this.dismissVerifySMSOperationDialog();
                    FragmentActivity activity = this.getActivity();
                    if (activity == null) {
                        return;
                    }
                    if (!isActive) {  // Fragment is not active anymore
                        return;
                    }
                    if (error != null) {
                        // The secret is passed in the token slot, so the dialog's retry sends the
                        // same value again.
                        this.handleAuthenticateCurrentUserError(activity, error/*String*/, kioskUserSecret);
                        return;
                    }
                    this.signInAndContinueToTableMarkerScanner(activity);
                });
    }

    private void handleAuthenticateCurrentUserError(FragmentActivity fragmentActivity,
                                                    String errorMessage,
                                                    String token) {
        // Read once when the dialog is built, so retry follows the kiosk path or the Firebase-user
        // path as it stood then. token holds either the ID token or the kiosk secret, matching
        // that path.
        boolean isKioskUser = User.getSharedUser().isKioskUser();
        this.verifySMSOperationDialog = DialogHelper.showMessageDialog(fragmentActivity, builder ->
                builder.setTitle(R.string.authentication_validation_sign_in_error_title)
                        .setMessage(errorMessage)
                        .setDialogType(DialogHelper.DialogType.ERROR)
                        .setDialogCancellable(true)
                        // Retry option and back option
                        .setDialogButtonOptions(
                                new DialogHelper.DialogButtonOptionBuilder()
                                        .setTitle(R.string.retry)
                                        .setButtonAction(
                                                () -> {
                                                    if (isKioskUser) {
                                                        this.authenticateKioskUser(fragmentActivity, token);
                                                    } else {
                                                        this.authenticateCurrentUser(fragmentActivity, token);
                                                    }
                                                }
                                        ).build(),
                                new DialogHelper.DialogButtonOptionBuilder()
                                        .setTitle(isKioskUser ? R.string.cancel : R.string.authentication_validation_code_verification_error_send_new_code)
                                        .setButtonAction(
                                                () -> fragmentActivity.getOnBackPressedDispatcher().onBackPressed()
                                        ).build()
                        )
        );
    }

    private void signInOrContinueToProvideAccountDetails(FragmentActivity fragmentActivity) {
        User sharedUser = User.getSharedUser();
        // Pending email and phone number changes are checked in turn, each callback passing its
        // activity on. An empty user name then leads to the initial account details screen, and
        // any other name signs in.
        sharedUser.checkPendingEmailChange(activity ->
                sharedUser.checkPendingPhoneNumberChange(checkedActivity -> {
                    if (sharedUser.getUserName().isEmpty()) {
                        this.provideInitialAccountDetails(checkedActivity);
                    } else {
                        this.signInAndContinueToTableMarkerScanner(checkedActivity);
                    }
                }));
    }

    private void provideInitialAccountDetails(FragmentActivity fragmentActivity) {
        Segue.getSharedSegue()
                .performSegue(() -> {
                    FragmentManager supportFragmentManager = fragmentActivity.getSupportFragmentManager();
                    try {
                        // Pops the current entry first, then replaces the container without
                        // pushing a new entry, so back from the details screen does not return
                        // here. Any exception is swallowed and leaves the screen as it was.
                        supportFragmentManager.popBackStackImmediate(); // Pop the current back stack entry
                        InitialAccountDetailsFragment fragment = new InitialAccountDetailsFragment();
                        FragmentHelper.replaceFragmentWithoutAddingToStack(R.id.authentication_root,
                                fragmentActivity, fragment, R.anim.slide_in_right, R.anim.slide_out_left,
                                R.anim.slide_in_left, R.anim.slide_out_right);
                    } catch (Exception ignored) { }
                });
    }

    /**
     * Marks the user signed in before the animated transition, then opens the scanner and finishes
     * the host activity, so back cannot return to authentication.
     */
    private void signInAndContinueToTableMarkerScanner(FragmentActivity fragmentActivity) {
        // Mark the user as signed in
        User.getSharedUser().userSignedIn();

        // Animated Re-entry to the application
        Segue.getSharedSegue()
                .performSegue(() -> {
                    TableMarkerScannerActivity.show(fragmentActivity, null);
                    // The authentication screen is not needed anymore
                    fragmentActivity.finish();
                });
        // Animated Re-entry to the application
    }

    /*************************/
    /* Inactivable protocol */
    /*************************/

    @Override
    public boolean isActive() {
        // Reports the flag set in onResume and cleared in onPause.
        return isActive;
    }

    /*******************************/
    /* SMS received check handler */
    /*******************************/
    private static class SMSReceivedCheckHandler extends WeakReferenceHandler {

        /**
         * The constructor only accepts this fragment type, which the cast in the Inactivable
         * overload depends on.
         */
        SMSReceivedCheckHandler(@NonNull VerifySMSCodeFragment inactivableObjectInstance) {
            super(inactivableObjectInstance);
        }

        @Override
        public void handleMessage(Message msg, Inactivable inactivable) {
            // Narrows the Inactivable to this fragment and forwards it to the typed overload
            // below.
            handleMessage(msg, (VerifySMSCodeFragment) inactivable);
        }

        public void handleMessage(@NonNull Message msg, @NonNull VerifySMSCodeFragment inactivableObjectInstance) {
            FragmentActivity fragmentActivity = inactivableObjectInstance.getActivity();
            // A fragment with no activity gets no dialog and no new message, so the checks stop.
            if (fragmentActivity == null) {
                return;
            }
            Editable input = inactivableObjectInstance.pinInputView.getText();
            String pinInput = input != null ? input.toString() : "";
            // The field is still empty after the wait, so further checks are stopped and the user
            // is asked whether the code arrived. Any earlier check dialog is closed first, so only
            // one is shown.
            if (pinInput.isEmpty()) {
                this.removeMessages(0);
                /* Hide keyboard */
                KeyboardHelper.hideKeyboard(inactivableObjectInstance.pinInputView);
                this.dismissSmsReceivedCheckDialog();
                this.smsReceivedCheckDialog = DialogHelper.showMessageDialog(fragmentActivity,
                        builder -> builder.setTitle(R.string.authentication_validation_code_received_check_title)
                                .setMessage(R.string.authentication_validation_code_received_check_message)
                                .setDialogType(DialogHelper.DialogType.WARNING)
                                .setDialogCancellable(true)
                                // "Yes" keeps waiting for the code, "No" goes back
                                .setDialogButtonOptions(
                                        new DialogHelper.DialogButtonOptionBuilder()
                                                .setTitle(R.string.authentication_validation_code_received_check_yes)
                                                .setButtonAction(() -> {
                                                    // Answering yes restarts the 30-second wait and
                                                    // brings the keyboard back.
                                                    this.sendEmptyMessageDelayed(0, 30000L);
                                                    inactivableObjectInstance.requestFocusingInputView();
                                                }).build(),
                                        new DialogHelper.DialogButtonOptionBuilder()
                                                .setTitle(R.string.authentication_validation_code_received_check_no)
                                                .setButtonAction(
                                                        () -> fragmentActivity.getOnBackPressedDispatcher().onBackPressed()
                                                ).build()
                                )
                );
            } else { // Check again later
                // Some input exists, so no question is asked and the check repeats in 30 seconds;
                // if the user has erased the digits by then, that run asks.
                this.sendEmptyMessageDelayed(0, 30000L);
            }
        }

        /**********************/
        /* Dismiss properties */
        /**********************/
        private AppCompatDialog smsReceivedCheckDialog;

        /**
         * Kept on the handler so the fragment's onPause and onDestroyView can close it through
         * smsReceivedCheckHandler; only a dialog still showing is dismissed.
         */
        void dismissSmsReceivedCheckDialog() {
            if (this.smsReceivedCheckDialog != null && this.smsReceivedCheckDialog.isShowing()) {
                this.smsReceivedCheckDialog.dismiss();
            }
        }
    }
}
