/*
 * Binds an Option into a RecyclerView row that shows either a toggle switch or the option's own
 * display view. bindOption clears the previous listeners, swaps the custom view into the switch's
 * parent and wires clicks. On switch rows the new boolean goes to the runnable. On custom-view
 * rows clicks call editOption, which can later report a value back through invokeWithValue.
 */
package ro.ixsalia.buzzey.model.option;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;

public class OptionViewHolder extends RecyclerView.ViewHolder {
    final SwitchCompat optionToggleSwitch;
    final View optionSeparator;
    final TextView optionNameTextView;

    private final TwoParametersRunnable optionValueChangedRunnable;

    private Option option;

    /**
     * Inflates the row without attaching it and sets full width with the given pixel height; a
     * null runnable means value changes are dropped.
     */
    public OptionViewHolder(ViewGroup parent, int height, TwoParametersRunnable optionValueChangedRunnable) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.option_item, parent, false));

        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        this.optionValueChangedRunnable = optionValueChangedRunnable;
        optionNameTextView = itemView.findViewById(R.id.name);
        optionSeparator = itemView.findViewById(R.id.separator);
        optionToggleSwitch = itemView.findViewById(R.id.toggleSwitch);
    }

    public void bindOption(Option option) {
        // Listeners are removed before setChecked below, so restoring a recycled row's value does
        // not fire the previous option's callback.
        optionToggleSwitch.setOnCheckedChangeListener(null);
        itemView.setOnClickListener(null);
        this.option = option;

        optionNameTextView.setText(option.getName());
        optionSeparator.setVisibility(option.showsSeparator() ? View.VISIBLE : View.GONE);
        final ViewGroup optionContainer = (ViewGroup) optionToggleSwitch.getParent();
        for (int index = 0; index < optionContainer.getChildCount(); index++) {
            View view = optionContainer.getChildAt(index);
            if (!view.equals(optionToggleSwitch)) { //Trim any other children so that we leave only the toggle switch as a child view
                optionContainer.removeView(view);
            }
        }

        Context context = optionNameTextView.getContext();
        final View optionDisplayView = option.getDisplayView(context);
        // A non-null display view replaces the switch, centred in the container; otherwise the
        // switch shows the value, and its checked state is left as it was when the value is not a
        // Boolean.
        if (optionDisplayView != null) {
            optionToggleSwitch.setVisibility(View.GONE);
            FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            viewParams.gravity = Gravity.CENTER;
            optionDisplayView.setLayoutParams(viewParams);
            optionContainer.addView(optionDisplayView, viewParams);
            optionDisplayView.requestFocus();
        } else {
            optionToggleSwitch.setVisibility(View.VISIBLE);
            Object optionValue = option.getValue();
            if (optionValue instanceof Boolean) {
                optionToggleSwitch.setChecked((Boolean) optionValue);
            }
        }

        // The lambda captures this bind's option and display view, which is why every bind
        // replaces it before doing anything else.
        optionToggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (optionDisplayView == null) {
                if (optionValueChangedRunnable != null) {
                    optionValueChangedRunnable.run(option, isChecked);
                }
            } else {
                option.editOption(context, this);
            }
        });

        // On switch rows, a tap anywhere flips the switch, which fires the listener above and so
        // reports the new value.
        itemView.setOnClickListener(view -> {
            if (optionDisplayView == null) {
                optionToggleSwitch.setChecked(!optionToggleSwitch.isChecked());
            } else {
                option.editOption(context, this);
            }
        });
    }

    /**
     * Lets an editOption implementation report an edited value for whichever option is currently
     * bound.
     */
    public void invokeWithValue(Object value) {
        if (optionValueChangedRunnable != null) {
            optionValueChangedRunnable.run(option, value);
        }
    }
}
