/*
 * Shows the fixed set of menu search options in a RecyclerView, one OptionViewHolder per option.
 * The list is built once from the context in the constructor. Every holder gets the same runnable
 * to report changes to option values.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.model.option.OptionViewHolder;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuSearchOption;

public class SearchProductsOptionsAdapter extends RecyclerView.Adapter {

    private final List menuSearchOptionsList;
    private final TwoParametersRunnable optionValueChangedRunnable;

    public SearchProductsOptionsAdapter(Context context, TwoParametersRunnable optionValueChangedRunnable) {
        // The option count is fixed after construction, because nothing here adds or removes
        // options.
        this.menuSearchOptionsList = MenuSearchOption.initializeOptionsList(context);
        this.optionValueChangedRunnable = optionValueChangedRunnable;
    }

    @Override
    public int getItemCount() {
        return menuSearchOptionsList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each option row is 55 dp tall, converted to pixels for the parent's display.
        int itemSize = DisplayHelper.dpToPx(parent.getContext(), 55);
        return new OptionViewHolder(parent, itemSize, optionValueChangedRunnable);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MenuSearchOption item = (MenuSearchOption) this.menuSearchOptionsList.get(position);
        ((OptionViewHolder) holder).bindOption(item);
    }
}
