package ro.ixsalia.buzzey.screens.session.restaurant.bill.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.Persistable;

/**
 * Process-wide state of the pay-bill request, stored under "PayBillRequest" and restored on first
 * access.
 */
public class BillStatus implements Persistable {

    private static BillStatus instance;

    public static BillStatus getInstance() {
        if (BillStatus.instance == null) {
            BillStatus.instance = new BillStatus();
        }
        return BillStatus.instance;
    }

    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Loading happens inside the constructor, so the first getInstance call already sees the
     * stored state.
     */
    private BillStatus() {
        loadPersistedData();
    }

    enum PersistenceKeys { ID, STATE, COMPLETED_ERROR_MESSAGE }

    private int requestId;
    private BillStatusState currentState;
    private String processingErrorText;


    /**
     * Only this setter writes to storage, so requestId and processingErrorText set on their own
     * are stored at the next state change. Observers are notified even when the old and new states
     * are equal, so setting the current state again redraws them.
     */
    public void setCurrentState(BillStatusState currentState) {
        this.currentState = currentState;

        DebugLog.print("pay_bill", "Changed to " + currentState);

        this.propertyChangeSupport.firePropertyChange("BILL_STATUS", null, currentState);

        this.persistData();
    }


    /**
     * Listeners hear only "BILL_STATUS" changes, with null as the old value and the new BillStatusState.
     */
    public void addObserver(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener("BILL_STATUS", listener);
    }

    public void removeObserver(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener("BILL_STATUS", listener);
    }


    @Override
    public void loadPersistedData() {
        // requestId and the error text are restored before the state because setCurrentState
        // persists all fields.
        setRequestId((Integer) getPersistedValue(PersistenceKeys.ID, -1));
        setProcessingErrorText((String) getPersistedValue(PersistenceKeys.COMPLETED_ERROR_MESSAGE, ""));
        // A stored name no longer in BillStatusState makes valueOf throw, so renaming constants
        // breaks saved state.
        setCurrentState(BillStatusState.valueOf((String) getPersistedValue(PersistenceKeys.STATE, BillStatusState.NOT_SENT.name())));
    }

    @Override
    public void persistData() {
        setPersistedValue(PersistenceKeys.ID, requestId);
        setPersistedValue(PersistenceKeys.STATE, currentState.name());
        setPersistedValue(PersistenceKeys.COMPLETED_ERROR_MESSAGE, processingErrorText);
    }


    @Override
    public String instancePersistenceKey() {
        return "PayBillRequest";
    }


    public BillStatusState getCurrentState() {
        return currentState;
    }

    public String getProcessingErrorText() {
        return processingErrorText;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setProcessingErrorText(String processingErrorText) {
        this.processingErrorText = processingErrorText;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }
}
