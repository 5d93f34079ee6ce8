/*
 * Holds the last order placed at the restaurant table as one shared instance, created on first
 * access by reading values back from persistent storage. Callers use the static accessor, then
 * call configureWithOrderId or clear on the instance to change it, and each change is written to
 * storage straight away. Order id, short code and the prepared flag survive a reload, while the
 * expanded-view flag is kept only in memory. The static reset stores zeroed values in place of the
 * current record, and the static reload throws away the in-memory copy and rebuilds it from
 * storage.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.model;

import ro.ixsalia.buzzey.components.interfaces.Persistable;

public class LastRestaurantTableOrder implements Persistable {

    /**
     * Lazily created singleton; it stays null until the first call to the getter or to reset or
     * reload.
     */
    private static LastRestaurantTableOrder sharedLastRestaurantTableOrder;
    private long orderId = 0;
    private long shortCode = 0;
    private boolean wasPrepared = false;
    /**
     * Not written by persistData and not read by loadPersistedData, so it goes back to false
     * whenever reset or reload makes a new instance.
     */
    private boolean isDisplayViewExpanded = false;

    public static LastRestaurantTableOrder getSharedLastRestaurantTableOrder() {
        if (sharedLastRestaurantTableOrder == null) {
            reloadSharedLastTableOrder();
        }
        return sharedLastRestaurantTableOrder;
    }

    /**
     * Unlike clear, this makes a new instance, so the expanded-view flag also drops back to false.
     */
    public static void resetSharedLastTableOrder() {
        sharedLastRestaurantTableOrder = new LastRestaurantTableOrder();
        sharedLastRestaurantTableOrder.persistData();
    }

    public static void reloadSharedLastTableOrder() {
        sharedLastRestaurantTableOrder = new LastRestaurantTableOrder();
        sharedLastRestaurantTableOrder.loadPersistedData();
    }

    @Override
    public String instancePersistenceKey() {
        return "LastTableOrder";
    }

    @Override
    public void loadPersistedData() {
        // The defaults match a fresh instance, so when nothing has been stored yet the loaded
        // state is zero, zero and false.
        orderId = (long) getPersistedValue(PersistenceKeys.ORDER_ID, (long) 0);
        shortCode = (long) getPersistedValue(PersistenceKeys.SHORT_CODE, (long) 0);
        wasPrepared = (boolean) getPersistedValue(PersistenceKeys.WAS_PREPARED, false);
    }

    @Override
    public void persistData() {
        setPersistedValue(PersistenceKeys.ORDER_ID, orderId);
        setPersistedValue(PersistenceKeys.SHORT_CODE, shortCode);
        setPersistedValue(PersistenceKeys.WAS_PREPARED, wasPrepared);
    }

    /**
     * Keeps the same instance and leaves the expanded-view flag untouched, but zeroes the stored
     * record at once.
     */
    public void clear() {
        orderId = 0;
        shortCode = 0;
        wasPrepared = false;
        persistData();
    }

    public void configureWithOrderId(long orderId, long shortCode, boolean wasPrepared) {
        this.orderId = orderId;
        this.shortCode = shortCode;
        this.wasPrepared = wasPrepared;
        persistData();
    }

    public long getOrderId() {
        return orderId;
    }

    public long getShortCode() {
        return shortCode;
    }

    public boolean wasPrepared() {
        return wasPrepared;
    }

    public boolean isDisplayViewExpanded() {
        return isDisplayViewExpanded;
    }

    public void setDisplayViewExpanded(boolean displayViewExpanded) {
        isDisplayViewExpanded = displayViewExpanded;
    }

    enum PersistenceKeys {
        ORDER_ID, SHORT_CODE, WAS_PREPARED
    }
}
