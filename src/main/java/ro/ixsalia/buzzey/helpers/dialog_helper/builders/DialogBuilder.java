/*
 * Mutable fluent builder that writes directly into the fields inherited from
 * ShowableDialogBuilder. Every setter returns the same instance, so calls can be chained in any
 * order before the dialog is shown.
 */
package ro.ixsalia.buzzey.helpers.dialog_helper.builders;

import android.content.Context;
import android.view.View;

import androidx.annotation.StringRes;

import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.abstract_builders.ShowableDialogBuilder;

public class DialogBuilder extends ShowableDialogBuilder {

    public DialogBuilder(Context dialogContext) {
        this.dialogContext = dialogContext;
    }

    public DialogBuilder setTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
        return this;
    }

    public DialogBuilder setTitle(@StringRes int dialogTitle) {
        // The resource is resolved with the stored context at call time, so the context must be
        // non-null here.
        this.dialogTitle = dialogContext.getString(dialogTitle);
        return this;
    }

    public DialogBuilder setMessage(String dialogMessage) {
        this.dialogMessage = dialogMessage;
        return this;
    }

    public DialogBuilder setDialogType(DialogHelper.DialogType dialogType) {
        this.dialogType = dialogType;
        return this;
    }

    public DialogBuilder setDialogCustomSubview(View dialogCustomSubview) {
        this.dialogCustomSubview = dialogCustomSubview;
        return this;
    }

    public DialogBuilder setDialogCancellable(boolean dialogIsCancellable) {
        this.dialogIsCancellable = dialogIsCancellable;
        return this;
    }

    public DialogBuilder addDialogButtonOption(DialogHelper.DialogButtonOption dialogButtonOption) {
        // Appends instead of replacing, so each call adds one more button, in call order.
        this.dialogButtonOptions.add(dialogButtonOption);
        return this;
    }
}
