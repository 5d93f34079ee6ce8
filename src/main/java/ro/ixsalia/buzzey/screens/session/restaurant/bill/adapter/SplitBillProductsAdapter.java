/*
 * Shows the products of a split bill as clickable rows and reports the tapped row's POS server row
 * id to a listener. The adapter binds straight from the list object the caller passed in.
 * updateList merges new contents into that list on the UI thread and then sorts it with
 * BillableComparator. An enabled flag decides whether rows accept taps and whether their text uses
 * the primary or the divider color. One selected row id, -1 for none, is drawn with a gray
 * background.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.Billable;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillableComparator;

@SuppressWarnings("unused")
public class SplitBillProductsAdapter extends RecyclerView.Adapter {

    private final Context mContext;
    /**
     * This is the caller's own list, not a copy; updateList changes it in place.
     */
    private final List mList;
    private final SplitBillProductsAdapter.OnItemClickListener mOnItemClickListener;
    private boolean mIsEnabled;
    /**
     * -1 means no row is selected.
     */
    private int selectedProductRowId = -1;

    public void setEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
        // Rebinds every row so that clickability and text colors follow the new flag.
        notifyDataSetChanged();
    }

    /**
     * Searches in order for the position of the row with the given id; when no row matches, 0 is
     * returned.
     */
    public int getItemWithId(int posServerRowId) {
        for (int i = 0; i < mList.size(); i++) {
            if (posServerRowId == ((Billable) mList.get(i)).getPosServerRowId()) {
                return i;
            }
        }
        return 0;
    }

    public interface OnItemClickListener {
        void onItemClick(int posServerRowId);
    }

    public SplitBillProductsAdapter(Context context, List items, SplitBillProductsAdapter.OnItemClickListener listener) {
        this.mContext = context;
        this.mList = items;
        this.mOnItemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bill_item_bill_product, viewGroup, false);
        return new SplitBillProductsAdapter.ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Billable currentItem = (Billable) mList.get(position);
        double quantity = currentItem.getQuantity();
        double price = currentItem.getPrice() * quantity;

        SplitBillProductsAdapter.ItemHolder holder = (SplitBillProductsAdapter.ItemHolder) viewHolder;
        holder.root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayHelper.dpToPx(mContext, 52)));
        // The row id is stored as the view tag, so the click handler can report it without looking
        // up the position.
        holder.root.setTag(currentItem.getPosServerRowId());
        holder.quantity.setText(FormattingHelper.getFormattedString(quantity));
        holder.name.setText(currentItem.getName());
        RestaurantTableSession.getSharedSession().getRestaurantCurrency().populateTextViews(holder.price, holder.currency, price);

        // Disabled rows ignore taps and show name and price in the divider color; the quantity
        // color is not changed.
        holder.root.setClickable(mIsEnabled);
        holder.name.setTextColor(ContextCompat.getColor(mContext, mIsEnabled ? R.color.textPrimary : R.color.colorDivider));
        holder.price.setTextColor(ContextCompat.getColor(mContext, mIsEnabled ? R.color.textPrimary : R.color.colorDivider));

        // Every bind sets the background, so a recycled view never keeps an old highlight.
        holder.itemView.setBackgroundResource(currentItem.getPosServerRowId() == selectedProductRowId ? android.R.color.darker_gray : android.R.color.white);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * The selection is cleared before the diff. Rows are redrawn only if the diff finds an
     * addition or removal. The context must be an AppCompatActivity: the list the recycler binds
     * from is changed on the UI thread only.
     */
    public void updateList(List items) {
        // Cleared at once on the calling thread, before the merge runs.
        selectedProductRowId = -1;
        ((AppCompatActivity) mContext).runOnUiThread(() -> {
            boolean dataWasChanged = false;
            for (Billable newItem : (List<Billable>) items) {
                if (!mList.contains(newItem)) {
                    mList.add(newItem);
                    dataWasChanged = true;
                }
            }
            // Scans backwards down to index 0, so removing an entry does not skip the entry after
            // it.
            for (int i = mList.size() - 1; i > -1; i--) {
                Billable oldItem = (Billable) mList.get(i);
                if (!items.contains(oldItem)) {
                    mList.remove(oldItem);
                    dataWasChanged = true;
                }
            }
            if (dataWasChanged) {
                // Sorting happens only after a change, so the order stays as it was when the
                // contents already match.
                Collections.sort(mList, new BillableComparator());
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Only stores the id; a row shows the highlight after it is next rebound.
     */
    public void setSelectedProductRowId(int selectedProductRowId) {
        this.selectedProductRowId = selectedProductRowId;
    }

    private class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final FrameLayout root;
        private final TextView quantity;
        private final TextView name;
        private final TextView price;
        private final TextView currency;

        ItemHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            quantity = itemView.findViewById(R.id.quantity);
            name = itemView.findViewById(R.id.name);
            price = itemView.findViewById(R.id.price);
            currency = itemView.findViewById(R.id.currency);
            root.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reads the tag set in onBindViewHolder. The listener is called without a null check,
            // so the constructor must be given one.
            mOnItemClickListener.onItemClick((Integer) root.getTag());
        }
    }
}
