/*
 * Binds a list of bill items into fixed-height rows that show the quantity, the name and the line
 * total in the restaurant's currency. The list arrives through setItemsList, which redraws every
 * row, and the adapter reports zero rows until then. Each bind casts the list entry to BillItem
 * and builds a RestaurantCurrency from the code given at construction to fill the price and
 * currency text views.
 */
package ro.ixsalia.buzzey.screens.side_menu.bills_history.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.model.restaurant_currency.RestaurantCurrency;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillItem;

public class HistoryBillItemsAdapter extends RecyclerView.Adapter {

    /*
     * Instance variables
     */
    private List itemsList;

    private final Context context;
    private final String restaurantCurrencyCode;

    public void setItemsList(List itemsList) {
        this.itemsList = itemsList;
        // Full refresh, so replacing the list redraws all rows at once rather than animating
        // individual changes.
        this.notifyDataSetChanged();
    }


    /*
     * Initializers
     */
    public HistoryBillItemsAdapter(Context context, String restaurantCurrencyCode) {
        super();

        this.context = context;
        this.restaurantCurrencyCode = restaurantCurrencyCode;
    }


    @Override
    public int getItemCount() {
        // A null list, as before the first setItemsList call, yields zero rows instead of
        // throwing.
        return (itemsList != null) ? itemsList.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bill_item_bill_product, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BillItem billItem = (BillItem) itemsList.get(position);
        double quantity = billItem.getQuantity();
        // Line total rather than unit price: for example, 2.5 units at 4.0 each gives 10.0.
        double price = billItem.getPrice() * quantity;

        ItemHolder itemHolder = (ItemHolder) holder;
        // Forces every row to full width and 52 dp high, whatever layout parameters the inflated
        // view carried.
        itemHolder.root.setLayoutParams(
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayHelper.dpToPx(context, 52))
        );
        itemHolder.quantity.setText(FormattingHelper.getFormattedString(quantity));
        itemHolder.name.setText(billItem.getName());

        RestaurantCurrency restaurantCurrency = new RestaurantCurrency(restaurantCurrencyCode);
        restaurantCurrency.populateTextViews(itemHolder.price, itemHolder.currency, price);
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
        private final FrameLayout root;
        private final TextView quantity;
        private final TextView name;
        private final TextView price;
        private final TextView currency;

        ItemHolder(View view) {
            super(view);

            // The inflated row layout must contain these ids with matching view types, or the
            // casts fail.
            root = (FrameLayout) view.findViewById(R.id.root);
            quantity = (TextView) view.findViewById(R.id.quantity);
            name = (TextView) view.findViewById(R.id.name);
            price = (TextView) view.findViewById(R.id.price);
            currency = (TextView) view.findViewById(R.id.currency);
        }
    }
}
