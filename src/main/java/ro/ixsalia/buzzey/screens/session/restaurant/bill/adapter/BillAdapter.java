/*
 * Feeds a RecyclerView with a bill: a header row, one row per bill item showing quantity, name and
 * line price, and a footer with the total in the session's restaurant currency. The backing list
 * keeps a placeholder BillItem at index 0 that stands for the header. The footer has no list
 * entry, so the header sits at position 0, the items from 1 on, and the footer at mList.size().
 * updateList and clearList edit the items while leaving the placeholder in place, and setMode
 * chooses the footer's label.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillItem;

public class BillAdapter extends RecyclerView.Adapter {

    private final Context mContext;
    /**
     * Index 0 holds the header placeholder added by the constructor; the bill items follow it.
     */
    private final List mList;
    /**
     * A value of 0 labels the footer total as the bill total; any other value labels it as the
     * amount paid.
     */
    private int mMode;

    public BillAdapter(Context context, List items) {
        this.mContext = context;
        // The caller's items are added into a new list behind the placeholder, so later changes to
        // the caller's list do not reach the adapter.
        this.mList = new ArrayList();
        this.mList.add(new BillItem());
        this.mList.addAll(items);
        this.mMode = 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bill_item_bill_product, viewGroup, false);
            holder = new ItemHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bill_item_bill_header, viewGroup, false);
            holder = new HeaderHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bill_item_bill_footer, viewGroup, false);
            holder = new FooterHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Header and footer rows only get full-width layout params; they show no item data.
        if (viewHolder instanceof HeaderHolder) {
            ((HeaderHolder) viewHolder).root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            return;
        }

        if (viewHolder instanceof FooterHolder) {
            ((FooterHolder) viewHolder).root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            String text = mContext.getString(mMode == 0 ? R.string.total_bill : R.string.total_paid);
            // The total is recomputed by getTotalPrice on every bind of the footer.
            double price = getTotalPrice();
            ((FooterHolder) viewHolder).price.setText(TextUtils.concat(text, ": ", RestaurantTableSession.getSharedSession().getRestaurantCurrency().formattedAmount(mContext, price)));
            return;
        }

        BillItem currentItem = (BillItem) mList.get(position);
        double quantity = currentItem.getQuantity();
        // The line price is unit price times quantity; for example, 12.5 × 2 = 25.
        double price = currentItem.getPrice() * quantity;

        ItemHolder holder = (ItemHolder) viewHolder;
        // Product rows are fixed at 52dp high.
        holder.root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayHelper.dpToPx(mContext, 52)));
        holder.quantity.setText(FormattingHelper.getFormattedString(quantity));
        holder.name.setText(currentItem.getName());
        RestaurantTableSession.getSharedSession().getRestaurantCurrency().populateTextViews(holder.price, holder.currency, price);
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer: three items give a list of four entries and five rows.
        return mList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With three items, position 0 gives the header (1), positions 1 to 3 give products (0),
        // and position 4 gives the footer (2).
        if (position == 0) {
            return 1;
        } else if (position == mList.size()) {
            return 2;
        }
        return 0;
    }

    public double getTotalPrice() {
        double total = 0;
        // Sums price times quantity over every entry in the list, the placeholder at index 0
        // included.
        for (BillItem item : (List<BillItem>) mList) {
            total += item.getPrice() * item.getQuantity();
        }
        return total;
    }

    public boolean updateList(List items) {
        boolean anyChanges = false;
        // New items are appended after the existing ones, in the order given; an item counts as
        // already present according to BillItem equality through contains.
        for (BillItem newItem : (List<BillItem>) items) {
            if (!mList.contains(newItem)) {
                mList.add(newItem);
                anyChanges = true;
            }
        }
        // Walks backwards down to index 1, so a removal never shifts an entry still to be checked,
        // and the placeholder at 0 is never examined. The returned value reports additions only.
        for (int i = mList.size() - 1; i > 0; i--) {
            BillItem oldItem = (BillItem) mList.get(i);
            if (!items.contains(oldItem)) {
                mList.remove(oldItem);
            }
        }
        notifyDataSetChanged();
        return anyChanges;
    }

    public void clearList() {
        // Drops every item after the placeholder; a list holding only the placeholder is left as
        // it is.
        if (mList.size() > 1) {
            mList.subList(1, mList.size()).clear();
        }
        notifyDataSetChanged();
        // mList.size() is the footer's position, so this targets the footer row, which is position
        // 1 once only the placeholder remains.
        notifyItemChanged(mList.size());
    }

    /**
     * Takes effect on the footer's next bind; no redraw is requested here.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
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
        }
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {
        private final FrameLayout root;

        HeaderHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
        }
    }

    private static class FooterHolder extends RecyclerView.ViewHolder {
        private final LinearLayout root;
        private final TextView price;

        FooterHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            price = itemView.findViewById(R.id.total_price);
        }
    }
}
