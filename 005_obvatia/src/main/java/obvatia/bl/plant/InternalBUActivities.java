/*
 * Serializable holder of one business unit reference that starts null and is set and read through
 * plain accessors.
 */
package obvatia.bl.plant;

import java.io.Serializable;

public class InternalBUActivities implements Serializable {

    private BusinessUnit internalProcessingBU;

    public BusinessUnit getInternalProcessingBU() {
        return internalProcessingBU;
    }

    public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
        this.internalProcessingBU = internalProcessingBU;
    }
}
