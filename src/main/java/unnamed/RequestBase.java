/*
 * The session id is read from setting 3 once per object, as it is built, so later changes to the
 * setting don't reach that object.
 */
package unnamed;

/**
 * What every request envelope carries: the transaction id and the stored session id (setting 3).
 */
public class RequestBase {
    protected String transactionId;
    protected String sessionId = AppConfig.getSetting((short) 3);

    public RequestBase(String transactionId) {
        this.transactionId = transactionId;
    }
}
