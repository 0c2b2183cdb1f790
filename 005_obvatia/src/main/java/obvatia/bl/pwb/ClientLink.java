/*
 * Carries a client's name and number as a small persistent record.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class ClientLink extends PersistentObject {

    private String clientName;
    private long clientNumber;

    public ClientLink() {
        this(-1);
    }

    public ClientLink(long id) {
        super(id);
    }

    /**
     * Calls fillDefaultValues only when useFillDefault is true, and only after super(id) has run.
     * The other two constructors do not call it.
     */
    public ClientLink(long id, boolean useFillDefault) {
        super(id);
        if (useFillDefault) {
            fillDefaultValues();
        }
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public long getClientNumber() {
        return clientNumber;
    }

    public void setClientNumber(long clientNumber) {
        this.clientNumber = clientNumber;
    }
}
