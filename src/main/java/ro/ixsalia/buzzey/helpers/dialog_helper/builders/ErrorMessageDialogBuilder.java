/*
 * Staged builder for error dialogs. The title defaults to the R.string.error text, and setMessage
 * copies the context, title and message into a first showable stage. That stage is an error-type,
 * cancellable, non-bottom-sheet dialog with one R.string.dismiss button that has no action.
 * Setting either the button title or the button action on that stage creates a final stage with
 * its own button list. On the final stage, the action can be swapped again while the button's
 * title and custom subview are kept. Each stage transition returns a new object rather than
 * changing the previous one.
 */
package ro.ixsalia.buzzey.helpers.dialog_helper.builders;

import android.content.Context;
import android.view.View;

import androidx.annotation.StringRes;

import java.util.Collections;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.abstract_builders.ShowableDialogBuilder;

public class ErrorMessageDialogBuilder {
    private final Context dialogContext;
    private String dialogTitle;

    public ErrorMessageDialogBuilder(Context dialogContext) {
        this.dialogContext = dialogContext;
        // Resolved eagerly from the context, so a default title exists even if setTitle is never
        // called.
        this.dialogTitle = dialogContext.getString(R.string.error);
    }

    public final ErrorMessageDialogBuilder setTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
        return this;
    }

    public final ErrorMessageDialogBuilder setTitle(@StringRes int dialogTitleId) {
        this.dialogTitle = dialogContext.getString(dialogTitleId);
        return this;
    }

    /**
     * The title is copied now, so later setTitle calls on this builder do not affect the returned
     * stage.
     */
    public ErrorMessageDialogBuilder_Title_Message setMessage(String dialogMessage) {
        return new ErrorMessageDialogBuilder_Title_Message(this.dialogContext, this.dialogTitle, dialogMessage);
    }

    public ErrorMessageDialogBuilder_Title_Message setMessage(@StringRes int dialogMessageId) {
        return setMessage(dialogContext.getString(dialogMessageId));
    }

    public static class ErrorMessageDialogBuilder_Title_Message extends ShowableDialogBuilder {
        private ErrorMessageDialogBuilder_Title_Message(Context dialogContext, String dialogTitle, String dialogMessage) {
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
            this.dialogMessage = dialogMessage;
            // The default button list is a single-element immutable list. The two setters below
            // never change it and build a new stage instead.
            this.dialogButtonOptions = Collections.singletonList(new DialogHelper.DialogButtonOptionBuilder()
                    .setTitle(R.string.dismiss)
                    .build());
            this.dialogType = DialogHelper.DialogType.ERROR;
            this.dialogIsCancellable = true;
            this.dialogIsBottomSheet = false;
        }

        /**
         * Builds the final stage with one button titled by the given resource and no action. The
         * type, subview and flags are carried over.
         */
        public ErrorMessageDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_ButtonOption setDialogButtonTitle(@StringRes int dialogButtonTitle) {
            return new ErrorMessageDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_ButtonOption(
                    dialogContext, dialogTitle, dialogMessage, dialogType, dialogCustomSubview, dialogIsCancellable, dialogIsBottomSheet,
                    dialogButtonTitle
            );
        }

        /**
         * Builds the final stage with one button titled R.string.dismiss that runs the given
         * action.
         */
        public ErrorMessageDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_ButtonOption setDialogButtonAction(Runnable dialogButtonAction) {
            return new ErrorMessageDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_ButtonOption(
                    dialogContext, dialogTitle, dialogMessage, dialogType, dialogCustomSubview, dialogIsCancellable, dialogIsBottomSheet,
                    dialogButtonAction
            );
        }
    }

    /**
     * Final stage with one button whose action can be replaced while its title and custom subview
     * are kept.
     */
    public static class ErrorMessageDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_ButtonOption extends ShowableDialogBuilder {
        private ErrorMessageDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_ButtonOption(Context dialogContext,
                                                                                                                    String dialogTitle,
                                                                                                                    String dialogMessage,
                                                                                                                    DialogHelper.DialogType dialogType,
                                                                                                                    View dialogCustomSubview,
                                                                                                                    boolean dialogIsCancellable,
                                                                                                                    boolean dialogIsBottomSheet,
                                                                                                                    @StringRes int buttonTitle) {
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
            this.dialogMessage = dialogMessage;
            this.dialogType = dialogType;
            this.dialogCustomSubview = dialogCustomSubview;
            this.dialogIsCancellable = dialogIsCancellable;
            this.dialogIsBottomSheet = dialogIsBottomSheet;
            this.dialogButtonOptions.add(new DialogHelper.DialogButtonOptionBuilder()
                    .setTitle(buttonTitle)
                    .build());
        }


        private ErrorMessageDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_ButtonOption(Context dialogContext,
                                                                                                                    String dialogTitle,
                                                                                                                    String dialogMessage,
                                                                                                                    DialogHelper.DialogType dialogType,
                                                                                                                    View dialogCustomSubview,
                                                                                                                    boolean dialogIsCancellable,
                                                                                                                    boolean dialogIsBottomSheet,
                                                                                                                    Runnable buttonAction) {
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
            this.dialogMessage = dialogMessage;
            this.dialogType = dialogType;
            this.dialogCustomSubview = dialogCustomSubview;
            this.dialogIsCancellable = dialogIsCancellable;
            this.dialogIsBottomSheet = dialogIsBottomSheet;
            this.dialogButtonOptions.add(new DialogHelper.DialogButtonOptionBuilder()
                    .setTitle(R.string.dismiss)
                    .setButtonAction(buttonAction)
                    .build());
        }

        /**
         * Example: after setDialogButtonTitle(t), calling this keeps title resource t and attaches
         * the new action, so the result is a single button t that runs it. Calling it again
         * replaces that action again.
         */
        public ErrorMessageDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_ButtonOption setDialogButtonAction(Runnable dialogButtonAction) {
            DialogHelper.DialogButtonOption firstButtonOption = dialogButtonOptions.get(0);

            int buttonTitleResource = firstButtonOption.getButtonTitleResource();
            DialogHelper.DialogButtonOption dialogButtonOption;

            // Zero is never a valid Android resource id, so a zero resource means no resource
            // title was set, and the string title is copied instead.
            if(buttonTitleResource != 0) {
                dialogButtonOption = new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(buttonTitleResource)
                        .setButtonCustomSubview(firstButtonOption.getButtonCustomSubview())
                        .setButtonAction(dialogButtonAction)
                        .build();
            } else {
                dialogButtonOption = new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(firstButtonOption.getButtonTitleString())
                        .setButtonCustomSubview(firstButtonOption.getButtonCustomSubview())
                        .setButtonAction(dialogButtonAction)
                        .build();
            }

            // The first option is removed and the replacement is appended. With the single button
            // these stages create, the replacement stays at index 0.
            dialogButtonOptions.remove(firstButtonOption);
            dialogButtonOptions.add(dialogButtonOption);
            return this;
        }
    }
}
