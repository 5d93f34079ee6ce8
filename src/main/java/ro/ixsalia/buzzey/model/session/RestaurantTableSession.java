/*
 * Holds the restaurant and table for the current session, its lifecycle state and its last
 * interaction time, as a lazily created shared instance stored through Persistable. Each session*
 * method checks the move against State's transition list and then saves every field.
 * initializeWithRestaurantId resets fields in memory without saving. Timeout checks compare the
 * seconds since the last interaction with a limit and count only in the listed states.
 */
package ro.ixsalia.buzzey.model.session;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.interfaces.Persistable;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.model.restaurant_currency.RestaurantCurrency;

public class RestaurantTableSession implements Persistable {
    /**
     * Process-wide session returned by getSharedSession; resetSharedSession replaces it with a new
     * object rather than clearing it.
     */
    private static RestaurantTableSession sharedRestaurantTableSession;

    /**
     * Starting point for all timeout checks; set to now on construction, initialization and
     * confirmation, or from outside through setLastInteractionDateTime.
     */
    private LocalDateTime lastInteractionDateTime;

    private int restaurantId;
    private String restaurantName;
    private int restaurantLoyaltyPointsPercentage;
    private RestaurantCurrency restaurantCurrency;
    /**
     * Server names of the enabled features, compared with RestaurantFeature.getServerName.
     */
    private String[] restaurantFeatures;

    private int tableId;
    private TableType tableType;
    private String tableName;

    private State state;
    private String errorMessage;

    public enum TableType {
        REGULAR,
        KIOSK,
    }

    /**
     * Ids default to 0 here, while loadPersistedData passes -1 as the fallback for ids.
     */
    public RestaurantTableSession() {
        lastInteractionDateTime = LocalDateTime.now();

        restaurantId = 0;
        restaurantName = "";
        restaurantLoyaltyPointsPercentage = 0;
        restaurantCurrency = new RestaurantCurrency();
        restaurantFeatures = new String[0];

        tableId = 0;
        tableName = "";
        tableType = TableType.REGULAR;

        state = State.NOT_STARTED;
        errorMessage = "";
    }

    /**
     * Saves every field, not only the timestamp.
     */
    public void setLastInteractionDateTime(LocalDateTime lastInteractionDateTime) {
        this.lastInteractionDateTime = lastInteractionDateTime;
        persistData();
    }

    public boolean isConfirmationTimeoutExpired() {
        // 3600 seconds is one hour, and it counts only while the state is STARTED.
        return checkSessionTimeout(3600, Collections.singletonList(State.STARTED));
    }

    public boolean isSessionTimeoutExpired() {
        // 7560 seconds is 2 hours 6 minutes, counted in STARTED or PENDING_CONFIRMATION.
        return checkSessionTimeout(7560, Arrays.asList(State.STARTED, State.PENDING_CONFIRMATION));
    }

    public boolean isConfirmationClosedTimeoutExpired() {
        // 3780 seconds is 63 minutes, in the same two states as the session timeout.
        return checkSessionTimeout(3780, Arrays.asList(State.STARTED, State.PENDING_CONFIRMATION));
    }

    public static RestaurantTableSession getSharedSession() {
        // Storage is read only on first access; later calls return the same object.
        if (sharedRestaurantTableSession == null) {
            sharedRestaurantTableSession = new RestaurantTableSession();
            sharedRestaurantTableSession.loadPersistedData();
        }

        return sharedRestaurantTableSession;
    }

    public static void resetSharedSession() {
        // Persisting at once overwrites the stored values with fresh defaults, so a later first
        // access does not reload the old session.
        sharedRestaurantTableSession = new RestaurantTableSession();
        sharedRestaurantTableSession.persistData();
    }

