/*
 * Staged builder for an error dialog with retry and cancel buttons. The title defaults to the
 * R.string.error text, and then a message is required. The cancel button's title is optional and
 * falls back to R.string.cancel. The retry action and then the cancel action are both required
 * before a showable stage exists. The intermediate stages hold only final fields and each step
 * returns a new object, so an earlier stage can be reused for several dialogs. The last stage
 * fixes the type to error, makes the dialog cancellable and not a bottom sheet, and lists retry
 * before cancel.
 */
package ro.ixsalia.buzzey.helpers.dialog_helper.builders;

import android.content.Context;

import androidx.annotation.StringRes;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.abstract_builders.ShowableDialogBuilder;

public class RetryableErrorMessageDialogBuilder {

    private final Context dialogContext;
    /**
     * Defaults to the R.string.error text. Only a resource id can replace it, because there is no
     * string overload.
     */
    private String dialogTitle;

    public RetryableErrorMessageDialogBuilder(Context dialogContext) {
        this.dialogContext = dialogContext;
        this.dialogTitle = dialogContext.getString(R.string.error);
    }

    public RetryableErrorMessageDialogBuilder setTitle(@StringRes int dialogTitle) {
        this.dialogTitle = dialogContext.getString(dialogTitle);
        return this;
    }

    /**
     * The title is copied now, so later setTitle calls do not affect the returned stage.
     */
    public RetryableErrorMessageDialogBuilder_Title_Message setMessage(String dialogMessage) {
        return new RetryableErrorMessageDialogBuilder_Title_Message(this.dialogContext, this.dialogTitle, dialogMessage);
    }

    public RetryableErrorMessageDialogBuilder_Title_Message setMessage(@StringRes int dialogMessage) {
        return setMessage(dialogContext.getString(dialogMessage));
    }

    /**
     * Immutable stage. Setting the cancel title is optional, but setting the retry action is
     * required.
     */
    public static class RetryableErrorMessageDialogBuilder_Title_Message {
        private final Context dialogContext;
        private final String dialogTitle;
        private final String dialogMessage;

        private RetryableErrorMessageDialogBuilder_Title_Message(Context dialogContext, String dialogTitle, String dialogMessage) {
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
            this.dialogMessage = dialogMessage;
        }

        public RetryableErrorMessageDialogBuilder_Title_Message_CancelButtonTitle setCancelButtonTitle(@StringRes int cancelButtonTitle) {
            return new RetryableErrorMessageDialogBuilder_Title_Message_CancelButtonTitle(
                    dialogContext, dialogTitle, dialogMessage, cancelButtonTitle);
        }

        /**
         * Skipping setCancelButtonTitle gives the cancel button the R.string.cancel title.
         */
        public RetryableErrorMessageDialogBuilder_Title_Message_CancelButtonTitle_OnRetry setOnRetry(Runnable onRetry) {
            return new RetryableErrorMessageDialogBuilder_Title_Message_CancelButtonTitle_OnRetry(
                    dialogContext, dialogTitle, dialogMessage, R.string.cancel, onRetry);
        }
    }

    public static class RetryableErrorMessageDialogBuilder_Title_Message_CancelButtonTitle {
        private final Context dialogContext;
        private final String dialogTitle;
        private final String dialogMessage;
        private final int dialogCancelButtonTitle;

        private RetryableErrorMessageDialogBuilder_Title_Message_CancelButtonTitle(Context dialogContext, String dialogTitle, String dialogMessage,
                                                                                   @StringRes int dialogCancelButtonTitle) {
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
            this.dialogMessage = dialogMessage;
            this.dialogCancelButtonTitle = dialogCancelButtonTitle;
        }

        public RetryableErrorMessageDialogBuilder_Title_Message_CancelButtonTitle_OnRetry setOnRetry(Runnable onRetry) {
            return new RetryableErrorMessageDialogBuilder_Title_Message_CancelButtonTitle_OnRetry(
                    dialogContext, dialogTitle, dialogMessage, dialogCancelButtonTitle, onRetry);
        }
    }

    public static class RetryableErrorMessageDialogBuilder_Title_Message_CancelButtonTitle_OnRetry {
        private final Context dialogContext;
        private final String dialogTitle;
        private final String dialogMessage;
        private final int dialogCancelButtonTitle;

        /**
         * Built once here with the fixed R.string.retry title and passed unchanged to the final
         * stage.
         */
        private final DialogHelper.DialogButtonOption dialogRetryButtonOption;

        private RetryableErrorMessageDialogBuilder_Title_Message_CancelButtonTitle_OnRetry(Context dialogContext, String dialogTitle, String dialogMessage,
                                                                                           @StringRes int dialogCancelButtonTitle,
                                                                                           Runnable onRetry) {
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
            this.dialogMessage = dialogMessage;
            this.dialogCancelButtonTitle = dialogCancelButtonTitle;
            this.dialogRetryButtonOption = new DialogHelper.DialogButtonOptionBuilder()
                    .setTitle(R.string.retry)
                    .setButtonAction(onRetry)
                    .build();
        }

        /**
         * The last step before showing. onCancel has to be supplied, so the showable stage cannot
         * be reached without both actions.
         */
        public RetryableErrorMessageDialogBuilder_Title_Message_CancelButtonTitle_OnRetry_OnCancel setOnCancel(Runnable onCancel) {
            return new RetryableErrorMessageDialogBuilder_Title_Message_CancelButtonTitle_OnRetry_OnCancel(
                    dialogContext, dialogTitle, dialogMessage, dialogCancelButtonTitle, dialogRetryButtonOption, onCancel);
        }
    }

    public static class RetryableErrorMessageDialogBuilder_Title_Message_CancelButtonTitle_OnRetry_OnCancel extends ShowableDialogBuilder {
        private RetryableErrorMessageDialogBuilder_Title_Message_CancelButtonTitle_OnRetry_OnCancel(Context dialogContext,
                                                                                                    String dialogTitle,
                                                                                                    String dialogMessage,
                                                                                                    @StringRes int dialogCancelButtonTitle,
                                                                                                    DialogHelper.DialogButtonOption dialogRetryButtonOption,
                                                                                                    Runnable onCancel) {
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
            this.dialogMessage = dialogMessage;
            this.dialogType = DialogHelper.DialogType.ERROR;
            this.dialogIsCancellable = true;
            this.dialogIsBottomSheet = false;

            // Retry is added before cancel, so retry comes before cancel in the button list.
            this.dialogButtonOptions.add(dialogRetryButtonOption);

            // The cancel button takes whichever title resource was carried forward, either the
            // caller's or R.string.cancel, and runs onCancel.
            this.dialogButtonOptions.add(new DialogHelper.DialogButtonOptionBuilder()
                    .setTitle(dialogCancelButtonTitle)
                    .setButtonAction(onCancel)
                    .build());
        }
    }
}
