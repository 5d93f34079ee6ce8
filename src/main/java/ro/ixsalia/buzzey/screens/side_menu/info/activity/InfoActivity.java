/*
 * Shows the info screen, where a user picks a support category, writes a message and sends it,
 * next to the terms and privacy links and the app version. The send button is enabled once the
 * message is longer than two characters. If no category is chosen yet, pressing send opens the
 * category dialog, and shouldSendAfterSelectingCategory makes the choice send at once. The chosen
 * category name and the message text are saved and restored across instance state. After sending,
 * the form resets, and a user without an email address is offered a way to the profile details
 * screen.
 */
package ro.ixsalia.buzzey.screens.side_menu.info.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatButton;

import java.util.List;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.SimpleTextWatcher;
import ro.ixsalia.buzzey.components.TermsAndPoliciesFragment;
import ro.ixsalia.buzzey.components.TitleAndDismissButtonBehavior;
import ro.ixsalia.buzzey.helpers.CollectionsHelper;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.KeyboardHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.SwipeHelper;
import ro.ixsalia.buzzey.helpers.UserFeedbackHelper;
import ro.ixsalia.buzzey.helpers.WindowHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.MessageDialogBuilder;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.abstract_builders.ShowableDialogBuilder;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;
import ro.ixsalia.buzzey.screens.side_menu.info.model.SupportMessageCategory;
import ro.ixsalia.buzzey.screens.side_menu.profile_details.activity.ProfileDetailsActivity;
import ro.ixsalia.buzzey.views.VectorAccessoryDrawablesTextView;

public class InfoActivity extends SessionBaseActivity {

	/**
	 * Bundle keys are prefixed with the class's string form so they stay apart from other entries
	 * in the same bundle.
	 */
	private static final String MESSAGE_CATEGORY = String.valueOf(InfoActivity.class) + ".MESSAGE_CATEGORY";
	private static final String MESSAGE_TEXT = String.valueOf(InfoActivity.class) + ".MESSAGE_TEXT";

	/**
	 * Each category pairs the name that is sent and saved in state with the label resource shown
	 * to the user.
	 */
	private final SupportMessageCategory[] categories =
		new SupportMessageCategory[]{
			new SupportMessageCategory("Question", R.string.info_category_question),
			new SupportMessageCategory("Problem", R.string.info_category_problem),
			new SupportMessageCategory("GDPR Request", R.string.info_category_gdpr_request),
			new SupportMessageCategory("Feedback", R.string.info_category_feedback),
		};

	private AppCompatButton sendButton;
	private VectorAccessoryDrawablesTextView categoriesButtonView;
	private EditText messageField;

	/**
	 * Holds the chosen category's name; it is null until one is picked, and sendSupportRequest
	 * does nothing while it is null.
	 */
	private String selectedCategory = null;
	/**
	 * True only when the send button opened the category dialog, so a choice there sends at once;
	 * the category button clears it, so picking from there only selects.
	 */
	private boolean shouldSendAfterSelectingCategory = false;

