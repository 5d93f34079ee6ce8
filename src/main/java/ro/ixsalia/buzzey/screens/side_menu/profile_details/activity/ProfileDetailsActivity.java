/*
 * Shows the signed-in user's profile as a list of editable sections and sends each edit to the
 * server. It also handles account deletion. Every edit resends the full set of details, with the
 * changed field swapped in. Email and phone changes go through User, not ClientProfileAPIHelper.
 * After each update or change, loadAccountDetails is called again so the list matches the server.
 * One dialog field, profileDetailsDialog, holds whichever waiting, error or choice dialog is on
 * screen, and dismissProfileDetailsDialog clears it before a new one is shown. onPause cancels
 * pending requests, and onResume reloads unless an update or an image pick is still in progress.
 */
package ro.ixsalia.buzzey.screens.side_menu.profile_details.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.joda.time.LocalDate;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.PINAlert;
import ro.ixsalia.buzzey.components.TitleAndDismissButtonBehavior;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.FirebaseHelper;
import ro.ixsalia.buzzey.helpers.KeyboardHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.SwipeHelper;
import ro.ixsalia.buzzey.helpers.WindowHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogProgressBarHelper;
import ro.ixsalia.buzzey.helpers.media_selection_helper.MediaSelectionHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientProfileAPIHelper;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;
import ro.ixsalia.buzzey.screens.side_menu.profile_details.adapter.ProfileSectionsAdapter;
import ro.ixsalia.buzzey.screens.side_menu.profile_details.component.DateSelectionAlert;
import ro.ixsalia.buzzey.views.phone_number_input.PhoneNumberInputView;

public class ProfileDetailsActivity extends SessionBaseActivity {

    /**
     * Four drawable groups. Each of the first three holds one symbol; the fourth holds two, a
     * female and a male user icon.
     */
    public static final int[][] IMAGE_GROUPS_FOR_FIELDS = new int[][] {
            new int[]{R.drawable.symbol_profile_field_email},
            new int[]{R.drawable.symbol_profile_field_phone},
            new int[]{R.drawable.symbol_profile_field_birthday},
            new int[]{R.drawable.icon_user_female, R.drawable.icon_user_male}
    };

    private AppCompatDialog profileDetailsDialog;
    private RecyclerView currentUserRecyclerView;
    private SwipeRefreshLayout refreshLayout;

    private ProfileSectionsAdapter profileSectionsAdapter;

    /**
     * Cleared the first time the unconfirmed-email reminder appears, so it shows at most once per
     * instance of this activity.
     */
    private boolean shouldDisplayEmailVerificationReminder = true;
    /**
     * Set to false by the dismiss-button behavior, and set back to true after every back-press
     * handling. It decides whether back only hides the keyboard or leaves the screen.
     */
    private boolean isBackSystemKey = true;

    private AsyncServerRequest loadProfileDetailsRequest;
    private AsyncServerRequest updateProfileDetailsRequest;
    private AsyncServerRequest deleteAccountRequest;

