/*
 * Immutable pair of a request type number and the string resource labelling that reason in the
 * call-waiter reasons dialog.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter;

class CallWaiterReason {
    private final int requestType;
    private final int labelId;

    CallWaiterReason(int requestType, int labelId) {
        this.requestType = requestType;
        this.labelId = labelId;
    }

    int getLabelId() {
        return labelId;
    }

    int getRequestType() {
        return requestType;
    }

}
