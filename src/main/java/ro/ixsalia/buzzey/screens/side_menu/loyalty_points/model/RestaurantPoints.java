/*
 * Immutable record of one restaurant's loyalty balance, holding its id, display name and amount,
 * all fixed at construction and exposed only through getters.
 */
package ro.ixsalia.buzzey.screens.side_menu.loyalty_points.model;

public class RestaurantPoints {
    private final int restaurantId;
    private final String restaurantName;
    /**
     * A double, so balances can be fractional; the list screen formats it before display.
     */
    private final double amount;

    public RestaurantPoints(final int restaurantId, final String restaurantName, final double amount) {
        this.restaurantId = restaurantId;
        this.restaurantName = restaurantName;
        this.amount = amount;
    }

    public double getAmount() {
        return this.amount;
    }

    public int getRestaurantId() {
        return this.restaurantId;
    }

    public String getRestaurantName() {
        return this.restaurantName;
    }
}
