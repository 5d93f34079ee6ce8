/*
 * A staged builder for a dialog with exactly two button options. Each setter returns a new object
 * of the next stage that carries every value supplied so far, so a caller can only reach a
 * showable builder after giving a title, a message, a type and both options, in that order. The
 * custom subview is an optional step between type and first option. On both paths into the
 * first-option stage, cancellable and bottom-sheet are fixed to false. The last stage copies
 * everything into ShowableDialogBuilder's protected fields, and its show() hands them to
 * DialogHelper.
 */
package ro.ixsalia.buzzey.helpers.dialog_helper.builders;

import android.content.Context;
import android.view.View;

import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.abstract_builders.ShowableDialogBuilder;

/**
 * Entry stage holding only the context. Every later stage is built from the values gathered here.
 */
@SuppressWarnings("UnusedReturnValue")
public class TwoOptionsDialogBuilder {

    /**
     * Used to resolve string resource ids in the setters and passed unchanged to the final stage,
     * which shows the dialog with it.
     */
    private final Context dialogContext;

    public TwoOptionsDialogBuilder(Context dialogContext) {
        this.dialogContext = dialogContext;
    }

    /**
     * Each call builds a fresh stage object, so one builder can start several independent chains.
     */
    public TwoOptionsDialogBuilder_Title setTitle(final String dialogTitle) {
        return new TwoOptionsDialogBuilder_Title(this.dialogContext, dialogTitle);
    }

    /**
     * The resource id is resolved right away via getString. An id that does not exist throws
     * Resources.NotFoundException here, not when the dialog is shown.
     */
    public TwoOptionsDialogBuilder_Title setTitle(final int titleResource) {
        return this.setTitle(this.dialogContext.getString(titleResource));
    }

    /**
     * Stage after the title. Its fields are final, so a stage can be reused as a branching point
     * without one chain affecting another.
     */
    public static class TwoOptionsDialogBuilder_Title {

        final Context dialogContext;
        final String dialogTitle;

        private TwoOptionsDialogBuilder_Title(Context dialogContext, String dialogTitle) {
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
        }

        public TwoOptionsDialogBuilder_Title_Message setMessage(final String dialogMessage) {
            return new TwoOptionsDialogBuilder_Title_Message(this.dialogContext, this.dialogTitle, dialogMessage);
        }

        /**
         * Like the title overload, the string is looked up immediately with the shared context.
         */
        public TwoOptionsDialogBuilder_Title_Message setMessage(final int messageResource) {
            return this.setMessage(this.dialogContext.getString(messageResource));
        }

    }

    public static class TwoOptionsDialogBuilder_Title_Message {

        final Context dialogContext;
        final String dialogTitle;
        final String dialogMessage;

        private TwoOptionsDialogBuilder_Title_Message(Context dialogContext, String dialogTitle, String dialogMessage) {
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
            this.dialogMessage = dialogMessage;
        }

        /**
         * This is the only way forward from this stage, so the dialog type cannot be skipped.
         */
        public TwoOptionsDialogBuilder_Title_Message_Type setDialogType(final DialogHelper.DialogType dialogType) {
            return new TwoOptionsDialogBuilder_Title_Message_Type(this.dialogContext, this.dialogTitle, this.dialogMessage, dialogType);
        }

    }

    public static class TwoOptionsDialogBuilder_Title_Message_Type {

        final Context dialogContext;
        final String dialogTitle;
        final String dialogMessage;
        final DialogHelper.DialogType dialogType;

        private TwoOptionsDialogBuilder_Title_Message_Type(Context dialogContext, String dialogTitle, String dialogMessage, DialogHelper.DialogType dialogType) {
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
            this.dialogMessage = dialogMessage;
            this.dialogType = dialogType;
        }

        /**
         * Optional step. Calling setFirstOption on this stage instead leaves the subview null.
         */
        public TwoOptionsDialogBuilder_Title_Message_Type_CustomSubview setDialogCustomSubview(final View dialogCustomSubview) {
            return new TwoOptionsDialogBuilder_Title_Message_Type_CustomSubview(this.dialogContext, this.dialogTitle, this.dialogMessage, this.dialogType, dialogCustomSubview);
        }

        /**
         * Skips the subview: it passes null for the subview and false for both cancellable and
         * bottom-sheet, because no stage offers setters for those two flags.
         */
        public TwoOptionsDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_FirstOption setFirstOption(final DialogHelper.DialogButtonOption dialogFirstOption) {
            return new TwoOptionsDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_FirstOption(this.dialogContext, this.dialogTitle, this.dialogMessage, this.dialogType, null, false, false, dialogFirstOption);
        }

    }