	/**
	 * The last dialog shown, kept so onPause can dismiss it.
	 */
	private AppCompatDialog feedbackDialog;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info_activity);

		final TextView appVersionLabel =
			(TextView)findViewById(R.id.appVersionLabel);
		appVersionLabel.setText(String.format("v %s", BuzzeyApplication.getAppVersion()));

		sendButton = (AppCompatButton)findViewById(R.id.sendButton);
		categoriesButtonView =
			(VectorAccessoryDrawablesTextView)findViewById(R.id.categoriesButton);
		messageField = (EditText)findViewById(R.id.messageField);

		// A vertical swipe anywhere on the root view hides the keyboard.
		SwipeHelper.performOnVerticalSwipe(
			this,
			findViewById(R.id.root),
			0,
			(swipeDirection) -> KeyboardHelper.hideKeyboard(messageField)
		);

		// Terms of service
		findViewById(R.id.termsOfServiceButton).setOnClickListener(v -> {
			KeyboardHelper.hideKeyboard(messageField);
			TermsAndPoliciesFragment.showTermsOfService(this, R.id.root);
		});
		// Privacy policy
		findViewById(R.id.privacyPolicyButton).setOnClickListener(v -> {
			KeyboardHelper.hideKeyboard(messageField);
			TermsAndPoliciesFragment.showPrivacyPolicy(this, R.id.root);
		});

		messageField.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void textChanged(final String newText) {
				// Enabled only for three or more characters; for example, "abc" enables the button
				// and "ab" does not.
				sendButton.setEnabled(newText.length() > 2);
			}
		});

		sendButton.setOnClickListener(v -> {
			if (selectedCategory == null) {
				shouldSendAfterSelectingCategory = true;
				selectCategory();
			}
			else {
				sendSupportRequest();
			}
		});

		categoriesButtonView.setOnClickListener(v -> {
			shouldSendAfterSelectingCategory = false;
			selectCategory();
		});

		// Title and dismiss button
		TitleAndDismissButtonBehavior.attachTo(this);

		// Registered with this activity as its lifecycle owner, so the callback is active only
		// while the activity is.
		getOnBackPressedDispatcher().addCallback(this, localOnBackPressedCallback);

		// Starts from an empty form; onRestoreInstanceState runs after onCreate and can then
		// refill the category and the text.
		resetForm();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);

		bundle.putString(MESSAGE_CATEGORY, selectedCategory);
		bundle.putString(MESSAGE_TEXT, messageField.getText().toString());
	}

	@Override
	public void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);

		// Finds the label by matching the saved name against categories; a name with no match
		// keeps the placeholder text while selectedCategory still holds it.
		selectedCategory = bundle.getString(MESSAGE_CATEGORY, null);
		if (selectedCategory != null) {
			for (final SupportMessageCategory category : categories) {
				if (category.getName().equals(selectedCategory)) {
					categoriesButtonView.setText(category.getLabelId());
					break;
				}
			}
		}
		messageField.setText(bundle.getString(MESSAGE_TEXT, ""));
	}

	@Override
	public void onResume() {
		super.onResume();

		WindowHelper.setStatusBarColor(getWindow(), Color.WHITE, false);
	}

	@Override
	public void onPause() {
		if (isGoingBack()) {
			NavigationHelper.animateNavigatingAwayFromActivity(this);
		}

		// Closes this screen's own dialog and the support request dialog before pausing.
		if (feedbackDialog != null) {
			feedbackDialog.dismiss();
		}

		UserFeedbackHelper.dismissSupportRequestDialog();

		super.onPause();
	}

	@Override
	public boolean shouldIgnoreSessionIfNotStarted() {
		return true;
	}

	private void resetForm() {
		selectedCategory = null;
		sendButton.setEnabled(false);
		categoriesButtonView.setText(
			String.format("- %s -", getString(R.string.info_pick_category))
		);
		messageField.setText("");
		// Also clears the send-after-choice flag, so a later category pick does not send on its
		// own.
		shouldSendAfterSelectingCategory = false;
	}

	private void selectCategory() {
		KeyboardHelper.hideKeyboard(messageField);

		// One dialog button per category; each records the choice and sends straight away when the
		// send button opened the dialog.
		final List buttonOptions =
			CollectionsHelper.map(
				categories,
				(category) -> new DialogHelper.DialogButtonOptionBuilder()
					.setTitle(category.getLabelId())
					.setButtonAction(() -> {
						categoriesButtonView.setText(category.getLabelId());
						selectedCategory = category.getName();

						if (shouldSendAfterSelectingCategory) {
							sendSupportRequest();
						}
					})
					.build()
			);
		// A Cancel button with no action is added last, and the separator below is placed at its
		// index, size - 1.
		buttonOptions.add(
			new DialogHelper.DialogButtonOptionBuilder()
				.setTitle(R.string.cancel)
				.build()
		);

		feedbackDialog = DialogHelper.showMessageDialog(
			this,
			(builder) -> builder
				.setTitle(R.string.info_pick_category)
				.setMessage(null)
				.setDialogType(DialogHelper.DialogType.INFO)
				.setDialogCancellable(true)
				.setDialogButtonOptions(
					(DialogHelper.DialogButtonOption[])buttonOptions.toArray(
						new DialogHelper.DialogButtonOption[]{}
					)
				)
		);
		if (feedbackDialog != null) {
			DialogHelper.addButtonSeparator(feedbackDialog, buttonOptions.size() - 1);
		}
	}

	private void sendSupportRequest() {
		// Guards calls that arrive without a chosen category.
		if (selectedCategory == null) {
			return;
		}

		KeyboardHelper.hideKeyboard(messageField);
		// The message text is taken here, before resetForm clears the field.
		UserFeedbackHelper.sendSupportRequest(
			this,
			selectedCategory,
			messageField.getText().toString()
		);
		resetForm();

		// Checked after sending, so the prompt to add an email never blocks the request itself.
		if (User.getSharedUser().getEmailAddress().isEmpty()) {
			// Don't have email, suggest adding one
			feedbackDialog = DialogHelper.showMessageDialog(
				this,
				(builder) -> builder
					.setTitle(R.string.info_category_add_email_title)
					.setMessage(R.string.info_category_add_email_message)
					.setDialogType(DialogHelper.DialogType.WARNING)
					.setDialogCancellable(true)
					.setDialogButtonOptions(
						new DialogHelper.DialogButtonOptionBuilder()
							.setTitle(R.string.info_category_add_email_title)
							.setButtonAction(
								() -> {
									NavigationHelper.navigateToActivity(
										this,
										ProfileDetailsActivity.class
									);
									finish();
								}
							)
							.build(),
						new DialogHelper.DialogButtonOptionBuilder()
							.setTitle(R.string.info_category_add_email_cancel)
							.build()
					)
			);
		}
	}

	private final OnBackPressedCallback localOnBackPressedCallback =
		new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Removes itself first so that the dispatcher's onBackPressed below reaches the
				// next handler instead of coming back here.
				remove();

				if (FragmentHelper.getCurrentFragment(
					InfoActivity.this,
					R.id.root
				) instanceof TermsAndPoliciesFragment) {
					// While a terms or policy fragment is shown, the default back handling runs,
					// then this callback is added again to catch the next back press.
					getOnBackPressedDispatcher().onBackPressed();

					getOnBackPressedDispatcher().addCallback(
						InfoActivity.this,
						this
					);
				}
				else {
					// Otherwise the screen navigates back and the callback stays removed.
					navigateBack();
				}
			}
		};
}
