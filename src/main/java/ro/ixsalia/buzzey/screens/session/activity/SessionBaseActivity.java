/*
 * Base for the session screens. On each resume it marks itself active, attaches the location
 * helper and the upgrade and restaurant alerts, and, unless a subclass skips an unstarted table
 * session, applies the current session state and any pending navigation to the restaurant tab. On
 * pause it applies that state again and dismisses the shared helper dialogs. Back navigation runs
 * through the shared Segue, which sets the going-back flag before the back press is dispatched.
 * Closing the session is allowed only in some bill states, and the close itself is handed to the
 * session management delegate.
 */
package ro.ixsalia.buzzey.screens.session.activity;

import android.content.Intent;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import java.util.Arrays;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.Inactivable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.LanguageHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.RestaurantTableOrderHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.location_helper.SessionLocationHelper;
import ro.ixsalia.buzzey.helpers.notifications_helper.NotificationsHelper;
import ro.ixsalia.buzzey.helpers.permissions_helper.PermissionsHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.component.AppUpgradeAlert;
import ro.ixsalia.buzzey.screens.session.component.RestaurantDetailsAlert;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatus;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatusState;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.CallWaiterCustomViewGroup;
import ro.ixsalia.buzzey.screens.table_marker_scanner.component.TableMarkerScanner;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_nfc_tag_scanner.TableNFCTagScanningDialog;

public abstract class SessionBaseActivity extends AppCompatActivity implements Inactivable {

	private boolean isActive;

	private boolean isGoingBack;

	@Override
	protected void onResume() {
		super.onResume();

		// Backs isActive() from Inactivable, so it is true only between onResume and onPause.
		isActive = true;

		SessionLocationHelper.attachActivity(this);

		AppUpgradeAlert.attachActivity(this);

		RestaurantDetailsAlert.attachActivity(this);

		// Passes when the subclass does not skip unstarted sessions, or when the shared session
		// has left NOT_STARTED. With the default shouldIgnoreSessionIfNotStarted() returning
		// false, it always passes.
		if (!shouldIgnoreSessionIfNotStarted()
				|| RestaurantTableSession.getSharedSession().getState() != RestaurantTableSession.State.NOT_STARTED) {
			performActionsForRestaurantTableSessionState();

			NavigationHelper.handlePotentialNavigationToRestaurantTab(this, -1);
		}

		LanguageHelper.applyCurrentLanguageToApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		isActive = false;

		// Same guard as in onResume, so the session-state actions run on both resume and pause.
		if (!shouldIgnoreSessionIfNotStarted()
				|| RestaurantTableSession.getSharedSession().getState() != RestaurantTableSession.State.NOT_STARTED) {
			performActionsForRestaurantTableSessionState();
		}

		AsyncServerRequest.cancelNoInternetDialog();

		AsyncServerRequest.cancelUserAccountReloadFailedDialog();

		AsyncServerRequest.cancelUserAuthenticationFailedDialog();

		PermissionsHelper.cancelPermissionRequestDialog();

		SessionLocationHelper.dismissDialogs();

		CallWaiterCustomViewGroup.dismissCallWaiterRequestReasonsDialog();

		NotificationsHelper.dismissNotificationsOrAlarmsNotEnabledDialog();

		TableMarkerScanner.hideConfirmationAlertForRestaurantTableSession(this);
		TableNFCTagScanningDialog.hide();

		RestaurantTableOrderHelper.dismissRestaurantTableOrderDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		PermissionsHelper.cancelPermissionRequestDialog();

		SessionLocationHelper.dismissDialogs();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// NFC intents delivered to this existing activity go to the scanner's confirmation alert.
		TableMarkerScanner.handleConfirmationAlertNFCTagIntent(intent);
	}

	//*****************	//
	//******* NAVIGATION BACK *******//
	//*****************	//

	protected void navigateBack() {
		Segue.getSharedSegue().performSegue(() -> {
			// The flag is set inside the segue action and before the dispatch, so code reacting to
			// this back press already sees isGoingBack() as true.
			this.setIsGoingBack(true);

			getOnBackPressedDispatcher().onBackPressed();
		});
	}

