/*
 * Describes one list row: name resource, current value, optional custom view, edit action and
 * separator flag.
 */
package ro.ixsalia.buzzey.model.option;

import android.content.Context;
import android.view.View;

public interface Option {
    int getName();

    Object getValue();

    View getDisplayView(Context context);

    void editOption(Context context, OptionViewHolder optionViewHolder);

    boolean showsSeparator();
}
