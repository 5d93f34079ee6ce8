/*
 * Formats amounts with a currency code, looking up display details in a fixed table. An unknown
 * code is used as its own symbol, placed after the amount. Localized entries treat the symbol as a
 * plurals resource name and resolve it for each amount. formattedAmount returns one string, while
 * populateTextViews splits the amount and a suffixed symbol across two views.
 */
package ro.ixsalia.buzzey.model.restaurant_currency;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.helpers.ResourcesHelper;

public class RestaurantCurrency {
    /**
     * Keyed by currency code; filled once in the static block and only read afterwards.
     */
    private static final HashMap currencies = new HashMap();

    static {
        currencies.put("USD", new CurrencyDetails("$", true, false));
        currencies.put("EUR", new CurrencyDetails("€", true, false));
        currencies.put("GBP", new CurrencyDetails("£", true, false));
        currencies.put("RON", new CurrencyDetails("lei", false, true));
    }

    private String currencyCode;

    public RestaurantCurrency() {
        currencyCode = "USD";
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public RestaurantCurrency(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String formattedAmount(Context context, double amount) {
        String formattedAmount = FormattingHelper.getFormattedString(amount);
        CurrencyDetails currencyDetails = getCurrencyDetails(context, amount);
        // USD with 5 gives the dollar sign directly followed by the amount, with no space; RON
        // gives the amount, a space, then the pluralized word.
        return currencyDetails.isPrefixed() ? formatCurrency(currencyDetails.getSymbol(), formattedAmount) : formatCurrency(formattedAmount, " ", currencyDetails.getSymbol());
    }

    public void populateTextViews(TextView priceTextView, TextView currencyTextView, double amount) {
        Context context = priceTextView.getContext();
        String formattedAmount = FormattingHelper.getFormattedString(amount);
        CurrencyDetails currencyDetails = getCurrencyDetails(context, amount);

        // A prefixed symbol goes inline in the price view and the currency view is emptied and
        // hidden; a suffixed symbol gets its own visible view.
        if (currencyDetails.isPrefixed()) {
            priceTextView.setText(formatCurrency(currencyDetails.getSymbol(), formattedAmount));
            currencyTextView.setText("");
            currencyTextView.setVisibility(View.GONE);
        } else {
            priceTextView.setText(formattedAmount);
            currencyTextView.setText(currencyDetails.getSymbol());
            currencyTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one %s per value, e.g. three values give "%s%s%s", so the pieces are simply
     * concatenated in order.
     */
    private String formatCurrency(String... values) {
        return String.format(Locale.US, TextUtils.join("", Collections.nCopies(values.length, "%s")), values);
    }

    /**
     * An unknown code such as "JPY" yields details with "JPY" as the symbol, suffixed and not
     * localized.
     */
    private CurrencyDetails getCurrencyDetails(Context context, double value) {
        CurrencyDetails currencyDetails = (CurrencyDetails) currencies.get(currencyCode);
        if (currencyDetails == null) {
            currencyDetails = new CurrencyDetails(currencyCode, false, false);
        }

        // For RON the symbol "lei" is looked up as a plurals resource, and the text chosen for
        // this amount becomes the new symbol.
        if (currencyDetails.isLocalized()) {
            int resourceIdentifier = ResourcesHelper.findResource(context, ResourcesHelper.ResourceType.PLURALS, currencyDetails.getSymbol());
            currencyDetails = new CurrencyDetails(FormattingHelper.getFormattedPluralizedAmountString(context, resourceIdentifier, value), currencyDetails.isPrefixed(), true);
        }

        return currencyDetails;
    }
}