    public static class TwoOptionsDialogBuilder_Title_Message_Type_CustomSubview {

        final Context dialogContext;
        final String dialogTitle;
        final String dialogMessage;
        final DialogHelper.DialogType dialogType;
        final View dialogCustomSubview;

        private TwoOptionsDialogBuilder_Title_Message_Type_CustomSubview(Context dialogContext, String dialogTitle, String dialogMessage, DialogHelper.DialogType dialogType, View dialogCustomSubview) {
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
            this.dialogMessage = dialogMessage;
            this.dialogType = dialogType;
            this.dialogCustomSubview = dialogCustomSubview;
        }

        /**
         * Same as the shortcut on the previous stage, except that it keeps the chosen subview.
         * Cancellable and bottom-sheet are still false.
         */
        public TwoOptionsDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_FirstOption setFirstOption(final DialogHelper.DialogButtonOption dialogFirstOption) {
            return new TwoOptionsDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_FirstOption(this.dialogContext, this.dialogTitle, this.dialogMessage, this.dialogType, this.dialogCustomSubview, false, false, dialogFirstOption);
        }

    }

    /**
     * Despite its name, this stage has no setters for the cancellable or bottom-sheet flags. It
     * only stores the values it received and waits for the second option.
     */
    public static class TwoOptionsDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_FirstOption {

        final Context dialogContext;
        final String dialogTitle;
        final String dialogMessage;
        final DialogHelper.DialogType dialogType;
        final View dialogCustomSubview;
        final boolean dialogIsCancellable;
        final boolean dialogIsBottomSheet;
        final DialogHelper.DialogButtonOption dialogFirstOption;

        private TwoOptionsDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_FirstOption(Context dialogContext, String dialogTitle, String dialogMessage, DialogHelper.DialogType dialogType, View dialogCustomSubview, boolean dialogIsCancellable, boolean dialogIsBottomSheet, DialogHelper.DialogButtonOption dialogFirstOption) {
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
            this.dialogMessage = dialogMessage;
            this.dialogType = dialogType;
            this.dialogCustomSubview = dialogCustomSubview;
            this.dialogIsCancellable = dialogIsCancellable;
            this.dialogIsBottomSheet = dialogIsBottomSheet;
            this.dialogFirstOption = dialogFirstOption;
        }

        /**
         * Hands over every stored value plus the second option. The resulting stage is the only
         * one that can be shown.
         */
        public TwoOptionsDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_FirstOption_SecondOption setSecondOption(final DialogHelper.DialogButtonOption dialogSecondOption) {
            return new TwoOptionsDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_FirstOption_SecondOption(this.dialogContext, this.dialogTitle, this.dialogMessage, this.dialogType, this.dialogCustomSubview, this.dialogIsCancellable, this.dialogIsBottomSheet, this.dialogFirstOption, dialogSecondOption);
        }

    }

    /**
     * Final stage. It declares no fields of its own and fills the inherited protected ones, so
     * show() from the base class sees them.
     */
    public static class TwoOptionsDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_FirstOption_SecondOption extends ShowableDialogBuilder {

        private TwoOptionsDialogBuilder_Title_Message_Type_CustomSubview_IsCancellable_IsBottomSheet_FirstOption_SecondOption(Context dialogContext, String dialogTitle, String dialogMessage, DialogHelper.DialogType dialogType, View dialogCustomSubview, boolean dialogIsCancellable, boolean dialogIsBottomSheet, DialogHelper.DialogButtonOption dialogFirstOption, DialogHelper.DialogButtonOption dialogSecondOption) {
            // The base constructor runs its field initializers first, including an empty option
            // list and default title and message. The assignments below then overwrite those
            // defaults.
            super();
            this.dialogContext = dialogContext;
            this.dialogTitle = dialogTitle;
            this.dialogMessage = dialogMessage;
            this.dialogType = dialogType;
            this.dialogCustomSubview = dialogCustomSubview;
            this.dialogIsCancellable = dialogIsCancellable;
            this.dialogIsBottomSheet = dialogIsBottomSheet;
            // The order of the adds sets the order of the options: the first option ends up at
            // index 0 and the second at index 1 of the array passed to DialogHelper.
            this.dialogButtonOptions.add(dialogFirstOption);
            this.dialogButtonOptions.add(dialogSecondOption);
        }

    }

}