    @Override
    public void loadPersistedData() {
        // When parsing yields null, the current time set by the constructor is kept.
        LocalDateTime persistedLastInteractionDate = FormattingHelper.getDateTimeFromString((String) getPersistedValue(PersistenceKeys.LAST_INTERACTION_DATE));
        if (persistedLastInteractionDate != null) {
            lastInteractionDateTime = persistedLastInteractionDate;
        }

        restaurantId = (int) getPersistedValue(PersistenceKeys.RESTAURANT_ID, -1);
        restaurantName = (String) getPersistedValue(PersistenceKeys.RESTAURANT_NAME);
        restaurantLoyaltyPointsPercentage = (int) getPersistedValue(PersistenceKeys.RESTAURANT_LOYALTY_POINTS_PERCENTAGE, 0);
        // Only the code is stored; the currency object is rebuilt from it.
        restaurantCurrency = new RestaurantCurrency((String) getPersistedValue(PersistenceKeys.RESTAURANT_CURRENCY, "USD"));
        restaurantFeatures = (String[]) getPersistedValue(PersistenceKeys.RESTAURANT_FEATURES, new String[0]);

        tableId = (int) getPersistedValue(PersistenceKeys.TABLE_ID, -1);
        tableName = (String) getPersistedValue(PersistenceKeys.TABLE_NAME);
        // Enums are stored by name; valueOf throws IllegalArgumentException if a stored name
        // matches no constant.
        tableType = TableType.valueOf((String) getPersistedValue(PersistenceKeys.TABLE_TYPE, TableType.REGULAR.name()));

        state = RestaurantTableSession.State.valueOf((String) getPersistedValue(PersistenceKeys.STATE, RestaurantTableSession.State.NOT_STARTED.name()));
        errorMessage = (String) getPersistedValue(PersistenceKeys.ERROR_MESSAGE);
    }

    @Override
    public void persistData() {
        // Writes eleven values, one per PersistenceKeys constant.
        setPersistedValue(PersistenceKeys.LAST_INTERACTION_DATE, FormattingHelper.getFormattedDateTimeString(lastInteractionDateTime));

        setPersistedValue(PersistenceKeys.RESTAURANT_ID, restaurantId);
        setPersistedValue(PersistenceKeys.RESTAURANT_NAME, restaurantName);
        setPersistedValue(PersistenceKeys.RESTAURANT_LOYALTY_POINTS_PERCENTAGE, restaurantLoyaltyPointsPercentage);
        setPersistedValue(PersistenceKeys.RESTAURANT_CURRENCY, restaurantCurrency.getCurrencyCode());
        setPersistedValue(PersistenceKeys.RESTAURANT_FEATURES, restaurantFeatures);

        setPersistedValue(PersistenceKeys.TABLE_ID, tableId);
        setPersistedValue(PersistenceKeys.TABLE_NAME, tableName);
        setPersistedValue(PersistenceKeys.TABLE_TYPE, tableType.name());

        setPersistedValue(PersistenceKeys.STATE, state.name());
        setPersistedValue(PersistenceKeys.ERROR_MESSAGE, errorMessage);
    }

    /**
     * Resets everything except the two ids and moves state straight to NOT_STARTED, bypassing the
     * transition check; nothing is saved until a later call persists.
     */
    public void initializeWithRestaurantId(int restaurantId, int tableId) {
        this.restaurantId = restaurantId;
        restaurantName = "";
        restaurantLoyaltyPointsPercentage = 0;
        restaurantCurrency = new RestaurantCurrency();
        restaurantFeatures = new String[0];

        this.tableId = tableId;
        tableName = "";
        tableType = TableType.REGULAR;

        state = RestaurantTableSession.State.NOT_STARTED;
        errorMessage = "";

        lastInteractionDateTime = LocalDateTime.now();
    }

    @Override
    public String instancePersistenceKey() {
        return "Session";
    }

    public enum State implements FiniteState {
        NOT_STARTED, STARTING, STARTED, PENDING_CONFIRMATION, CONFIRMED, CLOSING, ERROR, CLOSED;

        @Override
        public List validStateTransitions() {
            List transitions = new ArrayList<>();

            transitions.add(new Pair<>(NOT_STARTED, STARTING));
            transitions.add(new Pair<>(STARTING, ERROR));
            transitions.add(new Pair<>(STARTING, CLOSING));
            transitions.add(new Pair<>(STARTING, STARTED));

            transitions.add(new Pair<>(STARTED, PENDING_CONFIRMATION));
            transitions.add(new Pair<>(STARTED, CLOSING));
            transitions.add(new Pair<>(PENDING_CONFIRMATION, CONFIRMED));
            transitions.add(new Pair<>(PENDING_CONFIRMATION, CLOSING));
            transitions.add(new Pair<>(CONFIRMED, STARTED));

            transitions.add(new Pair<>(ERROR, STARTING));
            transitions.add(new Pair<>(ERROR, CLOSING));

            transitions.add(new Pair<>(CLOSING, CLOSED));

            return transitions;
        }
    }

    public boolean isRestaurantFeatureActive(RestaurantFeature feature) {
        // Exact, case-sensitive match against the stored server names.
        return Arrays.asList(restaurantFeatures).contains(feature.getServerName());
    }

    private boolean checkSessionTimeout(int timeout, List states) {
        // The comparison is strict: at exactly the limit the timeout has not expired. For example,
        // 3601 seconds after the last interaction, while STARTED, expires the confirmation
        // timeout.
        return states.contains(state) && Seconds.secondsBetween(lastInteractionDateTime, LocalDateTime.now()).getSeconds() > timeout;
    }