    private DialogProgressBarHelper deleteAccountDialogProgressBarHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_details_activity);

        refreshLayout = findViewById(R.id.refreshLayout);
        // Returning false tells SwipeRefreshLayout the child can never scroll up. The
        // pull-to-refresh gesture therefore starts from any scroll position of the list.
        refreshLayout.setOnChildScrollUpCallback((parent, child) -> false);
        // A pull calls loadAccountDetails, which stops the spinner at once and shows a waiting
        // dialog instead.
        refreshLayout.setOnRefreshListener(this::loadAccountDetails);

        currentUserRecyclerView = findViewById(R.id.userProfileRecycler);
        currentUserRecyclerView.setHasFixedSize(true);
        currentUserRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Registers a callback through SwipeHelper that hides the keyboard for the list.
        SwipeHelper.performOnVerticalSwipe(
                this, currentUserRecyclerView, 0,
                (unused) -> KeyboardHelper.hideKeyboard(currentUserRecyclerView)
        );

        ProfileSectionsAdapter.ItemClickListener userDetailsItemClickListener = new ProfileSectionsAdapter.ItemClickListener() {

            // Read once when the listener is built. Each handler then takes the current field
            // values from this reference when it runs.
            private final User sharedUser = User.getSharedUser();

            @Override
            public void userPictureItemOnClick() {
                // Offers four choices. The clear option sends a null bitmap with shouldClearImage
                // true and resends every other field unchanged, so only the picture is removed.
                profileDetailsDialog = DialogHelper.showMessageDialog(ProfileDetailsActivity.this, (messageDialogBuilder) ->
                        messageDialogBuilder
                                .setTitle(R.string.profile_details_select_image_title)
                                .setMessage(null)
                                .setDialogCancellable(true)
                                .setDialogButtonOptions(
                                        new DialogHelper.DialogButtonOptionBuilder()
                                                .setTitle(R.string.profile_details_select_image_take_photo)
                                                .setButtonAction(() -> updateAccountProfilePicture(true))
                                                .build(),
                                        new DialogHelper.DialogButtonOptionBuilder()
                                                .setTitle(R.string.profile_details_select_image_choose_existing)
                                                .setButtonAction(() -> updateAccountProfilePicture(false))
                                                .build(),
                                        new DialogHelper.DialogButtonOptionBuilder()
                                                .setTitle(R.string.profile_details_select_image_clear_image)
                                                .setButtonAction(() -> updateAccountDetails(null, true,
                                                        sharedUser.getUserName(),
                                                        sharedUser.getAbout(),
                                                        sharedUser.getDateOfBirth(),
                                                        sharedUser.getGender()))
                                                .build(),
                                        new DialogHelper.DialogButtonOptionBuilder()
                                                .setTitle(R.string.cancel)
                                                .build()
                                )
                );
                // showMessageDialog's result is checked for null before use. The separator is
                // added at 3, the zero-based position of Cancel among the four buttons.
                if(profileDetailsDialog != null) {
                    DialogHelper.addButtonSeparator(profileDetailsDialog, 3);
                }
            }

            @Override
            public void userEmailAddressItemOnClick(EditText userEmailAddressEditText) {
                // The reminder needs three things: a non-empty address, an unconfirmed address in
                // Firebase, and a reminder not shown yet. In any other case the keyboard opens
                // straight away.
                if(!sharedUser.getEmailAddress().isEmpty() &&
                        !FirebaseHelper.isCurrentUserEmailAddressConfirmed() &&
                        shouldDisplayEmailVerificationReminder) {
                    KeyboardHelper.hideKeyboard(userEmailAddressEditText);
                    // Cleared before the dialog is built, so a second tap on the email row goes
                    // straight to the keyboard.
                    shouldDisplayEmailVerificationReminder = false;
                    profileDetailsDialog = DialogHelper.showMessageDialog(ProfileDetailsActivity.this, (messageDialogBuilder) ->
                        messageDialogBuilder
                                .setTitle(R.string.profile_details_confirm_email_address_title)
                                .setMessage(String.format(getString(R.string.profile_details_confirm_email_address_message),
                                        getString(R.string.app_name)))
                                .setDialogType(DialogHelper.DialogType.WARNING)
                                .setDialogButtonOption(
                                        new DialogHelper.DialogButtonOptionBuilder()
                                        .setTitle(R.string.ok)
                                        .setButtonAction(() ->
                                            userEmailAddressEditText.postDelayed(() ->
                                                    KeyboardHelper.showKeyboard(userEmailAddressEditText), 300))
                                        .build()));
                } else {
                    KeyboardHelper.showKeyboard(userEmailAddressEditText);
                }
            }

            @Override
            public void userPhoneNumberItemOnClick(PhoneNumberInputView userPhoneNumberEditText) {
                // The keyboard opening is delayed by 300 ms and posted on the phone input view.
                userPhoneNumberEditText.postDelayed(() -> KeyboardHelper.showKeyboard(userPhoneNumberEditText), 300);
            }

            @Override
            public void userBirthdayItemOnClick() {
                // Opens with the stored birth date. The chosen date is sent along with the current
                // name, status and gender.
                DateSelectionAlert.show(ProfileDetailsActivity.this, sharedUser.getDateOfBirth(),
                        true, false,
                        (birthday) -> ProfileDetailsActivity.this.updateAccountDetails(null, false,
                                sharedUser.getUserName(), sharedUser.getAbout(), birthday, sharedUser.getGender()));
            }

            @Override
            public void userGenderItemOnClick() {
                // Switches to the other of the two genders
                User.Gender gender = User.Gender.values()[1 - sharedUser.getGender().ordinal()];
                // For example, ordinal 0 gives index 1, and ordinal 1 gives index 0. Only the
                // gender differs from the stored details in the request.
                ProfileDetailsActivity.this.updateAccountDetails(null, false,
                        sharedUser.getUserName(), sharedUser.getAbout(), sharedUser.getDateOfBirth(), gender);
            }

            // The callback gets an activity, which is cast to ProfileDetailsActivity instead of
            // using the enclosing instance. A null bitmap sends no request.
            private void updateAccountProfilePicture(boolean useCamera) {
                MediaSelectionHelper.selectImage(useCamera, (activity, selectedImageBitmap) -> {
                    if(selectedImageBitmap != null) {
                        ((ProfileDetailsActivity) activity).updateAccountDetails(selectedImageBitmap, false,
                                sharedUser.getUserName(), sharedUser.getAbout(),
                                sharedUser.getDateOfBirth(), sharedUser.getGender());
                    }
                });
            }

        };

        ProfileSectionsAdapter.ItemDoneEditingListener userDetailsItemDoneEditingListener = new ProfileSectionsAdapter.ItemDoneEditingListener() {

            private final User sharedUser = User.getSharedUser();

            @Override
            public void userNameItemDoneEditing(String newUserName) {
                // An empty or unchanged name sends no request. The rows are simply bound again.
                if(newUserName.isEmpty() || newUserName.equals(sharedUser.getUserName())) {
                    profileSectionsAdapter.notifyDataSetChanged();
                } else {
                    ProfileDetailsActivity.this.updateAccountDetails(null, false,
                            newUserName, sharedUser.getAbout(), sharedUser.getDateOfBirth(), sharedUser.getGender());
                }
            }

            @Override
            public void userStatusItemDoneEditing(String newStatus) {
                // Unlike the name, an empty status is accepted. Only an unchanged value skips the
                // request.
                if(newStatus.equals(sharedUser.getAbout())) {
                    profileSectionsAdapter.notifyDataSetChanged();
                } else {
                    ProfileDetailsActivity.this.updateAccountDetails(null, false,
                            sharedUser.getUserName(), newStatus, sharedUser.getDateOfBirth(), sharedUser.getGender());
                }
            }

            @Override
            public void userEmailAddressItemDoneEditing(String newEmailAddress) {
                if(newEmailAddress.equals(sharedUser.getEmailAddress())) {
                    profileSectionsAdapter.notifyDataSetChanged();
                } else {
                    // Email changes bypass updateAccountDetails. Once User reports back, the
                    // activity it passes reloads the details.
                    sharedUser.changeEmailAddress(newEmailAddress,
                            (activity) ->
                                    ((ProfileDetailsActivity) activity).loadAccountDetails());
                }
            }

            @Override
            public void userPhoneNumberItemDoneEditing(String newPhoneNumber) {
                if(newPhoneNumber.equals(sharedUser.getPhoneNumber())) {
                    profileSectionsAdapter.notifyDataSetChanged();
                } else {
                    // Like email, a phone change goes through User and ends with a reload on the
                    // activity passed to the callback.
                    sharedUser.changePhoneNumber(newPhoneNumber,
                            (activity) ->
                                    ((ProfileDetailsActivity) activity).loadAccountDetails());
                }
            }

        };

        // Built only after both listeners exist, because it takes them as constructor arguments.
        profileSectionsAdapter = new ProfileSectionsAdapter(
                userDetailsItemClickListener,
                userDetailsItemDoneEditingListener
        );
        currentUserRecyclerView.setAdapter(profileSectionsAdapter);

        View deleteAccountButton = findViewById(R.id.deleteAccountButton);
        // Kiosk users never see the delete button, so promptDeletingAccount cannot be reached from
        // this screen for them.
        if(User.getSharedUser().isKioskUser()) {
            deleteAccountButton.setVisibility(View.GONE);
        } else {
            deleteAccountButton.setOnClickListener((button) -> promptDeletingAccount());
        }

        // The callback handed over here clears isBackSystemKey. The next handleOnBackPressed then
        // skips the keyboard branch and leaves even when an EditText has focus.
        TitleAndDismissButtonBehavior.attachTo(this, () -> isBackSystemKey = false);
        // The callback is a field initialized before onCreate runs, so it already exists when
        // registered here.
        this.getOnBackPressedDispatcher().addCallback(this, localOnBackPressedCallback);
    }

    /**
     * A back press with an EditText focused first only hides the keyboard, and a second press
     * leaves. remove() runs before navigateBack so this callback does not catch the back event
     * again.
     */
    private final OnBackPressedCallback localOnBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            View currentFocusedView = ProfileDetailsActivity.this.getCurrentFocus();

            if(ProfileDetailsActivity.this.isBackSystemKey &&
                    currentFocusedView instanceof EditText) {
                KeyboardHelper.hideKeyboard(currentFocusedView);
            } else {
                remove();
                navigateBack();
            }
            isBackSystemKey = true;
        }
    };

    @Override
    public boolean shouldIgnoreSessionIfNotStarted() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status bar is set to the purple background color on every resume, not just on first
        // creation.
        WindowHelper.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.backgroundPurple), true);

        // Both helpers get this instance before any reload. Their callbacks that take an activity
        // argument can then reach the current screen.
        MediaSelectionHelper.attachActivity(this);
        User.attachActivity(this);

        // The reload is skipped in two cases. One is while an update is pending, since its
        // completion reloads anyway. The other is while an image is being picked, which means
        // returning from the camera or gallery does not trigger a reload.
        if(updateProfileDetailsRequest == null && !MediaSelectionHelper.isSelectingImage()) {
            loadAccountDetails();
        }
    }

    @Override
    public void onPause() {
        // The leaving animation plays only when going back.
        if(isGoingBack()) {
            NavigationHelper.animateNavigatingAwayFromActivity(this);
        }

        // Closes the keyboards and every helper dialog before the pending requests are cancelled.
        KeyboardHelper.hideKeyboard(currentUserRecyclerView);
        PINAlert.hideKeyboard();
        PhoneNumberInputView.dismissPhoneNumberValidationDialog();
        PhoneNumberInputView.dismissCountryCodePickerDialog();
        DateSelectionAlert.hide();
        dismissProfileDetailsDialog();

        if(loadProfileDetailsRequest != null) {
            loadProfileDetailsRequest.cancel();
        }
        // Only this request is set back to null. onResume tests it for null, so a cancelled update
        // left set would block the reload on return.
        if(updateProfileDetailsRequest != null) {
            updateProfileDetailsRequest.cancel();
            updateProfileDetailsRequest = null;
        }
        if(deleteAccountRequest != null) {
            deleteAccountRequest.cancel();
        }
        super.onPause();
    }

    /**
     * Checks isShowing before dismissing. It also closes the delete-confirmation progress dialog
     * whenever its helper exists.
     */
    private void dismissProfileDetailsDialog() {
        if(profileDetailsDialog != null && profileDetailsDialog.isShowing()) {
            profileDetailsDialog.dismiss();
        }
        if(deleteAccountDialogProgressBarHelper != null) {
            deleteAccountDialogProgressBarHelper.dismissProgressBarDialog();
        }
    }

    /**
     * Dismisses whatever dialog is up before showing the waiting dialog. The swipe spinner is
     * turned off because the waiting dialog replaces it.
     */
    private void loadAccountDetails() {
        dismissProfileDetailsDialog();
        profileDetailsDialog = DialogHelper.showWaitingDialog(this, R.string.profile_details_loading_account_details);
        refreshLayout.setRefreshing(false);

        loadProfileDetailsRequest = ClientProfileAPIHelper.getDetails(this, (loadingErrorMessage) -> {
            dismissProfileDetailsDialog();

            // A null message means the load succeeded. In both outcomes the rows are bound again
            // afterwards.
            if(loadingErrorMessage != null) {
                profileDetailsDialog = DialogHelper.showErrorMessageDialog(this,
                        (errorMessageDialogBuilder) ->
                                errorMessageDialogBuilder
                                        .setTitle(R.string.profile_details_loading_account_details_error_title)
                                        .setMessage(loadingErrorMessage));
            }

            profileSectionsAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Every field is resent on each call. Callers pass the stored values for whatever they are not
     * changing, and a non-null bitmap or shouldClearImage true changes the picture.
     */
    private void updateAccountDetails(Bitmap newImageBitmap, boolean shouldClearImage,
                                      String newUserName, String newStatus,
                                      LocalDate newBirthDate, User.Gender newGender) {
        profileDetailsDialog = DialogHelper.showWaitingDialog(this, R.string.profile_details_updating_account_details);

        updateProfileDetailsRequest = ClientProfileAPIHelper.updateDetails(this,
                newImageBitmap, shouldClearImage, newUserName, newStatus, newBirthDate, newGender,
                (updatingDetailsErrorMessage) -> {
                    dismissProfileDetailsDialog();

                    if(updatingDetailsErrorMessage != null) {
                        profileDetailsDialog = DialogHelper.showErrorMessageDialog(this,
                                (errorMessageDialogBuilder) ->
                                        errorMessageDialogBuilder
                                                .setTitle(R.string.profile_details_updating_account_details_error)
                                                .setMessage(updatingDetailsErrorMessage));
                    }

                    // Set back to null before the reload. If it were not, a later onResume would
                    // see a pending update and skip loading.
                    updateProfileDetailsRequest = null;
                    loadAccountDetails();
        });
    }

    private void promptDeletingAccount() {
        dismissProfileDetailsDialog();
        // The helper is kept so that dismissProfileDetailsDialog can close this confirmation
        // dialog too. Its progress bar is placed inside the two-option warning dialog as a custom
        // subview.
        deleteAccountDialogProgressBarHelper =
                DialogProgressBarHelper.showEnableFirstButtonProgressBarDialog(
                        this,
                        DisplayHelper.dpToPx(this, 5),
                        (progressBar) -> DialogHelper.showTwoOptionsDialog(this, messageDialogBuilder ->
                                messageDialogBuilder.setTitle(R.string.profile_details_delete_account_title)
                                        .setMessage(R.string.profile_details_delete_account_message)
                                        .setDialogType(DialogHelper.DialogType.WARNING)
                                        .setDialogCustomSubview(progressBar)
                                        .setFirstOption(
                                                new DialogHelper.DialogButtonOptionBuilder()
                                                        .setTitle(R.string.profile_details_delete_account_title)
                                                        .setButtonAction(this::deleteAccount)
                                                        .build())
                                        .setSecondOption(new DialogHelper.DialogButtonOptionBuilder()
                                                .setTitle(R.string.cancel)
                                                .build())));
    }

    /**
     * Deletes the Firebase user first and the server account second. The server call happens only
     * when Firebase reports no error and no sign-out.
     */
    private void deleteAccount() {
        dismissProfileDetailsDialog();
        profileDetailsDialog = DialogHelper.showWaitingDialog(this, R.string.profile_details_deleting_account);

        FirebaseHelper.deleteCurrentUser(this,
                (message, hasError, unusedA, signOut) -> {
                    DialogHelper.DialogType dialogType;

                    int titleId;
                    int dismissButtonTitle;

                    // Title and button text are worked out before the branch. In the server branch
                    // signOut is false, so the success path there uses R.string.ok.
                    if(hasError) {
                        dialogType = DialogHelper.DialogType.ERROR;
                        titleId = R.string.error;
                        dismissButtonTitle = signOut ? R.string.side_menu_sign_out : R.string.close;
                    } else {
                        dialogType = DialogHelper.DialogType.INFO;
                        titleId = R.string.profile_details_delete_account_title;
                        dismissButtonTitle = signOut ? R.string.side_menu_sign_out : R.string.ok;
                    }

                    // When Firebase fails, or asks for sign-out, the message is shown directly and
                    // the server deletion is skipped.
                    if(hasError || signOut) {
                        showDeleteAccountMessage(
                                titleId,
                                message, dialogType, dismissButtonTitle,
                                hasError, signOut);
                    } else {
                        // A server failure is always shown as an error with a sign-out button. A
                        // server success reuses the Firebase message and forces signOut to true.
                        deleteAccountRequest = ClientProfileAPIHelper.deleteAccount(this, (deleteAccountErrorMessage) -> {
                            dismissProfileDetailsDialog();

                            if(deleteAccountErrorMessage != null) {
                                showDeleteAccountMessage(R.string.error, deleteAccountErrorMessage,
                                        DialogHelper.DialogType.ERROR, R.string.side_menu_sign_out, true, true);
                            } else {
                                showDeleteAccountMessage(titleId, message, dialogType, dismissButtonTitle, false, true);
                            }
                        });
                    }
                });
    }

    /**
     * Replaces any open dialog with a single-button message.
     */
    private void showDeleteAccountMessage(int title, String message, DialogHelper.DialogType dialogType,
                                          int dismissButtonTitle, boolean hasError, boolean signOut) {
        dismissProfileDetailsDialog();

        profileDetailsDialog = DialogHelper.showMessageDialog(this, (messageDialogBuilder) ->
                messageDialogBuilder
                        .setTitle(title)
                        .setMessage(message)
                        .setDialogType(dialogType)
                        .setDialogButtonOption(
                                new DialogHelper.DialogButtonOptionBuilder()
                                        .setTitle(dismissButtonTitle)
                                        .setButtonAction(() -> {
                                            // Sign-out happens in every case except a Firebase
                                            // error without sign-out. For example, hasError true
                                            // with signOut false only dismisses the dialog with
                                            // Close, while hasError false with signOut true signs
                                            // out.
                                            if (signOut || !hasError) {
                                                NavigationHelper.signOut(this);
                                            }
                                        })
                                        .build())
        );
    }

}
