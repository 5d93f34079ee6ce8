/*
 * Staged builder for plain message dialogs. A title must be given before a message, and only the
 * stage after the message can be shown. That stage starts with one R.string.ok button that has no
 * action. Its setters change the same instance, and the two button setters replace the whole list.
 */
package ro.ixsalia.buzzey.helpers.dialog_helper.builders;

import android.content.Context;
import android.view.View;

import androidx.annotation.StringRes;

import java.util.Arrays;
import java.util.Collections;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.abstract_builders.ShowableDialogBuilder;

/**
 * Entry stage that holds only the context. The title is required before the message.
 */
public class MessageDialogBuilder {
    private final Context dialogContext;

    public MessageDialogBuilder(Context dialogContext) {
        this.dialogContext = dialogContext;
    }

    public MessageDialogBuilder_Title setTitle(String dialogTitle) {
        return new MessageDialogBuilder_Title(this.dialogContext, dialogTitle);
    }

    public MessageDialogBuilder_Title setTitle(@StringRes int dialogTitle) {
        return setTitle(dialogContext.getString(dialogTitle));
    }

    public static class MessageDialogBuilder_Title {
        private final Context dialogContext;
        private final String dialogTitle;

        private MessageDialogBuilder_Title(Context dialogContext, String dialogTitle) {
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
        }

        public MessageDialogBuilder_Title_Message setMessage(String dialogMessage) {
            return new MessageDialogBuilder_Title_Message(this.dialogContext, this.dialogTitle, dialogMessage);
        }

        public MessageDialogBuilder_Title_Message setMessage(@StringRes int dialogMessage) {
            return setMessage(dialogContext.getString(dialogMessage));
        }
    }

    /**
     * The only showable stage. Unlike the error builders, its constructor leaves the type,
     * cancellable and bottom-sheet values unset.
     */
    public static class MessageDialogBuilder_Title_Message extends ShowableDialogBuilder {
        private MessageDialogBuilder_Title_Message(Context dialogContext, String dialogTitle, String dialogMessage) {
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
            this.dialogMessage = dialogMessage;
            // Default single OK button with no action. It is used unless one of the two button
            // setters replaces the list.
            this.dialogButtonOptions.add(new DialogHelper.DialogButtonOptionBuilder()
                    .setTitle(R.string.ok)
                    .build());
        }

        public MessageDialogBuilder_Title_Message setDialogButtonOptions(DialogHelper.DialogButtonOption... dialogButtonOptions) {
            // Replaces the default OK button entirely with a fixed-size list backed by the varargs
            // array. Calling it with no options leaves an empty list.
            this.dialogButtonOptions = Arrays.asList(dialogButtonOptions);
            return this;
        }

        public MessageDialogBuilder_Title_Message setDialogButtonOption(DialogHelper.DialogButtonOption dialogButtonOption) {
            // Also replaces the default, with a single-element list that cannot be changed
            // afterwards.
            this.dialogButtonOptions = Collections.singletonList(dialogButtonOption);
            return this;
        }

        public MessageDialogBuilder_Title_Message setDialogCancellable(boolean dialogIsCancellable) {
            this.dialogIsCancellable = dialogIsCancellable;
            return this;
        }

        public MessageDialogBuilder_Title_Message setDialogCustomSubview(View dialogCustomSubview) {
            this.dialogCustomSubview = dialogCustomSubview;
            return this;
        }

        public MessageDialogBuilder_Title_Message setDialogIsBottomSheet(boolean dialogIsBottomSheet) {
            this.dialogIsBottomSheet = dialogIsBottomSheet;
            return this;
        }

        public MessageDialogBuilder_Title_Message setDialogType(DialogHelper.DialogType dialogType) {
            this.dialogType = dialogType;
            return this;
        }
    }
}