	/**
	 * Enabled from creation. When it fires, it removes itself first, so the dispatcher call inside
	 * navigateBack reaches the next handler instead of this callback again, which would repeat
	 * endlessly.
	 */
	public final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			remove();
			navigateBack();
		}
	};

	//*****************	//
	//******* SESSION MANAGEMENT DELEGATE *******//
	//*****************	//

	final SessionBaseActivity_SessionManagementDelegate sessionManagementDelegate =
			new SessionBaseActivity_SessionManagementDelegate();

	final SessionBaseActivity_LastRestaurantTableOrderManagementDelegate lastRestaurantTableOrderManagementDelegate =
			new SessionBaseActivity_LastRestaurantTableOrderManagementDelegate();

	/**
	 * Static so that any AppCompatActivity can reset restaurant data without an instance of this
	 * class.
	 */
	public static void resetRestaurantData(AppCompatActivity activity) {
		SessionBaseActivity_SessionManagementDelegate.resetRestaurantData(activity);
	}

	public void performActionsForRestaurantTableSessionState() {
		sessionManagementDelegate.performActionsForRestaurantTableSessionState(this);
	}

	//*****************	//
	//******* CLOSE SESSION *******//
	//*****************	//

	private AppCompatDialog closeSessionDialog;

	protected void triggerClosingSession(boolean shouldDisplayConfirmationDialog) {
		BillStatusState billStatusState = BillStatus.getInstance().getCurrentState();

		// Only these bill states allow closing. For example, COMPLETED with confirmation requested
		// shows a two-option dialog whose first button calls closeSession(), and without
		// confirmation it closes at once. Any state outside the list shows the blocked-close error
		// dialog instead.
		if (Arrays.asList(new BillStatusState[] {
				BillStatusState.NOT_SENT,
				BillStatusState.CANCELLED,
				BillStatusState.REJECTED,
				BillStatusState.SEEN,
				BillStatusState.FINAL_ERROR_PROCESSING,
				BillStatusState.COMPLETED	}).contains(billStatusState)) {

			if (shouldDisplayConfirmationDialog) {
				// Kept in closeSessionDialog so dismissCloseSessionDialog() can close it. The
				// cancel option sets no button action.
				closeSessionDialog = DialogHelper.showTwoOptionsDialog(this, twoOptionsDialogBuilder ->
						twoOptionsDialogBuilder
								.setTitle(R.string.close_session_dialog_title)
								.setMessage(R.string.close_session_dialog_message)
								.setDialogType(DialogHelper.DialogType.NOTICE)
								.setFirstOption(new DialogHelper.DialogButtonOptionBuilder()
										.setTitle(R.string.close_session_dialog_button)
										.setButtonAction(() -> closeSession())
										.build())
								.setSecondOption(new DialogHelper.DialogButtonOptionBuilder()
										.setTitle(R.string.cancel)
										.build()));
			}
			else {
				closeSession();
			}
			// Returning here keeps the blocked-close error dialog below from also appearing.
			return;
		}

		closeSessionDialog = DialogHelper.showErrorMessageDialog(this,
				errorMessageDialogBuilder -> errorMessageDialogBuilder.setMessage(R.string.close_session_blocked_dialog_message));
	}

	protected void dismissCloseSessionDialog() {
		// The null check covers calls made before any dialog was shown. The field is never
		// cleared, so later calls act on the last dialog shown.
		if(closeSessionDialog != null) {
			closeSessionDialog.dismiss();
		}
	}

	/**
	 * A subclass returns true to skip session-state actions in onResume and onPause while the
	 * shared session is NOT_STARTED.
	 */
	protected boolean shouldIgnoreSessionIfNotStarted() {
		return false;
	}

	public void closeSession() {
		sessionManagementDelegate.closeRestaurantTableSession(this);
	}

	//*****************	//
	//******* INACTIVABLE IMPLEMENTATION *******//
	//*****************	//

	@Override
	public boolean isActive() {
		return isActive;
	}

	/**
	 * Called by the last-order polling handler when there is no order, or the order is prepared.
	 * The base class does nothing.
	 */
	protected void updateUserInterface() {
		// To be implemented by subclasses, no action required here.
	}

	public boolean isGoingBack() {
		return isGoingBack;
	}

	public void setIsGoingBack(boolean goingBack) {
		isGoingBack = goingBack;
	}
}
