/*
 * Immutable holder of how a currency is shown: its symbol or plural-resource name, whether it
 * precedes the amount, and whether it is localized.
 */
package ro.ixsalia.buzzey.model.restaurant_currency;

class CurrencyDetails {
    private final boolean isPrefixed, isLocalized;
    private final String symbol;

    CurrencyDetails(String symbol, boolean isPrefixed, boolean isLocalized) {
        this.symbol = symbol;
        this.isPrefixed = isPrefixed;
        this.isLocalized = isLocalized;
    }

    String getSymbol() {
        return symbol;
    }

    boolean isPrefixed() {
        return isPrefixed;
    }

    boolean isLocalized() {
        return isLocalized;
    }
}
