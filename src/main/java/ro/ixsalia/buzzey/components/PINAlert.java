package ro.ixsalia.buzzey.components;

import android.text.InputType;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.chaos.view.PinView;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.KeyboardHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;

/**
 * A single, app-wide PIN prompt: a dialog with a PinView of pinLength digits. Once every digit is
 * entered the prompt closes and the PIN is passed on. Cancel (or back) closes it and runs onCancel.
 * Showing a new prompt closes the previous one.
 */
public abstract class PINAlert {

    private static AppCompatDialog pinDialog;
    private static PinView pinView;

    public static void show(AppCompatActivity activity,
                            @StringRes int titleResourceId,
                            @StringRes int messageResourceId,
                            int pinLength,
                            OneParameterRunnable<String> onPINEntered,
                            Runnable onCancel) {
        show(activity, titleResourceId, messageResourceId, pinLength, onPINEntered, onCancel, null);
    }

    /**
     * The extra option, when given, is shown above Cancel and closes the prompt after its action.
     */
    public static void show(AppCompatActivity activity,
                            @StringRes int titleResourceId,
                            @StringRes int messageResourceId,
                            int pinLength,
                            OneParameterRunnable<String> onPINEntered,
                            Runnable onCancel,
                            DialogHelper.DialogButtonOption extraOption) {
        hide();

        PinView newPinView = new PinView(activity);
        newPinView.setItemCount(pinLength);
        newPinView.setInputType(InputType.TYPE_CLASS_NUMBER);
        newPinView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void textChanged(String newText) {
                if (newText.length() == pinLength && pinView == newPinView) {
                    hide();
                    onPINEntered.run(newText);
                }
            }
        });

        DialogHelper.DialogButtonOption cancelOption = new DialogHelper.DialogButtonOptionBuilder()
                .setTitle(R.string.cancel)
                .setButtonAction(() -> {
                    hideKeyboard();
                    pinDialog = null;
                    pinView = null;
                    if (onCancel != null) {
                        onCancel.run();
                    }
                })
                .build();
        // Cancel goes last, because a back press runs the action of the last option.
        DialogHelper.DialogButtonOption[] options = extraOption != null
                ? new DialogHelper.DialogButtonOption[]{extraOption, cancelOption}
                : new DialogHelper.DialogButtonOption[]{cancelOption};

        pinView = newPinView;
        pinDialog = DialogHelper.showCustomMessageDialog(activity,
                activity.getString(titleResourceId),
                activity.getString(messageResourceId),
                DialogHelper.DialogType.EDIT,
                newPinView,
                false,
                true,
                options);

        newPinView.post(() -> KeyboardHelper.showKeyboard(newPinView));
    }

    /**
     * Closes the prompt, if one is showing, without running any of its callbacks.
     */
    public static void hide() {
        hideKeyboard();
        if (pinDialog != null && pinDialog.isShowing()) {
            pinDialog.dismiss();
        }
        pinDialog = null;
        pinView = null;
    }

    public static void hideKeyboard() {
        if (pinView != null) {
            KeyboardHelper.hideKeyboard(pinView);
        }
    }
}
