/*
 * Carries the credentials and request id for polling a waiter's response and exposes them as form
 * name/value pairs for the get-response task. Unlike the cancel variant, it sends no location.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.get_response;

/**
 * Helper light POJO (plain old Java object) needed to easily send the required POST params to the
 * call the webservice
 */

public class CallParamPojo {

    private final String clientEmailOrPhone;
    private final String clientPassword;
    private final int requestId;


    public CallParamPojo(String clientEmailOrPhone,
                         String clientPassword,
                         int requestId) {
        this.clientEmailOrPhone = clientEmailOrPhone;
        this.clientPassword = clientPassword;
        this.requestId = requestId;
    }


    /**
     * Always exactly three pairs in a fixed order, each {name, value}. requestId becomes decimal
     * text, so 7 is sent as "7".
     */
    String[][] getNamesAndValues() {
        return new String[][]{
                new String[]{"clientEmailOrPhone", clientEmailOrPhone},
                new String[]{"clientPassword", clientPassword},
                new String[]{"requestId", requestId + ""}
        };
    }

    @Override
    public String toString() {
        return "CallParamPojo{" +
                "clientEmailOrPhone='" + clientEmailOrPhone + '\'' +
                ", clientPassword='" + clientPassword + '\'' +
                ", requestId='" + requestId + '\'' +
                '}';
    }
}
