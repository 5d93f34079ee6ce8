/*
 * Tracks the table's current order: its products, its state, the server order id and short code,
 * and whether payment has started. A single shared instance is created lazily from storage and
 * saved through the Persistable interface. Methods that change the state go through
 * changeAndPersistStateTo. That method calls transitionTo, declared to throw
 * InvalidStateTransitionException, then copies the id, short code and prepared flag into the
 * shared LastRestaurantTableOrder for any non-EMPTY state, and saves every field. Adding or
 * removing products moves the order back to NOT_PLACED or to EMPTY. createServerPayload builds the
 * JSON body for submitting the order.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import ro.ixsalia.buzzey.components.OrderedHashMap;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.interfaces.PaddedPrintable;
import ro.ixsalia.buzzey.components.interfaces.Persistable;
import ro.ixsalia.buzzey.helpers.CollectionsHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;

public class RestaurantTableOrder implements Persistable, PaddedPrintable {
    /**
     * changeAndPersistStateTo(int, ...) maps incoming codes to these constants; no constant has
     * code 5, so code 5 changes nothing there.
     */
    public enum State implements FiniteState<State> {
        EMPTY(-1),
        NOT_PLACED(0),
        PLACED(1),
        CANCELLED(2),
        PAID(3),
        ERROR(4),
        PREPARED(6);

        /**
         * Details are stored on the enum constant itself, so every holder of, say, PLACED sees the
         * details from the latest lookup. An unknown code returns null.
         */
        public static State withCode(int code, String details) {
            for (State currentState : State.values()) {
                if (currentState.code == code) {
                    currentState.details = details;
                    return currentState;
                }
            }
            return null;
        }

        /**
         * The stored form is "code~details", e.g. "1~ok" gives PLACED with details "ok". Anything
         * that doesn't split into exactly two parts gives EMPTY. That covers details containing
         * "~"; "1~" gives PLACED with empty details. A non-numeric or unknown code
         * also gives EMPTY.
         */
        public static State withPersistedValue(String persistedValue) {
            State defaultState = EMPTY;
            String[] persistedValueComponents = persistedValue.split("~", -1);
            if (persistedValueComponents.length != 2) {
                return defaultState;
            }
            try {
                int code = Integer.parseInt(persistedValueComponents[0]);
                State state = State.withCode(code, persistedValueComponents[1]);
                return (state == null)?defaultState:state;
            } catch (NumberFormatException e) {
                return defaultState;
            }
        }

        /**
         * Starts as null, so a constant never given details persists as "code~null".
         */
        private String details;
        private final int code;

        State(int code) {
            this.code = code;
        }

        @Override
        public List<Pair<? extends State, ? extends State>> validStateTransitions() {
            List<Pair<? extends State, ? extends State>> transitions = new ArrayList<>();
            transitions.add(new Pair<>(EMPTY, EMPTY));
            transitions.add(new Pair<>(EMPTY, NOT_PLACED));
            transitions.add(new Pair<>(EMPTY, PREPARED));
            transitions.add(new Pair<>(NOT_PLACED, EMPTY));
            transitions.add(new Pair<>(NOT_PLACED, NOT_PLACED));
            transitions.add(new Pair<>(NOT_PLACED, CANCELLED));
            transitions.add(new Pair<>(NOT_PLACED, PLACED));
            transitions.add(new Pair<>(NOT_PLACED, PAID));
            transitions.add(new Pair<>(NOT_PLACED, ERROR));
            transitions.add(new Pair<>(PLACED, EMPTY));
            transitions.add(new Pair<>(PLACED, PLACED));
            transitions.add(new Pair<>(PLACED, CANCELLED));
            transitions.add(new Pair<>(PLACED, PAID));
            transitions.add(new Pair<>(PLACED, ERROR));
            transitions.add(new Pair<>(PLACED, PREPARED));
            transitions.add(new Pair<>(CANCELLED, EMPTY));
            transitions.add(new Pair<>(PAID, EMPTY));
            transitions.add(new Pair<>(PAID, PAID));
            transitions.add(new Pair<>(PAID, ERROR));
            transitions.add(new Pair<>(PAID, PREPARED));
            transitions.add(new Pair<>(ERROR, NOT_PLACED));
            transitions.add(new Pair<>(PREPARED, EMPTY));
            return transitions;
        }

        public String persistedValue() {
            // For example, a fresh EMPTY gives "-1~null", which withPersistedValue reads back as
            // EMPTY with details "null". Locale.US keeps the code in ASCII digits.
            return String.format(Locale.US, "%d%s%s", code, "~", details);
        }

        public int getCode() {
            return code;
        }

        public String getDetails() {
            return details;
        }
    }

    enum PersistenceKeys {
        ORDER_ID,
        STATE,
        SHORT_CODE,
        DID_START_PAYMENT,
        PRODUCTS,
    }

    /**
     * These defaults match a new EMPTY order and are what resetSharedTableOrder saves.
     */
    private long orderId = 0;
    private State state = State.EMPTY;
    private long shortCode = 0;
    private boolean didStartPayment = false;
    private List<RestaurantTableOrderProduct> products = new ArrayList<>();

    public void setOrderId(long orderId) throws FiniteState.InvalidStateTransitionException {
        tableOrderNotPlaced(); // this also updates the last table order
        // Assigned only after the NOT_PLACED transition succeeds; if the transition throws,
        // orderId stays 0 and the steps below are skipped.
        this.orderId = orderId;
        LastRestaurantTableOrder lastTableOrder = LastRestaurantTableOrder.getSharedLastRestaurantTableOrder();
        // shortCode was just zeroed by tableOrderNotPlaced, so the last order gets this id with
        // short code 0 and keeps its previous prepared flag.
        lastTableOrder.configureWithOrderId(orderId, shortCode, lastTableOrder.wasPrepared());
        // Saved again because orderId changed after the transition had already saved.
        persistData();
    }

    public double getValue() {
        // Each product adds (price + sum of extra price × extra quantity) × product quantity. For
        // example, price 10 with one extra at 2 × 3 and product quantity 2 gives (10 + 6) × 2 =
        // 32.
        double value = 0;
        for (RestaurantTableOrderProduct product : products) {
            double extrasTotal = 0;
            for (RestaurantTableOrderProductExtraItem orderExtraItem : product.getExtraItems()) {
                extrasTotal += orderExtraItem.getProductExtraItemPrice() * orderExtraItem.getQuantity();
            }
            value += (product.getPrice() + extrasTotal) * product.getQuantity();
        }
        return value;
    }
    
    private static RestaurantTableOrder sharedRestaurantTableOrder;

    public static RestaurantTableOrder getSharedRestaurantTableOrder() {
        // The first access loads from storage, so a saved order survives a restart of the app.
        if (RestaurantTableOrder.sharedRestaurantTableOrder == null) {
            RestaurantTableOrder.reloadSharedTableOrder();
        }
        return RestaurantTableOrder.sharedRestaurantTableOrder;
    }

    public static void resetSharedTableOrder() {
        // Replaces the shared object with defaults and overwrites storage. Old references still
        // point to the previous object.
        RestaurantTableOrder.sharedRestaurantTableOrder = new RestaurantTableOrder();
        RestaurantTableOrder.sharedRestaurantTableOrder.persistData();
    }

    public static void reloadSharedTableOrder() {
        // Discards unsaved in-memory changes and rebuilds the order from storage.
        RestaurantTableOrder.sharedRestaurantTableOrder = new RestaurantTableOrder();
        RestaurantTableOrder.sharedRestaurantTableOrder.loadPersistedData();
    }

    public void loadPersistedData() {
        orderId = (long)getPersistedValue(PersistenceKeys.ORDER_ID, 0L);
        // The default goes through the same parser, and any malformed stored value also yields
        // EMPTY.
        state = State.withPersistedValue((String)getPersistedValue(PersistenceKeys.STATE, State.EMPTY.persistedValue()));
        shortCode = (long)getPersistedValue(PersistenceKeys.SHORT_CODE, 0L);
        didStartPayment = (boolean)getPersistedValue(PersistenceKeys.DID_START_PAYMENT, false);
        products = CollectionsHelper.fromJSONArrayString((String)getPersistedValue(PersistenceKeys.PRODUCTS, "[]"), object -> RestaurantTableOrderProduct.fromJSONObject((JSONObject)object));
    }

    public void persistData() {
        setPersistedValue(PersistenceKeys.ORDER_ID, orderId);
        setPersistedValue(PersistenceKeys.STATE, state.persistedValue());
        setPersistedValue(PersistenceKeys.SHORT_CODE, shortCode);
        setPersistedValue(PersistenceKeys.DID_START_PAYMENT, didStartPayment);
        setPersistedValue(PersistenceKeys.PRODUCTS, CollectionsHelper.toJSONArrayString(products, object -> ((RestaurantTableOrderProduct)object).toJSONObject()));
    }

    public boolean associateMenuData(Menu menu) {
        // Stops at the first product that fails, leaving earlier ones associated. An empty order
        // returns true.
        for (RestaurantTableOrderProduct product : products) {
            if (!product.associateMenuData(menu)){
                return false;
            }
        }
        return true;
    }

    public boolean addProduct(RestaurantTableOrderProduct product, Menu menu) throws FiniteState.InvalidStateTransitionException {
        // A product that can't be matched to the menu is rejected, and the list and state stay
        // unchanged.
        if(!product.associateMenuData(menu)) {
            return false;
        }
        products.add(product);
        // Adding moves the order back to NOT_PLACED, which also zeroes orderId and shortCode.
        tableOrderNotPlaced();
        return true;
    }

    public void removeProduct(RestaurantTableOrderProduct product) throws FiniteState.InvalidStateTransitionException {
        // indexOf uses equals and removes only the first match; a product that is not found still
        // triggers the state change below.
        int index = products.indexOf(product);
        if(index >= 0) {
            products.remove(index);
        }
        if(products.size() == 0) {
            tableOrderEmpty();
        } else {
            tableOrderNotPlaced();
        }
    }

    public void clear() throws FiniteState.InvalidStateTransitionException {
        products.clear();
        // orderId is kept here; only tableOrderNotPlaced and setOrderId change it.
        shortCode = 0;
        tableOrderEmpty();
    }

    public void toggleDidStartPayment(boolean toggle) {
        didStartPayment = toggle;
        // Saves every field, not just the flag, and leaves the state unchanged.
        persistData();
    }

    /**
     * An unknown code changes nothing, not even the short code. The short code is assigned before
     * the transition persists and updates the last order, so those carry the new
     * value.
     */
    public void changeAndPersistStateTo(int code, String details, long shortCode) throws FiniteState.InvalidStateTransitionException {
        State state = State.withCode(code, details);
        if (state != null) {
            this.shortCode = shortCode;
            changeAndPersistStateTo(state);
        }
    }

    private void changeAndPersistStateTo(State state) throws FiniteState.InvalidStateTransitionException {
        // If transitionTo throws, the state, the last order and storage are left unchanged, but
        // fields set earlier by the caller stay set.
        this.state = this.state.transitionTo(state);
        // Moving to EMPTY leaves the last order record untouched. CANCELLED records id 0, and only
        // PREPARED sets the prepared flag.
        if (state != State.EMPTY) {
            LastRestaurantTableOrder.getSharedLastRestaurantTableOrder().configureWithOrderId(state == State.CANCELLED ? 0: orderId, shortCode, state == State.PREPARED);
        }
        persistData();
    }

    public void tableOrderEmpty() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(State.EMPTY);
    }

    /**
     * orderId and shortCode are cleared before the transition, so they stay 0 even if the
     * transition throws.
     */
    public void tableOrderNotPlaced() throws FiniteState.InvalidStateTransitionException {
        orderId = 0;
        shortCode = 0;
        changeAndPersistStateTo(State.NOT_PLACED);
    }

    public void tableOrderCancelled() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(State.CANCELLED);
    }

    @Override
    public String toPaddedString(int padding) {
        // shortCode and didStartPayment are left out of the printed form.
        OrderedHashMap<String, Object> paddedRepr = new OrderedHashMap<>();
        paddedRepr.put("orderId", orderId);
        paddedRepr.put("state", state);
        paddedRepr.put("products", products);
        return paddedRepr.toPaddedString(padding);
    }

    public String createServerPayload() {
        OrderedHashMap<String, Object> externalOrderPayload = new OrderedHashMap<>();
        // Every field except tableId and productItems is a fixed value.
        externalOrderPayload.put("externalOrderId", -1);
        externalOrderPayload.put("terminalId", -1);
        externalOrderPayload.put("source", 200);
        // Read from the shared session at call time, not from this order.
        externalOrderPayload.put("tableId", RestaurantTableSession.getSharedSession().getTableId());
        externalOrderPayload.put("secondaryTableId", -1);
        externalOrderPayload.put("clientId", -1);
        externalOrderPayload.put("label", "Buzzey Order");
        externalOrderPayload.put("userId", -1);
        // Each product builds its own entry, in list order.
        externalOrderPayload.put("productItems", CollectionsHelper.map(products, product -> product.createServerPayload()));

        OrderedHashMap<String, Object> completePayload = new OrderedHashMap<>();
        // The whole body is nested under a single "externalOrder" key.
        completePayload.put("externalOrder", externalOrderPayload);

        return completePayload.toPaddedString(0);
    }

    /**********************************************************
     * Getters/Setters
     **********************************************************/
    public boolean didStartPayment() {
        return didStartPayment;
    }

    public long getOrderId() {
        return orderId;
    }

    public List getProducts() {
        return products;
    }

    public long getShortCode() {
        return shortCode;
    }

    public State getState() {
        return state;
    }

    /***********************************************************
     * Implement Persistable interface
     **********************************************************/
    @Override
    public String instancePersistenceKey() {
        // Every instance returns the same key, so the fresh objects made by resetSharedTableOrder
        // and reloadSharedTableOrder reach the same stored entries.
        return "TableOrder";
    }
}
