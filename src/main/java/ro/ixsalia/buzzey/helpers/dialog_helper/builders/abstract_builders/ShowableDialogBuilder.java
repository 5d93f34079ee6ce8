/*
 * Base for builders that can display a dialog. It holds every dialog setting in protected fields
 * with defaults: empty title and message, INFO type, no subview, not cancellable, not a bottom
 * sheet and an empty option list. Subclasses fill these fields, and show() passes them to
 * DialogHelper.showCustomMessageDialog, returning the dialog it produces.
 */
package ro.ixsalia.buzzey.helpers.dialog_helper.builders.abstract_builders;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import java.util.ArrayList;
import java.util.List;

import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;

public abstract class ShowableDialogBuilder {

    /**
     * Has no default, so a subclass must set it before show() is called.
     */
    protected Context dialogContext;
    protected String dialogTitle = "";
    protected String dialogMessage = "";
    protected DialogHelper.DialogType dialogType = DialogHelper.DialogType.INFO;
    protected View dialogCustomSubview = null;
    protected boolean dialogIsCancellable = false;
    protected boolean dialogIsBottomSheet = false;
    @SuppressWarnings("rawtypes")
    protected List<DialogHelper.DialogButtonOption> dialogButtonOptions = new ArrayList<DialogHelper.DialogButtonOption>();

    @SuppressWarnings({"rawtypes", "unchecked"})
    public AppCompatDialog show() {
        return DialogHelper.showCustomMessageDialog(this.dialogContext, this.dialogTitle, this.dialogMessage, this.dialogType, this.dialogCustomSubview, this.dialogIsCancellable, this.dialogIsBottomSheet, this.getDialogButtonOptionsArray());
    }

    private DialogHelper.DialogButtonOption[] getDialogButtonOptionsArray() {
        // Passing a zero-length array makes toArray allocate a correctly sized array that keeps
        // the list's order.
        return this.dialogButtonOptions.toArray(new DialogHelper.DialogButtonOption[0]);
    }

}