    private void changeAndPersistStateTo(State newState) throws FiniteState.InvalidStateTransitionException {
        // The field is assigned only after transitionTo returns, so a rejected move leaves state
        // unchanged and saves nothing.
        state = (State) state.transitionTo(newState);
        persistData();
    }

    public void sessionStarting() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(RestaurantTableSession.State.STARTING);
    }

    public void sessionStartedWithRestaurantName(String restaurantName, int restaurantLoyaltyPointsPercentage, String currencyCode, String[] restaurantFeatures, String tableName, RestaurantTableSession.TableType tableType) throws FiniteState.InvalidStateTransitionException {
        // Fields are assigned before the transition, so if it is rejected they stay changed in
        // memory but are not saved.
        this.restaurantName = restaurantName;
        this.restaurantLoyaltyPointsPercentage = restaurantLoyaltyPointsPercentage;
        this.restaurantCurrency = new RestaurantCurrency(currencyCode);
        this.restaurantFeatures = restaurantFeatures;
        this.tableName = tableName;
        this.tableType = tableType;

        changeAndPersistStateTo(RestaurantTableSession.State.STARTED);
    }

    public void sessionPendingConfirmation() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(RestaurantTableSession.State.PENDING_CONFIRMATION);
    }

    public void sessionConfirmed() throws FiniteState.InvalidStateTransitionException {
        // Confirming restarts the timeout clock before the state change is saved.
        lastInteractionDateTime = LocalDateTime.now();

        changeAndPersistStateTo(RestaurantTableSession.State.CONFIRMED);
    }

    public void sessionError(String errorMessage) throws FiniteState.InvalidStateTransitionException {
        this.errorMessage = errorMessage;

        changeAndPersistStateTo(RestaurantTableSession.State.ERROR);
    }

    public void sessionClosing() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(RestaurantTableSession.State.CLOSING);
    }

    public void sessionClosed() throws FiniteState.InvalidStateTransitionException {
        changeAndPersistStateTo(RestaurantTableSession.State.CLOSED);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public LocalDateTime getLastInteractionDateTime() {
        return lastInteractionDateTime;
    }

    public RestaurantCurrency getRestaurantCurrency() {
        return restaurantCurrency;
    }

    public String[] getRestaurantFeatures() {
        return restaurantFeatures;
    }

    public int getRestaurantId() {
        return restaurantId;
    }

    public int getRestaurantLoyaltyPointsPercentage() {
        return restaurantLoyaltyPointsPercentage;
    }

    public String getRestaurantName() {
        return restaurantName;
    }

    public State getState() {
        return state;
    }

    public int getTableId() {
        return tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public TableType getTableType() {
        return tableType;
    }

    /**
     * Names of the stored values, each matching one field written in persistData.
     */
    enum PersistenceKeys {
        RESTAURANT_ID, RESTAURANT_NAME, RESTAURANT_LOYALTY_POINTS_PERCENTAGE, RESTAURANT_CURRENCY, RESTAURANT_FEATURES, TABLE_ID, TABLE_NAME, TABLE_TYPE, STATE, ERROR_MESSAGE, LAST_INTERACTION_DATE,
    }

    public enum RestaurantFeature {
        /**
         * Each constant carries the exact string that must appear in restaurantFeatures for the
         * feature to count as active.
         */
        USER_LOCATION_CONFIRMATIONS("User location confirmations"),
        CLIENT_FEEDBACK_AFTER_PAYMENT("Client feedback after payment"),
        CARD_PAYMENTS("Card payments"),
        MULTIPLE_CALL_WAITER_REASONS("Multiple Call Waiter reasons"),
        RESTAURANT_DETAILS_ALERT("Restaurant details alert"),
        PLACE_ORDERS("Place orders"),
        NOTIFY_ORDER_PREPARATION("Notify order preparation"),
        ALLOW_OPENING_SESSIONS_FROM_LINKS("Allow opening sessions from links"),
        ALLOW_FRACTIONAL_BILLS("Allow fractional bills"),
        DONT_PAY_BILL_WHEN_APPROVING_PAY_BILL_REQUESTS("Don't pay the bill when approving Pay Bill requests"),
        LEAVE_TIPS_ON_PAY_BILL_REQUESTS("Leave tips on Pay Bill requests");

        private final String serverName;

        RestaurantFeature(String serverName) {
            this.serverName = serverName;
        }

        public String getServerName() {
            return serverName;
        }
    }
}
